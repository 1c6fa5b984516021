/*
 * Feeds station names to a list and supplies alphabetic fast-scroll sections built from each
 * name's first letter, uppercased with Locale.US. The constructor maps each letter to the first
 * index where it appears and sorts the letters into mSections, and getPositionForSection looks up
 * the index for a section.
 */
package com.mivalix.trainsity.singapore.common

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.SectionIndexer
import com.mivalix.trainsity.singapore.R
import java.util.Locale

/**
 * Section Array Adapter For Select Station List
 *
 *
 * Implements {@link SectionIndexer} interface.
 */
class SectionArrayAdapter(
        context: Context,
        items: Array<String>
) : ArrayAdapter<String>(context, R.layout.select_station_list_item, items), SectionIndexer {

    private val mAlphaIndexer: HashMap<String, Int> = HashMap()
    private lateinit var mSections: Array<String>

    init {
        for (i in items.indices) {
            val s: String = items[i]
            val ch: String = s.substring(0, 1).toUpperCase(Locale.US)
            // Only the first position of each initial letter is kept
            if (!mAlphaIndexer.containsKey(ch)) {
                mAlphaIndexer[ch] = i
            }
            val sectionList: MutableList<String> = ArrayList(mAlphaIndexer.keys)
            sectionList.sort()
            mSections = sectionList.toTypedArray()
        }

    }

    override fun getSections() : Array<String> {
        return mSections
    }

    override fun getPositionForSection(section: Int): Int {
        // Example: items Bishan, Bugis, Admiralty give B to 0 and A to 2 and sections [A, B], so
        // section 0 returns 2.
        return mAlphaIndexer[mSections[section]]!!
    }

    // Always reports the first section
    override fun getSectionForPosition(position: Int): Int {
        return 0
    }
}
