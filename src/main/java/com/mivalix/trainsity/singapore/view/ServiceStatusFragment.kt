package com.mivalix.trainsity.singapore.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.model.DataSvcMediator
import com.mivalix.trainsity.singapore.model.LINE_STATE
import com.mivalix.trainsity.singapore.model.LineStatus
import com.mivalix.trainsity.singapore.utils.Utils
import java.lang.ref.WeakReference

/**
 * Container for RecyclerView for individual train line status
 *
 * Activities must implement [ServiceStatusFragment.Callbacks] interface
 * The default implementation of this interface does nothing
 *
 *
 * A fragment from the `Trainsity` app
 */
class ServiceStatusFragment : Fragment() {

    // Container for RecyclerView
    private var mRecyclerView: RecyclerView? = null

    // Image for when no records exist
    private var mNoRecordsImageView: ImageView? = null

    // Implementation of Callback interface specific for classes using [ServiceStatusFragment]
    private var mListener: Callbacks? = sDummyCallbacks

    /**
     * Interface for activities wanting to execute specific behaviour to ItemClick and SwipeRefresh events
     */
    interface Callbacks {
        /**
         * Callback for when a list item is clicked on
         */
        fun onItemClick(id: String, sender: View)

        /**
         * Callback for when more on the list item is clicked on
         */
        fun onMoreClick(id: String, sender: View)

        /**
         * Callback for when the SwipeRefreshLayout is called
         */
        fun onSwipeRefreshStart(sender: SwipeRefreshLayout)
    }

