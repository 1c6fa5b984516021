/*
 * Shows, in a RecyclerView, a list of key/value pairs describing disruptions on train lines, built
 * from affected segments and status messages fetched through DataSvcMediator. onCreateView
 * inflates the views, builds code-to-name lookup tables for lines and stations, and installs a
 * StatusDetailViewAdapter with an empty list. refresh(name) later rebuilds the list and hands it
 * to that same adapter. Each segment becomes six records made by the create*Rec helpers, whose
 * keys match the companion labels, and each status message becomes one "Hrs" record. The host
 * activity must implement Callbacks, and one weakly held instance is handed out by getInstance.
 */
package com.mivalix.trainsity.singapore.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.model.DataSvcMediator
import com.mivalix.trainsity.singapore.model.StationsMediator
import com.mivalix.trainsity.singapore.model.webdata.StatusMessage
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * A fragment representing the status details of a train line.
 */
class StatusDetailFragment : Fragment() {

    /**
     * Line code to line name, built from two parallel string arrays in initKeyValueMaps;
     * createLineRec reads it, so it must be filled by onCreateView before refresh runs.
     */
    private lateinit var mCodeLineMap: Map<String, String>
    /**
     * Station code to station name, used when formatting station lists; stations with an empty
     * code are left out.
     */
    private lateinit var mCodeStationMap: Map<String, String>

    /**
     * Looked up in onCreateView and null until then; refresh toggles its visibility.
     */
    private var mNoRecordsImageView: ImageView? = null
    private var mRecyclerView: RecyclerView? = null
    private var mLine = ""

    /**
     * Starts as the no-op listener so it is never null; replaced in onAttach and restored in
     * onDetach.
     */
    private var mListener: Callbacks = sDummyCallbacks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get passed arguments
        this.arguments
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // The list starts empty here, so the no-records image is visible until refresh supplies
        // records.
        val rootView = inflater.inflate(R.layout.fragment_status_detail, container, false)
        val dataset = ArrayList<Pair<String,String>>()

        mNoRecordsImageView = rootView?.findViewById<ImageView>(R.id.noRecordsImageView)
        mRecyclerView = rootView?.findViewById<RecyclerView>(R.id.list)

        // Must run before refresh, since the create*Rec helpers read both maps.
        initKeyValueMaps()

        when (dataset.isEmpty()) {
            true -> mNoRecordsImageView?.visibility = View.VISIBLE
            false -> mNoRecordsImageView?.visibility = View.GONE
        }

        // The adapter's listener is the host activity cast to Callbacks, not mListener; the cast
        // holds because onAttach rejects other hosts.
        mRecyclerView!!.setAdapter(StatusDetailViewAdapter(dataset).apply{setListener(activity as Callbacks)})

        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Activities containing this fragment must implement its callbacks.
        if (context !is Callbacks) {
            // Failing at attach time lets later casts of activity to Callbacks and Context in this
            // class rely on the host type.
            throw RuntimeException(context.toString()
                    + " must implement " + StatusDetailFragment.TAG + " Callbacks")
        }

