/*
 * A popup window that lists email address suggestions in a RecyclerView backed by TextListAdapter.
 * The companion's buildEmailSuggestions builds the list from the typed text. setItems copies that
 * list into the popup's own list and the adapter. setOnItemClickListener reports the chosen string
 * by its position in that same list. The window is set not to need the input method.
 */
package com.dalratra.dalratra.fragment

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import com.laki.wifi.R
import com.dalratra.dalratra.adapter.TextListAdapter
import com.dalratra.dalratra.util.UiUtils

class EmailHintPopup(private val context: Context) :
    PopupWindow(context) {
    interface OnItemClickListener {
        fun onItemClick(item: String?)
    }

    /**
     * The popup's own copy of the suggestions. Both the adapter and the click lookup read from it,
     * so positions line up.
     */
    private val items: MutableList<String> = ArrayList<String>()
    private var adapter: TextListAdapter
    private var itemClickListener: OnItemClickListener? = null

    init {
        this.adapter = TextListAdapter(items)
        val contentView: View =
            LayoutInflater.from(context).inflate(R.layout.window_email_input_hint, null, false)
        val recyclerView: RecyclerView = contentView.findViewById<View>(R.id.recycler_view) as RecyclerView
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val defaultSpace: Int = UiUtils.INSTANCE.dpToPx(context, 20)
                // Every row except the first gets 20dp of space above it.
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = defaultSpace
                }
            }
        })
        setContentView(contentView)
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED)
        softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        setBackgroundDrawable(ColorDrawable(0x00000000))
        isTouchable = true
        isOutsideTouchable = true
        // A touch at y exactly 0 is consumed. Any other touch returns the result of performClick
        // on the view.
        setTouchInterceptor(View.OnTouchListener { v: View, event: MotionEvent ->
            if (event.getY() == 0f) {
                return@OnTouchListener true
            } else {
                v.performClick()
            }
        })
    }

    fun setItems(items: MutableList<String>?) {
        this.items.clear()
        if (items != null) {
            this.items.addAll(items)
        }
        // The same list instance is submitted each time, and notifyDataSetChanged forces a full
        // rebind.
        adapter.submitList(this.items)
        adapter.notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
        adapter.setItemClickListener(AdapterView.OnItemClickListener { _, _, position, _ ->
            if (itemClickListener != null) {
                // The position indexes this.items, so it refers to the list most recently passed
                // to setItems.
                itemClickListener!!.onItemClick(items.get(position))
            }
        })
    }

    companion object {
        /**
         * Example: bob@gm gives the name bob and the typed domain gm, so only domain strings
         * starting with gm are kept, each prefixed with bob@. Input with no @, or ending in @, has
         * an empty typed domain, which matches all four domains. Null input returns an empty list.
         */
        fun buildEmailSuggestions(context: Context, email: String?): MutableList<String> {
            val domains: MutableList<String> = ArrayList<String>()
            val atIndex: Int = if (email == null) -1 else email.indexOf('@')
            var name: String? = email
            if (atIndex != -1) {
                name = email!!.substring(0, atIndex)
            }
            if (name != null) {
                domains.add(context.getString(R.string.hotmail))
                domains.add(context.getString(R.string.gmail))
                domains.add(context.getString(R.string.outlook))
                domains.add(context.getString(R.string.yahoo))
            }
            val result: MutableList<String> = ArrayList<String>()
            val writtenDomain: String =
                if (atIndex != -1 && atIndex != email!!.length - 1) email.substring(
                    atIndex + 1
                ) else ""
            // the typed domain part is taken literally
            val pattern: Regex = (Regex.escape(writtenDomain.replace("\\", "")) + ".*").toRegex()
            for (domain in domains) {
                // matches requires the whole domain to fit the pattern, which makes this a prefix
                // test. A domain equal to the typed one is skipped because it is already complete.
                if (domain.matches(pattern) && domain != writtenDomain) {
                    result.add(name + "@" + domain)
                }
            }
            return result
        }
    }
}