    /**
     * No argument is read here; getInstance always sets an empty Bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_service_status, container, false)

        // Swipe-to-refresh is wired only when the layout root is a SwipeRefreshLayout.
        if (view is SwipeRefreshLayout) {
            setSwipeListener(view)
        }
        mRecyclerView = view?.findViewById(R.id.list)
        mNoRecordsImageView = view?.findViewById(R.id.noRecordsImageView)

        // Requires the fragment to be attached; the activity is read for preferences and as the
        // adapter listener.
        val activity = this.activity!!
        val lastUpdated = Utils.getPreference(activity, "trainsityPrefs", "prefLastUpdated", "") as String

        // An empty prefLastUpdated means no data has been stored yet, so every line is shown as
        // Unknown without querying DataSvcMediator.
        val statusArray = if (lastUpdated.isNotEmpty()) {
            lineStatusArray
        } else {
            unknownLineStatusArray
        }

        val adapter = ServiceStatusViewAdapter(statusArray)
        // Clicks go from the adapter straight to the host activity; onAttach has already required
        // it to implement Callbacks.
        adapter.setListener(activity as Callbacks)

        mRecyclerView!!.adapter = adapter

        // With nothing stored, a refresh is requested as soon as the view is built. The cast
        // requires the layout root to be a SwipeRefreshLayout.
        if (lastUpdated.isEmpty()) {
            mListener!!.onSwipeRefreshStart(view as SwipeRefreshLayout)
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement Callbacks, or attaching fails with a RuntimeException.
        if (context is Callbacks) {
            mListener = context
        } else {
            throw RuntimeException(context.toString()
                    + " must implement " + TAG + " Callbacks")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, swipe callbacks go to the no-op implementation instead of the old host.
        mListener = sDummyCallbacks
    }

    // Assigns listener for SwipeRefreshLayout in activities using [ServiceStatusFragment]
    private fun setSwipeListener(sender: SwipeRefreshLayout) {
        sender.setOnRefreshListener {
            // The spinner is cleared at once; the host receives the layout and decides whether to
            // show it again.
            sender.isRefreshing = false
            mListener!!.onSwipeRefreshStart(sender)
        }
    }

    // Retrieves the adapter for controlling RecyclerView
    val adapter: ServiceStatusViewAdapter
        get() = mRecyclerView?.adapter as ServiceStatusViewAdapter

    // Scrolls RecyclerView to position
    fun scrollToPosition(position: Int) {
        mRecyclerView?.scrollToPosition(position)
    }

    // Refreshes RecyclerView
    fun refresh() {
        // Rebuilds from the current DataSvcMediator data, so this is never the Unknown list.
        val statusArray = lineStatusArray

        // Only valid after onCreateView; before that the adapter getter casts null and throws.
        adapter.setDataset(statusArray)
    }

    // ------------------------------------------------------------------------------
    // Retrieve line status functions

    // Default function for when no data can be obtained
    private val unknownLineStatusArray: List<LineStatus>
        get() {
            val titleArray = this.requireContext().resources.getStringArray(R.array.list_line_name)
            val codeArray = this.requireContext().resources.getStringArray(R.array.list_line_code)
            val result = ArrayList<LineStatus>()

            // Names and codes are parallel arrays, so codeArray must be at least as long as
            // titleArray.
            for ((count, temp) in titleArray.withIndex()) {

                result.add(LineStatus(
                        temp, codeArray[count],
                        "", "", LINE_STATE.Unknown
                ))
            }

            return result
        }

    // Retrieves ArrayList of LineStatus to populate RecyclerView
    private val lineStatusArray: List<LineStatus>
        get() {
            val titleArray = context!!.resources.getStringArray(R.array.list_line_name)
            val codeArray = context!!.resources.getStringArray(R.array.list_line_code)

            val activity = this.activity!!
            val dataSvcMediator = DataSvcMediator.getInstance(activity)

            // Retrieve affected segments and status messages
            val segments = dataSvcMediator.getAffectedSegments()
            val messages = dataSvcMediator.getStatusMessages()

            // Track lines with faults
            val faultsCode = ArrayList<String>()
            // Collect affected segments
            for (segment in segments) {
                // Only a status above 1 marks a line as faulty.
                if (segment.status > 1) {
                    faultsCode.add(segment.line)
                }
            }

            // Retrieve status
            for (message in messages) {
                // A message adds its line only once. Duplicates from segments do not change the
                // result, because faultsCode is only queried with contains.
                if (message.status > 1 && !faultsCode.contains(message.line)) {
                    faultsCode.add(message.line)
                }
            }

            val result = ArrayList<LineStatus>()

            // Iterate line names
            for ((count, name) in titleArray.withIndex()) {
                val code = codeArray[count]

                // Set line status to fault if found in list
                val state = if (faultsCode.contains(code)) LINE_STATE.Fault else LINE_STATE.Normal
                // Filter messages that correspond to line
                val tempMessages = messages.filterTo(ArrayList()) { m -> m.line == code }
                // Only the first message for a line supplies the time and text; hrs "0830" becomes
                // "0830hrs".
                val beginTime = if (tempMessages.isNotEmpty()) {
                    tempMessages[0].hrs + "hrs"
                } else {
                    ""
                }

                // Set message description as exact message or information if line is normal
                val message = if (tempMessages.isNotEmpty()) {
                    tempMessages[0].content
                } else if (state == LINE_STATE.Fault) {
                    // A faulty line without a message has no description, so the adapter shows
                    // that information is not available.
                    ""
                } else {
                    // Normal lines without a message get generated text.
                    name + " service is normal"
                }

                result.add(LineStatus(
                        name, codeArray[count],
                        message, beginTime, state
                ))
            }

            return result
        }

    // --------------------------------------------------------------------------
    // Callback interface default implementations

    companion object {

        // Reference to this fragment
        private var mInstanceRef: WeakReference<ServiceStatusFragment>? = null

        // Tag used in error messages
        private val TAG = "ServiceStatusFragment"

        // Default Callbacks implementation for when one is not provided
        private val sDummyCallbacks = object : Callbacks {
            override fun onItemClick(id: String, sender: View) {}

            override fun onMoreClick(id: String, sender: View) {}

            override fun onSwipeRefreshStart(sender: SwipeRefreshLayout) {}
        }

        /**
         * Returns a reference to an instance of this fragment
         */
        @Synchronized
        fun getInstance(): ServiceStatusFragment {
            val args = Bundle()
            // The WeakReference keeps at most one cached instance; once it is collected, a new
            // fragment is created.
            var result = mInstanceRef?.get()
            if (result == null) {
                result = ServiceStatusFragment()
                mInstanceRef = WeakReference(result)
            }
            // Arguments are replaced with a fresh empty Bundle on every call, including for a
            // reused instance.
            result.arguments = args

            return result
        }
    }
}
