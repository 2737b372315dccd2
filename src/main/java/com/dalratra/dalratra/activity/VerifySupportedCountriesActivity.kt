/*
 * Shows a country picker built from a raw JSON resource whose keys are first characters and whose
 * values are lists of name/code entries. On each resume, refreshList parses that file into a flat
 * Country list for the adapter and hands the keys, in file order, to the side bar as index
 * letters. Touching a side-bar letter scrolls the list to the row the adapter reports for that
 * letter. Tapping a row returns that row's code, prefixed with "+", as the activity result and
 * finishes. onCreate must run before refreshList, since refreshList dereferences the list view and
 * side bar found there.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.laki.wifi.R
import com.dalratra.dalratra.adapter.CountriesListAdapter
import com.dalratra.dalratra.model.Country
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.util.IoUtils
import com.dalratra.dalratra.view.SideBar
import java.io.InputStream
import java.io.InputStreamReader

class VerifySupportedCountriesActivity : TitleBarActivity(), SideBar.OnTouchingLetterChangedListener,
    AdapterView.OnItemClickListener {
    private var countryListView: ListView? = null
    private var sideBar: SideBar? = null
    private var adapter: CountriesListAdapter? = null

    /**
     * Index letters for the side bar. It is refilled by loadCountries from the map keys, but
     * cleared only when the parsed map is non-empty.
     */
    private val characters = arrayListOf<String>()

    // Gson type of the raw country file: first character -> list of name/code entries
    private class CountryMapTypeToken :
        TypeToken<LinkedHashMap<String, List<LinkedTreeMap<String, String>>>>()

    /**
     * If reading or parsing throws, the exception is only logged and whatever countries were built
     * so far are returned. A missing name or code becomes an empty string.
     */
    private fun loadCountries(): List<Country> {
        val countries = ArrayList<Country>()
        var inputStream: InputStream? = null
        var reader: InputStreamReader? = null
        try {
            inputStream = resources.openRawResource(R.raw.country)
            reader = InputStreamReader(inputStream)
            val countryMap = GsonUtils.INSTANCE.gson()
                .fromJson(reader, CountryMapTypeToken().type) as LinkedHashMap<String, List<LinkedTreeMap<String, String>>>
            if (countryMap.isNotEmpty()) {
                characters.clear()
                for (firstCharacterKey in countryMap.keys) {
                    characters.add(firstCharacterKey)
                    val nameCodes = countryMap[firstCharacterKey]
                    if (nameCodes != null && nameCodes.isNotEmpty()) {
                        for (i in nameCodes.indices) {
                            val nameCode = nameCodes[i]
                            val name = nameCode["name"] ?: ""
                            val code = nameCode["code"] ?: ""
                            // Only the first entry under each key is flagged true. For example,
                            // key "A" with two entries yields Country("A", first, ..., true) and
                            // Country("A", second, ..., false).
                            val country =
                                if (i == 0) Country(firstCharacterKey, name, code, true) else Country(
                                    firstCharacterKey, name, code, false
                                )
                            countries.add(country)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(javaClass.name, "获取country列表失败:${e.message}")
        } finally {
            IoUtils.instance.closeQuietly(inputStream, reader)
        }
        return countries
    }

    private fun refreshList() {
        val countries = loadCountries()
        // The first refresh creates and attaches the adapter; later resumes reuse it through
        // setData.
        if (adapter == null) {
            adapter = CountriesListAdapter(this, countries)
            countryListView!!.adapter = adapter
        } else {
            adapter!!.setData(countries)
        }

        sideBar!!.setCharacters(characters)
    }

    override fun onLetterSelected(character: String) {
        val position = if (adapter != null) {
            // Only the first character of the selection is looked up. A missing adapter or a
            // result of -1 means the list is not scrolled.
            val letter = character.substring(0, 1)
            adapter!!.positionOfLetter(letter)
        } else {
            -1
        }
        if (position != -1) {
            try {
                countryListView!!.setSelection(position)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dalratra_activity_verify_supported_countries)
        countryListView = findViewById(R.id.list_countries)
        countryListView!!.onItemClickListener = this

        val textShowCharacter: TextView = findViewById(R.id.text_show_character)
        val layoutShowCharacter: View = findViewById(R.id.layout_show_character)
        this.sideBar = findViewById(R.id.sidebar)
        sideBar!!.setOnTouchingLetterChangedListener(this)
        sideBar!!.setPopupViews(layoutShowCharacter, textShowCharacter)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (id < 0) {
            return
        }
        val textCountryCode: View = view.findViewById(R.id.text_first_character)
        // The Country is read from the tag of the row's view, not from the position, so the
        // adapter has to set this tag on every row.
        val country = textCountryCode.tag as Country
        val intent = Intent()
        intent.putExtra("extraCountryCode", "+${country.countryCode}")
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, the raw resource is re-read and re-parsed each time
        // the activity returns to the foreground.
        refreshList()
    }
}
