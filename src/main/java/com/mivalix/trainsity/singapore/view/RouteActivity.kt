/*
 * Lets the user pick a departure and an arrival station, finds the shortest route between them
 * with Dijkstra's algorithm over a graph built from Stations and Lines, and shows a text summary
 * plus a list of stops. Picks from SelectStationDialog, the swap button, a restored state or the
 * launch intent all lead into processStations. It runs getPath on an IO thread, then summarizePath
 * and setContentDisplay, which hands the route to displayPath to fill the adapter. Both station
 * codes, the summary, the route and a pending flag go into a StateRetainer view model in onPause
 * and are read back in onCreate. Ads are initialized once, when consent allows.
 */
package com.mivalix.trainsity.singapore.view

import android.animation.Animator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.common.App
import com.mivalix.trainsity.singapore.common.GoogleAdListener
import com.mivalix.trainsity.singapore.common.StateRetainer
import com.mivalix.trainsity.singapore.common.UmpConsentManager
import com.mivalix.trainsity.singapore.map.Line
import com.mivalix.trainsity.singapore.map.Lines
import com.mivalix.trainsity.singapore.map.RouteStation
import com.mivalix.trainsity.singapore.map.Station
import com.mivalix.trainsity.singapore.map.Stations
import com.mivalix.trainsity.singapore.utils.LoggerConfig
import com.mivalix.trainsity.singapore.utils.Utils
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import de.vogella.algorithms.dijkstra.engine.DijkstraAlgorithm
import de.vogella.algorithms.dijkstra.model.Graph
import de.vogella.algorithms.dijkstra.model.Vertex
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the listener for station picks from SelectStationDialog, for clicks on rows of the route
 * list and for consent updates from UmpConsentManager.
 */
