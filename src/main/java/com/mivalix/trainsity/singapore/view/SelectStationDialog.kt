package com.mivalix.trainsity.singapore.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.AdapterView
import android.widget.ListView
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.common.SectionArrayAdapter
import com.mivalix.trainsity.singapore.map.RouteStation

/**
 * mTag is passed back unchanged in onStationSelected, so one listener can tell which dialog made
 * the selection.
 */
class SelectStationDialog(
    private val mContext: Context,
    private val mChoices: Array<String>,
    private val mInitialChoice: String,
    private val mTag: Int
) : Dialog(mContext) {
    private var mAdapter: SectionArrayAdapter? = null
    private var mOnStationSelectedListener: OnStationSelectedListener? = null

    /**
     * Listener for when a station is selected by the user from the list.
     *
     * @param onStationSelectedListener
     */
    fun setOnStationSelectedListener(onStationSelectedListener: OnStationSelectedListener) {
        mOnStationSelectedListener = onStationSelectedListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_station)

        // Create the text view as a searchable view
        initTextView(R.id.selectStationEditText, mChoices, mInitialChoice)

        // Create the list for use with searching
        initListView(mChoices)
    }

    /**
     * Initialise the view containing all possible select options.
     *
     * @param choices
     */
    private fun initListView(choices: Array<String>) {
        val listView = findViewById<ListView>(R.id.selectStationListView)
        mAdapter = SectionArrayAdapter(mContext, choices)
        listView.adapter = mAdapter
        listView.isTextFilterEnabled = true
        listView.isFastScrollEnabled = true
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val selectedItem = mAdapter!!.getItem(position)
            val nameAndCode = RouteStation.parse(selectedItem!!)
            // If the item cannot be parsed, no selection is reported but the dialog still closes.
            if (nameAndCode != null) {
                // A listener must be set before the user can pick an item.
                mOnStationSelectedListener!!.onStationSelected(nameAndCode[0], nameAndCode[1], mTag)
            }
            // hide() keeps the dialog alive, so showing it again does not repeat onCreate.
            hide()
        }
    }

    /**
     * Inflate the edit text so that all subsequent key strikes filter the possible selections
     * from the list accordingly.
     *
     * @param id
     * @param choices
     * @param text
     */
    private fun initTextView(id: Int, choices: Array<String>, text: String?) {
        val editText = findViewById<ClearableEditText>(id)
        editText.setText(text)
        editText.addTextChangedListener(object : TextWatcher {
            public override fun afterTextChanged(s: Editable) {}
            public override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            public override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each change filters the list against the whole current text.
                mAdapter!!.filter.filter(s.toString())
            }
        })
    }

    interface OnStationSelectedListener {
        fun onStationSelected(name: String, code: String, tag: Int)
    }
}