        mListener = context
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the detaching activity.
        mListener = sDummyCallbacks
    }

    /**
     * Precondition: onCreateView must have installed the adapter; if mRecyclerView is null or
     * holds another adapter type, the cast throws.
     */
    fun getAdapter() : StatusDetailViewAdapter {
        return mRecyclerView?.adapter as StatusDetailViewAdapter
    }

    fun scrollToPosition(pos: Int) {
        mRecyclerView?.scrollToPosition(pos)
    }

    /**
     * Activities that contain this fragment must implement this
     * interface to handle item click events.
     */
    interface Callbacks {
        fun onItemClick(id: String, detail: String, sender: View)
    }

    /**
     * Keeps segments and messages whose line equals name exactly (case-sensitive). Example:
     * segments for lines A and B, one message for B, name = A gives A's six records then B's
     * message record; name = C with no C segment or message leaves the list empty and shows the
     * no-records image.
     */
    fun refresh(name: String) {
        var affectedSegments = DataSvcMediator.getInstance(activity as Context).getAffectedSegments()
        val affectedTrainLines = affectedSegments.filter { it.line == name }
        var restOfAffectedTrainLines = affectedSegments.filter { it.line != name }

        var statusMessages = DataSvcMediator.getInstance(activity as Context).getStatusMessages()
        val affectedTrainLineMessages = statusMessages.filter{ it.line == name }
        val restOfAffectedTrainLineMessages = statusMessages.filter { it.line != name }

        var dataset = ArrayList<Pair<String,String>>()
        when (affectedTrainLines.isEmpty() && affectedTrainLineMessages.isEmpty()) {
            true -> null
            false -> {
                // Six records per matching segment in a fixed order, so each segment fills a block
                // of six rows.
                affectedTrainLines.forEach {
                    dataset.add(createLineRec(it.line))
                    dataset.add(createDirectionRec(it.direction))
                    dataset.add(createAffectedStationsRec(it.stations))
                    dataset.add(createFreePublicBusRec(it.freePublicBus))
                    dataset.add(createFreeMRTShuttleRec(it.freeMRTShuttle))
                    dataset.add(createMRTShuttleDirectionRec(it.MRTShuttleDirection))
                }
                // Messages are added only when a segment or a message matches name. When they are,
                // every status message is added, whatever its line, after all the segment records.
                when (statusMessages.isNullOrEmpty()) {
                    true -> null
                    false -> {
                        statusMessages.forEach {
                            dataset.add(createContentRec(it))
                        }
                    }
                } ?: dataset
            }
        } ?: dataset

        when (dataset.isEmpty()) {
            true -> mNoRecordsImageView?.visibility = View.VISIBLE
            false -> mNoRecordsImageView?.visibility = View.GONE
        }

        // Must be called after onCreateView; otherwise getAdapter throws.
        getAdapter().setDataset(dataset)
    }

    private fun initKeyValueMaps() {
        val stationMediator = StationsMediator.getInstance(this.requireActivity())
        // zip pairs codes with names by index and drops extras from the longer array; toMap keeps
        // the last name for a repeated code.
        val lineNames: Array<String> = this.resources.getStringArray(R.array.list_line_name)
        // With no context the codes array is empty, so mCodeLineMap ends up empty.
        val lineCodes: Array<String> = this.context?.resources?.getStringArray(R.array.list_line_code) ?: arrayOf<String>()
        mCodeLineMap = lineCodes.zip(lineNames).toMap()
        val tmpStations = stationMediator.getStations()
        val tmpStationCodes = arrayListOf<String>()
        val tmpStationNames = arrayListOf<String>()
        for (station in tmpStations) {
            if ("${station.code}".length > 0) {
                tmpStationCodes.add("${station.code}")
                tmpStationNames.add("${station.name}")
            }
        }
        mCodeStationMap = tmpStationCodes.zip(tmpStationNames).toMap()
    }

    /**
     * The key is the code itself and the value is "name (code)", e.g. code X mapped to Y gives X
     * to "Y (X)"; a code missing from the map renders as "null (X)", and an empty code gives an
     * empty value.
     */
    private fun createLineRec(line: String): Pair<String,String> =
            if (line.length > 0) line to "${mCodeLineMap[line]} ($line)" else line to ""

    private fun createDirectionRec(direction: String): Pair<String,String> {
        // Matched case-insensitively with Locale.US, so "Both" and "BOTH" match; the else branch
        // inserts the original text, not the lowercased one.
        return Pair("Direction", when (direction.lowercase(Locale.US)) {
            "both" -> "${getString(R.string.both_directions_affected)}"
            "" -> "${getString(R.string.no_direction_is_affected)}"
            else -> "${getString(R.string.direction_towards)} ${direction} ${getString(R.string.affected)}"
        })
    }

    private fun createAffectedStationsRec(affectedStations: String):Pair<String,String> {
        var affectedStationsContent = StringBuilder()
        if (affectedStations.length == 0) affectedStationsContent.append(getString(R.string.no_affected_stations))

        else {
            affectedStationsContent.append(getString(R.string.affected_stations))
            affectedStationsContent.append(" ")
            // Split on commas only and each code trimmed, so "A1, B2" becomes "N1(A1), N2(B2)"
            // with names from mCodeStationMap; an unknown code renders as "null(A1)".
            val affectedStationArray = affectedStations.split(Regex(","))
            affectedStationArray.forEachIndexed { index, code ->
                val stationCode = code.trim()
                if (index > 0) affectedStationsContent.append(", ")
                affectedStationsContent.append("${mCodeStationMap[stationCode]}($stationCode)")
            }
        }
        return Pair("Affected Stations", "$affectedStationsContent")
    }

    private fun createFreePublicBusRec(freePublicBus: String): Pair<String,String> {
        var freePublicBusContent = StringBuilder()
        if (freePublicBus.length == 0) freePublicBusContent.append(getString(R.string.free_public_bus_services_are_not_available))

        else {
            freePublicBusContent.append(getString(R.string.free_public_bus_services_are_available_at_))
            freePublicBusContent.append(" ")
            // Unlike affected stations, split on semicolons, commas or pipes, so "A1;B2|C3" yields
            // three codes.
            val freePublicBusArray = freePublicBus.split(Regex(";|,|\\|"))
            freePublicBusArray.forEachIndexed { index, code ->
                val stationCode = code.trim()
                if (index > 0) freePublicBusContent.append(", ")
                freePublicBusContent.append("${mCodeStationMap[stationCode]}($stationCode)")
            }
        }
        return Pair("Free Public Bus", "$freePublicBusContent")
    }

    private fun createFreeMRTShuttleRec(freeMRTShuttle: String): Pair<String,String> {
        var freeMRTShuttleContent = StringBuilder()
        if (freeMRTShuttle.length == 0) freeMRTShuttleContent.append(getString(R.string.free_mrt_shuttle_services_are_not_available))
        else {
            freeMRTShuttleContent.append(getString(R.string.free_mrt_shuttle_services_are_available_at_))
            freeMRTShuttleContent.append(" ")
            // Same separators as the free public bus list.
            val freeMRTShuttleArray = freeMRTShuttle.split(Regex(";|,|\\|"))
            freeMRTShuttleArray.forEachIndexed { index, code ->
                val stationCode = code.trim()
                if (index > 0) freeMRTShuttleContent.append(", ")
                freeMRTShuttleContent.append("${mCodeStationMap[stationCode]}($stationCode)")
            }
        }
        return Pair("Free MRT Shuttle", "$freeMRTShuttleContent")
    }

    private fun createMRTShuttleDirectionRec(mrtShuttleDirection: String): Pair<String,String> {

        // Same case-insensitive matching as createDirectionRec; other text is appended unchanged.
        var freeMRTShuttleDirectionContent = when (mrtShuttleDirection.lowercase(Locale.US)) {
            "both" -> getString(R.string.free_mrt_shuttle_services_are_available_in_both_directions)
            "" -> getString(R.string.free_mrt_shuttle_services_are_not_available_in_any_direction)
            else -> "${getString(R.string.free_mrt_shuttle_services_are_available_towards)} $mrtShuttleDirection"
        }
        return Pair("MRT Shuttle Direction", freeMRTShuttleDirectionContent)

    }
    /**
     * Example: hrs 2, content "Delay" and createdDate D give "Hrs" to "2hrs: Delay. D".
     */
    private fun createContentRec(statusMessage: StatusMessage) =
            "Hrs" to "${statusMessage.hrs}hrs: ${statusMessage.content}. ${statusMessage.createdDate}"

    /**
     * Orders records as matching segments, matching messages, other lines' segments, then other
     * messages; messages come from getStatusMessages(name) and are still split by line afterwards.
     */
    private fun getStatusDetail(name: String) : ArrayList<Pair<String,String>> {
        var affectedSegments = DataSvcMediator.getInstance(activity as Context).getAffectedSegments()
        val affectedTrainLines = affectedSegments.filter { it.line == name }
        val restOfAffectedTrainLines = affectedSegments.filter { it.line != name }

        var dataset = ArrayList<Pair<String,String>>()


        affectedTrainLines.forEach {
            dataset.add(createLineRec(it.line))
            dataset.add(createDirectionRec(it.direction))
            dataset.add(createAffectedStationsRec(it.stations))
            dataset.add(createFreePublicBusRec(it.freePublicBus))
            dataset.add(createFreeMRTShuttleRec(it.freeMRTShuttle))
            dataset.add(createMRTShuttleDirectionRec(it.MRTShuttleDirection))
        }

        val statusMessages = DataSvcMediator.getInstance(activity as Context).getStatusMessages(name)
        val affectedTrainLineMessages = statusMessages.filter{ it.line == name }
        val restOfAffectedTrainLineMessages = statusMessages.filter { it.line != name }

        affectedTrainLineMessages.forEach {
            dataset.add(createContentRec(it))
        }

        restOfAffectedTrainLines.forEach {
            dataset.add(createLineRec(it.line))
            dataset.add(createDirectionRec(it.direction))
            dataset.add(createAffectedStationsRec(it.stations))
            dataset.add(createFreePublicBusRec(it.freePublicBus))
            dataset.add(createFreeMRTShuttleRec(it.freeMRTShuttle))
            dataset.add(createMRTShuttleDirectionRec(it.MRTShuttleDirection))
        }

        restOfAffectedTrainLineMessages.forEach {
            dataset.add(createContentRec(it))
        }

        return dataset
    }

    companion object {
        /**
         * The first six labels equal the keys written by the create*Rec helpers; line records use
         * the line code as their key instead.
         */
        const val LABEL_HRS = "Hrs"
        const val LABEL_DIRECTION = "Direction"
        const val LABEL_AFFECTED_STATIONS = "Affected Stations"
        const val LABEL_FREE_PUBLIC_BUS = "Free Public Bus"
        const val LABEL_FREE_MRT_SHUTTLE = "Free MRT Shuttle"
        const val LABEL_MRT_SHUTTLE_DIRECTION = "MRT Shuttle Direction"
        const val LABEL_NSL = "NSL"
        const val LABEL_EWL = "EWL"
        const val LABEL_NEL = "NEL"
        const val LABEL_CCL = "CCL"
        const val LABEL_DTL = "DTL"
        const val LABEL_TEL = "TEL"
        const val LABEL_BPL = "BPL"
        const val LABEL_SL = "SL"
        const val LABEL_PEL = "PEL"
        const val LABEL_PWL = "PWL"
        const val LABEL_SKL = "SKL"
        const val LABEL_SEL = "SEL"
        const val LABEL_SWL = "SWL"

        private const val TAG = "StatusDetailFragment"
        /**
         * Lets mListener always hold a target while no activity is attached.
         */
        private val sDummyCallbacks = object : StatusDetailFragment.Callbacks {
            override fun onItemClick(id: String, detail: String, sender: View) {
                // Do nothing
            }
        }

        /**
         * Weak, so the cached fragment can be collected once nothing else holds it; getInstance
         * then makes a new one.
         */
        private var mInstanceRef = WeakReference<StatusDetailFragment>(null)

        /**
         * Returns the held instance of this fragment, creating a new one
         * if none is held.
         */
        @Synchronized
        fun getInstance(): StatusDetailFragment? {
            // A fresh empty Bundle replaces the arguments on every call, whether the fragment is
            // new or reused.
            val args = Bundle()

            if (null == mInstanceRef.get()) {
                mInstanceRef = WeakReference<StatusDetailFragment>(StatusDetailFragment())
            }

            // Re-read after the check; the result is nullable because get() on a weak reference
            // can return null, and @Synchronized keeps two threads from creating two instances.
            val fragment = mInstanceRef.get()
            fragment?.arguments = args
            return fragment
        }
    }
}