class RouteActivity : AppCompatActivity(),
    SelectStationDialog.OnStationSelectedListener,
    DirectionListFragment.Callbacks,
    UmpConsentManager.Callbacks {

    companion object {
        const val REQUEST_ROUTE: Int = 1
        const val ROUTE_PATH: String = "routePath"

        private const val TAG: String = "RouteActivity"
        /**
         * Extras keys under which makeShowIntent stores the optional stations and onCreate reads
         * them back.
         */
        private const val ROUTE_FROM_STATION: String = "routeFromStation"
        private const val ROUTE_TO_STATION: String = "routeToStation"
        /**
         * Passed to SelectStationDialog as its tag and compared in onStationSelected to tell which
         * button the pick belongs to.
         */
        private const val SELECT_DIALOG_FROM_STATION: Int = 0
        private const val SELECT_DIALOG_TO_STATION: Int = 1
        /**
         * Keys into StateRetainer, written in onPause and read in onCreate; KEY_PATH_PENDING holds
         * whether a route search was still running.
         */
        private const val KEY_FROM_STATION_CODE: String = "keyFromStationCode"
        private const val KEY_TO_STATION_CODE: String = "KeyToStationCode"
        private const val KEY_PATH_SUMMARY: String = "keyPathSummary"
        private const val KEY_PATH_ROUTE: String = "keyPathRoute"
        private const val KEY_PATH_PENDING: String = "keyPathPending"

        // Create an Intent to launch this activity
        fun makeShowIntent(context: Context, fromStation: Station?, toStation: Station?): Intent {
            // Start the activity in a new task.
            val intent = Intent(context, RouteActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Each station is optional; a missing extra leaves the matching button label empty.
            if (fromStation != null) {
                intent.putExtra(ROUTE_FROM_STATION, fromStation)
            }
            if (toStation != null) {
                intent.putExtra(ROUTE_TO_STATION, toStation)
            }
            return intent
        }
    }

    // Route variables
    internal  var mPathSummary: String = ""
    /**
     * Route vertices in order from source to destination, as built by getPath; an empty list means
     * no route was found.
     */
    internal  var mPathRoute: ArrayList<VertexPath>? = ArrayList<VertexPath>()
    /**
     * The coroutine computing the current route; processStations cancels it before starting a new
     * one, and onPause records whether it is still active.
     */
    private var mPathJob: Job? = null

    // Dialogs
    private var mSelectStationDialog: SelectStationDialog? = null

    // Adapters
    private var mAdapter: RouteRecyclerViewAdapter? = null

    // Models
    private var mStations: Stations? = null
    /**
     * Set to this activity in onCreate and used later for dialogs and resource lookups.
     */
    private var mContext: Context? = null
    private lateinit var mStateRetainer: StateRetainer

    // Consent Check
    private val mUmpConsentManager: UmpConsentManager by lazy { UmpConsentManager.getInstance(this) }

    // Google AdMob Ads.
    private var mAdView: AdView? = null
    /**
     * Guards initializeMobileAdsSdk so MobileAds.initialize and the first ad request run once,
     * whether onCreate or onConsentUpdate gets there first.
     */
    private var mIsMobileAdsInitializedCalled = AtomicBoolean(false)

    /**
     * Builds one text line per adapter entry as name, code and the cumulative duration divided by
     * 60, rounded by %.0f. For example, relativeDuration 450 gives 7.5, which prints as "8".
     */
    private val routeDetails: String
        get() {
            val sb = StringBuilder()
            val dataset = mAdapter!!.dataset
            val size = dataset.size
            for (i in 0 until size) {
                // The dataset holds only RouteStation entries, because displayPath and
                // initDirectionListFragment are the only places that set it.
                val station = dataset[i] as RouteStation
                val minStr = resources.getString(R.string.mins)
                val lineStr: String = String.format(
                    Locale.US, "%s (%s), %.0f %s\n", station.name,
                    station.code, station.relativeDuration / 60, minStr
                )

                sb.append(lineStr)
            }

            return sb.toString()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set app theme.
        val prefNightMode =
            Utils.getPreference(App.getInstance(), "trainsityPrefs", "prefNightModeIdx", 0) as Int
        val nightMode = resources.getStringArray(R.array.dark_theme_values)[prefNightMode]
        AppCompatDelegate.setDefaultNightMode(nightMode.toInt())

        super.onCreate(savedInstanceState)

        if (LoggerConfig.ON) {
            Log.d(TAG, "onCreate")
        }

        setContentView(R.layout.activity_route)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Set up a listener to handle Google AdMob Ad events.
        mAdView = findViewById(R.id.routeActivityAdView)
        mAdView!!.adListener = GoogleAdListener(this, mAdView!!)

        // Check ad consent and initialize the ads SDK once ads may be requested.
        mUmpConsentManager.setListener(this)
        // When ads can already be requested, the SDK starts here; onConsentUpdate also starts it,
        // and the atomic flag stops a second initialization.
        mUmpConsentManager.checkConsent(this)
        if (mUmpConsentManager.canRequestAds) initializeMobileAdsSdk()

        // Any exception during setup is only printed, and the steps after it are skipped, so the
        // screen can stay partly set up.
        try {
            var fromStationName = ""
            var fromStationCode: String? = ""
            var toStationName = ""
            var toStationCode: String? = ""

            mContext = this@RouteActivity
            mStations = Stations(mContext!!)

            // Labels take the form "Name (CODE)"; RouteStation.parse later splits a label, and
            // element 1 of its result is used as the code.
            val params = intent.extras

            if (params != null) {
                val fromStation = params.getParcelable<Station>(ROUTE_FROM_STATION)
                val toStation = params.getParcelable<Station>(ROUTE_TO_STATION)

                if (fromStation != null) {
                    fromStationName = fromStation.name + " (" + fromStation.code + ")"
                    fromStationCode = fromStation.code
                }

                if (toStation != null) {
                    toStationName = toStation.name + " (" + toStation.code + ")"
                    toStationCode = toStation.code
                }
            }

            // Restore the retained state after a configuration change.
            mStateRetainer = ViewModelProvider(this)[StateRetainer::class.java]
            // On a recreated instance the retained codes replace the intent's codes, so picks made
            // after launch survive a configuration change; a missing key gives an empty code.
            if (!mStateRetainer.firstTimeIn()) {
                fromStationCode = mStateRetainer.get(KEY_FROM_STATION_CODE) as String? ?: ""
                toStationCode = mStateRetainer.get(KEY_TO_STATION_CODE) as String? ?: ""
                mPathSummary = mStateRetainer.get(KEY_PATH_SUMMARY) as String? ?: ""
                mPathRoute = mStateRetainer.get(KEY_PATH_ROUTE) as ArrayList<VertexPath>?
            }

            // The labels are rebuilt from the codes; a code that mStations cannot resolve throws
            // here and ends up in the catch below.
            if (fromStationCode!!.isNotEmpty()) {
                fromStationName = mStations!![fromStationCode]!!.let { "${it.name} (${it.code})" }
            }
            if (toStationCode!!.isNotEmpty()) {
                toStationName = mStations!![toStationCode]!!.let { "${it.name} (${it.code})" }
            }

            // initDirectionListFragment must run before setContentDisplay, because displayPath
            // writes to mAdapter, which is created there.
            initShareButton()
            initSelectStationButton(R.id.fromStationButton, fromStationName, SELECT_DIALOG_FROM_STATION)
            initSelectStationButton(R.id.toStationButton, toStationName, SELECT_DIALOG_TO_STATION)
            initSwapDirectionButton()
            initDirectionListFragment()
            setContentDisplay(mPathSummary, mPathRoute)
            // A route still being computed when the previous instance went away is computed again.
            if (mStateRetainer.get(KEY_PATH_PENDING) == true) processStations(fromStationCode, toStationCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Frees the ad view before the activity goes away.
     */
    override fun onDestroy() {
        mAdView?.destroy()
        super.onDestroy()
    }

    /**
     * The selected stations are read from the button labels, the only place the current selection
     * is kept. A label that cannot be parsed is saved as an empty code.
     */
    override fun onPause() {
        if (LoggerConfig.ON) {
            Log.d(TAG, "onPause")
        }

        // Pause mAdView.
        mAdView?.pause()

        // Save the selected stations, mPathSummary and mPathRoute for a configuration change.
        val toBtnText = getButtonText(R.id.toStationButton)
        val toStationCode = RouteStation.parse(toBtnText)?.get(1) ?: ""
        val fromBtnText = getButtonText(R.id.fromStationButton)
        val fromStationCode = RouteStation.parse(fromBtnText)?.get(1) ?: ""
        mStateRetainer.put(KEY_FROM_STATION_CODE, fromStationCode)
        mStateRetainer.put(KEY_TO_STATION_CODE, toStationCode)
        mStateRetainer.put(KEY_PATH_SUMMARY, mPathSummary)
        mStateRetainer.put(KEY_PATH_ROUTE, mPathRoute!!)
        // True while a search is still running. The next onCreate then calls processStations
        // again, because lifecycleScope cancels the job when this instance is destroyed.
        mStateRetainer.put(KEY_PATH_PENDING, mPathJob?.isActive == true)

        super.onPause()
    }

    override fun onResume() {
        // Makes the ad view visible again and resumes it when the activity returns to the
        // foreground.
        mAdView?.visibility = View.VISIBLE
        mAdView?.resume()
        super.onResume()
    }

    /**
     * Shares plain text made of the summary, a blank line and routeDetails through an ACTION_SEND
     * chooser-less intent.
     */
    private fun initShareButton() {
        // Share Route.
        val btnShare = findViewById<ImageButton>(R.id.share)
        btnShare.setOnClickListener {
            val routeDetail = routeDetails
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                mPathSummary + "\n\n" + routeDetail
            )
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }
    }

    /**
     * The fragment must be in the layout, or the !! throws. A new adapter with an empty dataset
     * replaces any earlier one.
     */
    private fun initDirectionListFragment() {
        // Display Routes.
        val routeListFrag: DirectionListFragment? =
            supportFragmentManager.findFragmentById(R.id.routeListView) as DirectionListFragment?
        mAdapter = RouteRecyclerViewAdapter()
        mAdapter!!.setDataset(ArrayList<RouteStation>())
        routeListFrag!!.setAdapter(mAdapter!!)
    }

    /**
     * Each click builds a new dialog from the sorted station labels, marks the button's current
     * label as selected and passes dialogId as the tag, which onStationSelected uses to update the
     * right button.
     */
    private fun initSelectStationButton(btnId: Int, btnText: String, dialogId: Int) {
        val btn = findViewById<Button>(btnId)
        btn.text = btnText
        btn.setOnClickListener {
            val stations = getStationNames(mStations!!)
            val selectedStation = btn.text.toString()

            mSelectStationDialog = SelectStationDialog(
                this,
                stations,
                selectedStation,
                dialogId
            )
            mSelectStationDialog!!.setTitle(R.string.station)
            mSelectStationDialog?.setOnStationSelectedListener(this)
            mSelectStationDialog?.show()
        }
    }

    internal fun setButtonText(buttonId: Int, buttonText: String) {
        findViewById<Button>(buttonId).text = buttonText
    }

    private fun getButtonText(buttonId: Int): String {
        return findViewById<Button>(buttonId).text.toString()
    }

    private fun initSwapDirectionButton() {
        val btn = findViewById<ImageButton>(R.id.swapDirectionImageButton)
        btn.setOnClickListener {
            val oldToStation = getButtonText(R.id.toStationButton)
            val oldFromStation = getButtonText(R.id.fromStationButton)

            // Swap only when both stations are set.
            if (oldToStation.isEmpty() || oldFromStation.isEmpty()) return@setOnClickListener

            // The rotation adds up across presses: 0 goes to 180, then to 360, so each swap turns
            // the icon half a turn further.
            val newRotation = btn.rotation + 180f
            // The labels swap and the route is recomputed only in onAnimationEnd, after the
            // rotation finishes.
            val listener = object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    val oldToStationCode = RouteStation.parse(oldToStation)
                    val oldFromStationCode = RouteStation.parse(oldFromStation)
                    setButtonText(R.id.fromStationButton, oldToStation)
                    setButtonText(R.id.toStationButton, oldFromStation)

                    // Element 1 of each parse result is the code. If either label cannot be
                    // parsed, the labels are still swapped but no new search runs.
                    if (oldToStationCode != null && oldFromStationCode != null) {
                        processStations(oldToStationCode[1], oldFromStationCode[1])
                    }
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
                override fun onAnimationStart(animator: Animator) {}
            }
            btn.animate().setListener(listener).rotation(newRotation)
                .setInterpolator(AccelerateDecelerateInterpolator())
        }
    }

    /**
     * Returns without touching the views when either code is empty. Otherwise it hides every
     * result view and shows the progress bar until the job finishes.
     */
    internal fun processStations(fromStationCode: String, toStationCode: String) {
        if (fromStationCode.isEmpty() || toStationCode.isEmpty()) return

        findViewById<View>(R.id.noDirectionImageView).visibility = View.GONE
        findViewById<View>(R.id.routeListView).visibility = View.GONE
        findViewById<View>(R.id.summaryLayout).visibility = View.GONE
        val progressBar = findViewById<View>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        // The route is computed on an IO thread. mPathRoute is then set and read and the views are
        // updated only on the main thread. A newer search or the activity's destruction cancels
        // this one, so its result is dropped.
        mPathJob?.cancel()
        // lifecycleScope ties the job to this activity, so it is cancelled when the activity is
        // destroyed.
        mPathJob = lifecycleScope.launch {
            // Find the path off the main thread.
            mPathRoute = withContext(Dispatchers.IO){getPath(fromStationCode, toStationCode)}

            withContext(Dispatchers.Main) {
                progressBar.visibility = View.GONE

                // A null route shows the no-route view. An empty route gets a summary first, and
                // setContentDisplay then also shows the no-route view because of its size check.
                if (mPathRoute == null) {
                    setContentDisplay(null, null)
                } else {
                    mPathSummary = summarizePath(mPathRoute)
                    setContentDisplay(mPathSummary, mPathRoute)
                }
            }
        }
    }

    /**
     * Scans the vertices in order and compares each vertex id as text, ignoring case, with the
     * decimal form of id. It returns null when nothing matches, for example for the -1 used for an
     * unknown code.
     */
    private fun getVertex(vertexNodes: List<Vertex>, id: Int): Vertex? {
        vertexNodes.forEach { vertex: Vertex ->
            if (vertex.id.compareTo(id.toString(), true) == 0) {
                return vertex
            }
        }
        return null
    }

    /**
     * Builds fresh Stations, Lines and graph objects on every call, which run on the IO thread,
     * then runs Dijkstra from the source vertex. It returns the vertices from source to
     * destination, or an empty list when dijkstra.getPath gives null.
     */
    internal fun getPath(frStationCode: String, toStationCode: String): ArrayList<VertexPath> {
        // get path
        val stations = Stations(applicationContext)
        // -1 marks a code that Stations cannot resolve.
        val source = stations[frStationCode]?.id ?: -1
        val destination = stations[toStationCode]?.id ?: -1
        val lines = Lines(applicationContext)
        val graphNodes = stations.toGraphNodes()
        val graphEdges = lines.toGraphEdges(graphNodes)
        val graph = Graph(graphNodes, graphEdges)
        val dijkstra = DijkstraAlgorithm(graph)
        val sourceVertex = getVertex(graphNodes, source)
        val destinationVertex = getVertex(graphNodes, destination)
        dijkstra.execute(sourceVertex)
        val path: LinkedList<Vertex>? = dijkstra.getPath(destinationVertex)
        val dPath: ArrayList<VertexPath> = ArrayList()

        if (path != null) {
            // Copies each vertex's id and name into a VertexPath, keeping the path order.
            return path.map { vertex: Vertex ->
                VertexPath(vertex.id, vertex.name)
            }.toCollection(ArrayList(path.size))
        }
        return dPath
    }

    /**
     * Adds up travelTime over each consecutive pair and collects intermediate interchange stations
     * to format "N minutes from A to B via X, Y". For example, hops of 120, 180 and 300 make 600,
     * divided by 60 gives "10". A null or empty path returns the no-directions string.
     */
    internal fun summarizePath(path: ArrayList<VertexPath>?): String {
        var pathSummary = resources.getString(R.string.no_directions)
        if (path != null && path.isNotEmpty()) {
            val splitLines: MutableList<String> = ArrayList()
            // The endpoints are looked up in mStations by the VertexPath name field.
            val fromStation = mStations!![path[0].name.toString()]
            val toStation = mStations!![path[path.size - 1].name.toString()]

            // Loop through the line path to see where we have to transfer the line.
            var totalMinutes = 0.0
            // Iterates over adjacent pairs: ++i makes tNode path[i+1] and moves i forward. A size
            // of 4 gives the pairs (0,1), (1,2) and (2,3).
            val pathSize = path.size - 1
            var i = 0
            while (i < pathSize) {
                val fNode = path[i]
                val tNode = path[++i]
                val tempFromStation = mStations!![fNode.name.toString()]
                // getLine tries both directions of the edge; a pair with no record throws here.
                val line: Line = getLine(fNode.id.toString(), tNode.id.toString())!!
                totalMinutes += line.travelTime

                // Find out where we transfer lines.
                val lineName = line.name!!
                // An edge named "transfer", in any case, marks an interchange, and its
                // from-station is recorded.
                if (lineName.compareTo("transfer", ignoreCase = true) == 0) {
                    // Filter out where we depart from and where we arrive at.
                    val isDepartTransfer: Boolean =
                        fromStation!!.name!!.compareTo(
                            tempFromStation!!.name!!,
                            ignoreCase = true
                        ) == 0
                    val isArriveTransfer: Boolean =
                        toStation!!.name!!.compareTo(tempFromStation.name!!, ignoreCase = true) == 0
                    if (!isDepartTransfer && !isArriveTransfer) {
                        splitLines.add(tempFromStation.name.toString())
                    }
                }
            }

            // Format the path summary text.
            val minutesStr = resources.getString(R.string.minutes).lowercase(Locale.US)
            val fromStr = resources.getString(R.string.from).lowercase(Locale.US)
            val toStr = resources.getString(R.string.to).lowercase(Locale.US)
            val viaStr = resources.getString(R.string.via).lowercase(Locale.US)
            // The sum of travelTime is divided by 60 and rounded by %.0f before the unit label.
            pathSummary = String.format(
                Locale.US, "%.0f %s %s %s %s %s", totalMinutes / 60,
                minutesStr, fromStr, fromStation!!.name, toStr, toStation!!.name
            )
            val transferSize = splitLines.size
            // " via " goes before the first transfer only, and ", " separates every later one.
            for (i2 in 0 until transferSize) {
                if (i2 == 0) {
                    val viaStrLn = String.format(Locale.US, " %s ", viaStr)
                    pathSummary += viaStrLn
                }
                pathSummary += splitLines[i2]
                if (i2 < splitLines.size - 1) pathSummary += ", "
            }
        }
        return pathSummary
    }

    /**
     * Builds one RouteStation per stop. Each stop carries its arriving line (fromLine), its
     * departing line (toLine) and the travel time added up to it. For A-B-C with times 120 and
     * 180: A is at 0 with no arriving line, B at 120, and C at 300 with no departing line.
     */
    private fun displayPath(path: ArrayList<VertexPath>?) {
        val nodes = ArrayList<RouteStation>()
        var fromLine: Line? = null
        var relativeDuration = 0.0

        if (path != null) {
            // A path of a single vertex gives no pairs, so the list ends up empty.
            val pathSize = path.size - 1

            for (i in 0 until pathSize) {
                val fNode = path[i]
                val tNode = path[i + 1]
                val fromStation = mStations!![fNode.name.toString()]
                val toStation = mStations!![tNode.name.toString()]
                val toLine = getLine(fNode.id.toString(), tNode.id.toString())
                // The first station has no arriving line, so an empty name is used.
                val fromLineName = if (fromLine == null) "" else fromLine.name

                // Add only stations that have a code to the list.
                if (fromStation!!.code!!.isNotEmpty()) {
                    nodes.add(
                        RouteStation(
                            fNode.id.toString().toInt(),
                            fNode.name.toString(),
                            fromStation.name!!,
                            fromLineName!!,
                            toLine?.name!!,
                            fromStation.lat,
                            fromStation.lng,
                            relativeDuration
                        )
                    )
                }
                relativeDuration += toLine!!.travelTime
                // The last pair, where i equals size - 2, also appends the destination with the
                // full duration.
                if (i == path.size - 2) {
                    nodes.add(
                        RouteStation(
                            tNode.id.toString().toInt(),
                            tNode.name.toString(),
                            toStation!!.name!!,
                            toLine.name!!,
                            "", // No line available after arriving station.
                            toStation.lat,
                            toStation.lng,
                            relativeDuration
                        )
                    )
                }
                // The line just used becomes the arriving line of the next station.
                fromLine = toLine
            }
        }
        // Replaces the adapter's rows; routeDetails reads these same rows when sharing.
        mAdapter!!.setDataset(nodes)
    }

    /**
     * Line records are looked up by direction, so from-to is tried first and then to-from. A new
     * Lines is created on each call.
     */
    private fun getLine(fromNodeId: String, toNodeId: String): Line? {
        val lines = Lines(applicationContext)
        val fromLine = lines.getRecord(fromNodeId.toInt(), toNodeId.toInt())
        return fromLine ?: lines.getRecord(toNodeId.toInt(), fromNodeId.toInt())
    }

    /**
     * Lists "Name (CODE)" for stations with a non-empty code, sorted by the whole label, so the
     * order follows the name first.
     */
    private fun getStationNames(stations: Stations): Array<String> {
        val result: MutableList<String> = ArrayList()
        for (station in stations.getIter()) {
            val stationCode = station.code
            if (stationCode!!.isEmpty()) continue
            result.add(String.format(Locale.US, "%s (%s)", station.name, station.code))
        }
        val resultArray = result.toTypedArray<String>()
        resultArray.sort()
        return resultArray
    }

    // SelectStationDialog.onStationSelectedListener interface.
    override fun onStationSelected(name: String, code: String, tag: Int) {
        // The tag picks the button. Each branch sets that button's label, then starts a search
        // only when the other button already holds a parseable label.
        if (tag == SELECT_DIALOG_FROM_STATION) { // From
            val fromStation = String.format(Locale.US, "%s (%s)", name, code)

            // Set selected from station.
            setButtonText(R.id.fromStationButton, fromStation)

            // Show path if to button is filled too.
            val toStationStr = getButtonText(R.id.toStationButton)
            if (toStationStr.isNotEmpty()) {
                val toStation = RouteStation.parse(toStationStr)
                if (toStation != null) {
                    processStations(code, toStation[1])
                }
            }
        } else if (tag == SELECT_DIALOG_TO_STATION) { // To
            val toStation = String.format(Locale.US, "%s (%s)", name, code)
            // Set selected to station.
            setButtonText(R.id.toStationButton, toStation)

            // Show path if from path is still filled.
            val fromStationStr = getButtonText(R.id.fromStationButton)
            if (fromStationStr.isNotEmpty()) {
                val fromStation = RouteStation.parse(fromStationStr)
                if (fromStation != null) {
                    processStations(fromStation[1], code)
                }
            }
        }
        // Closes the dialog and drops the reference, so the next click builds a new one.
        mSelectStationDialog?.let {
            it.dismiss()
            mSelectStationDialog = null
        }
    }

    /**
     * A null or empty path shows the no-route image. Otherwise it shows the summary text and
     * rebuilds the list through displayPath. onCreate calls it with restored values, and the route
     * job calls it with results.
     */
    internal fun setContentDisplay(summary: String?, path: ArrayList<VertexPath>?) {
        val noPathsFound = path == null || path.size <= 0
        val summaryLayout = findViewById<View>(R.id.summaryLayout)
        val routeListView = findViewById<View>(R.id.routeListView)
        val routeTextView = findViewById<TextView>(R.id.routeTextView)
        val noRoutesFoundImageView = findViewById<ImageView>(R.id.noDirectionImageView)
        if (noPathsFound) {
            // No Routes Found
            noRoutesFoundImageView.visibility = View.VISIBLE
            summaryLayout.visibility = View.GONE
            routeListView.visibility = View.GONE
        } else {
            noRoutesFoundImageView.visibility = View.GONE
            summaryLayout.visibility = View.VISIBLE
            routeListView.visibility = View.VISIBLE
            routeTextView.text = summary
            displayPath(path)
        }
    }

    // DirectionListFragment.Callbacks interface.
    override fun onRecyclerItemClick(item: RouteStation, sender: View) {
        // Offers a single-choice dialog to open the tapped stop in Google Maps or Street View,
        // using the stop's name and coordinates.
        val builder = AlertDialog.Builder(mContext)
        val strs = arrayOf<CharSequence>(
            mContext!!.resources.getString(R.string.send_to_google_maps),
            mContext!!.resources.getString(R.string.send_to_street_view)
        )
        val listener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // which is the index of the tapped entry in strs. The choice is matched back
                // against the same resource strings to pick the intent.
                val choice = strs[which] as String
                val isGoogleMaps = choice
                    .compareTo(mContext!!.resources.getString(R.string.send_to_google_maps), ignoreCase = true) == 0
                if (isGoogleMaps) {
                    startActivity(
                        Utils.makeShowGMapIntent(
                            item.name.toString(),
                            item.lat.toString(),
                            item.lng.toString()
                        )
                    )
                } else {
                    val isStreetView = choice
                        .compareTo(
                            mContext!!.resources.getString(R.string.send_to_street_view),
                            ignoreCase = true
                        ) == 0
                    if (isStreetView) {
                        startActivity(
                            Utils.makeShowStreetViewIntent(
                                item.lat.toString(),
                                item.lng.toString()
                            )
                        )
                    }
                }
                dialog.dismiss()
            }
        }
        builder.setTitle(
            "${mContext!!.resources.getString(R.string.station)} ${item.name} (${item.code})"
        )
        // -1 leaves no entry preselected, so the first tap on any entry acts at once.
        builder.setSingleChoiceItems(strs, -1, listener)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Ads are personalized unless the caller asks otherwise; the only caller shown uses the
     * default.
     */
    private fun requestAds(isPersonalized: Boolean = true) {
        Utils.requestGoogleAd(
            this@RouteActivity,
            mAdView!!,
            isPersonalized
        )
    }

    // Google Mobile Ads SDK to load ads.
    override fun onConsentUpdate(consentInformation: ConsentInformation) {
        // Consent changes reach here; initializeMobileAdsSdk ignores every call after the first.
        initializeMobileAdsSdk()
    }

    private fun initializeMobileAdsSdk() {
        // getAndSet returns the old value. The first caller sees false and continues, and every
        // later caller sees true and returns.
        if (mIsMobileAdsInitializedCalled.getAndSet(true)) {
            return
        }

        MobileAds.initialize(this)

        requestAds()
    }
}
