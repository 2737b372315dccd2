/*
 * Adds a custom title bar to subclasses by hooking every setContentView overload: once the base
 * class has placed the content, initContentViews inflates the bar layout into abLayout. It then
 * looks up the title, middle, right and home views and wires them to overridable click hooks.
 * Unless customTitleBar is set, the content is placed below the bar with a RelativeLayout rule.
 * The title defaults to the activity's manifest label. The setters that use !! need setContentView
 * to have run first.
 */
package com.dalratra.dalratra.activity

import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import com.laki.wifi.R

open class TitleBarActivity : BaseActivity() {
    /**
     * These view references stay null until initContentViews finds them in the inflated bar; a
     * view missing from the layout also stays null.
     */
    private var titleView: TextView? = null
    private var rightTextView: TextView? = null
    private var middleTextView: TextView? = null
    private var rightContainer: View? = null
    private var middleContainer: View? = null
    private var dividerLine: View? = null
    private var titleLayoutRes = R.layout.ab_dalratra
    /**
     * When false, initContentViews places the content below the bar instead of letting the bar
     * overlap it.
     */
    private var customTitleBar: Boolean = false

    protected val contentContainer: ViewGroup
        get() {
            return contentLayout
        }

    protected open fun onRightClick() {
        // can be override by subclass
    }

    protected fun onMiddleClick() {
    }

    protected open fun onHomeClick() {
        // can be override by subclass
        finish()
    }

    /**
     * Throws NullPointerException if called before setContentView, or if the bar layout has no
     * TextView with id text_ab_title.
     */
    fun setTitleText(title: CharSequence) {
        titleView!!.text = title
    }

    /**
     * The icon is drawn at the start of the text with margin_five padding, and a null text shows
     * as an empty string. The whole call does nothing when the bar has no right text view.
     */
    protected fun setRightTextWithIcon(text: String?, iconRes: Int) {
        // set right text
        if (rightTextView != null) {
            rightTextView!!.text = if (text != null) text else ""
            rightTextView!!.compoundDrawablePadding = resources
                    .getDimensionPixelOffset(R.dimen.margin_five)
            rightTextView!!.setCompoundDrawablesWithIntrinsicBounds(
                    getDrawable(iconRes), null, null, null)
            rightContainer!!.visibility = View.VISIBLE
        }
    }

    protected fun setRightText(text: String?) {
        // set right text
        if (rightTextView != null) {
            rightTextView!!.text = if (text != null) text else ""
            rightContainer!!.visibility = View.VISIBLE
        }
    }

    /**
     * Unlike the right-text setters, this does no null check, so the layout must contain
     * layout_ab_right.
     */
    protected fun setRightVisible(visible: Boolean) {
        rightContainer!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Runs after every setContentView call, so a second call inflates the bar into abLayout again.
     */
    private fun initContentViews() {
        // insert ActionBar custom layout
        layoutInflater.inflate(titleLayoutRes, abLayout)
        if (!customTitleBar) {
            // The cast requires contentLayout to sit inside a RelativeLayout, otherwise it throws
            // ClassCastException.
            val params = contentLayout.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.BELOW, R.id.layout_ab)
            contentLayout.layoutParams = params
        }

        // set title
        val title = abLayout?.findViewById<View>(R.id.text_ab_title)
        if (title is TextView) {
            titleView = title
            // title use activity title as default
            try {
                // labelRes is 0 when the activity has no label resource. getString then throws
                // Resources.NotFoundException, which is caught, so the title keeps the layout's
                // text.
                val info = packageManager.getActivityInfo(componentName, 0)
                val actLabel = resources.getString(info.labelRes)
                setTitleText(actLabel)
            } catch (ignored: PackageManager.NameNotFoundException) {
            } catch (ignored: Resources.NotFoundException) {
            }

        }
        dividerLine = abLayout?.findViewById(R.id.view_top_title_divider_line)
        // set click listener to middle text
        middleTextView = abLayout?.findViewById<View>(R.id.text_ab_middle) as TextView?
        middleContainer = abLayout?.findViewById(R.id.layout_ab_middle)
        middleTextView?.setOnClickListener { onMiddleClick() }
        // set click listener to right text
        rightTextView = abLayout?.findViewById<View>(R.id.text_ab_right) as TextView?
        rightContainer = abLayout?.findViewById(R.id.layout_ab_right)
        rightTextView?.setOnClickListener { onRightClick() }
        // set up Home click listener
        val home = abLayout?.findViewWithTag<View>(getString(R.string.tag_ab_home))
        home?.setOnClickListener { onHomeClick() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // disable default ActionBar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        initContentViews()
    }

    override fun setContentView(view: View) {
        super.setContentView(view)
        initContentViews()
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        super.setContentView(view, params)
        initContentViews()
    }
}
