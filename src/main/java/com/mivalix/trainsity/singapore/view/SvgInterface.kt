/*
 * Bridges station taps in a WebView page to native actions. onStationClick is exposed to
 * JavaScript and hands the id to the main thread. There, showStationDialog looks the station up
 * and offers four actions in a dialog. Picking an action opens a map, street view or a route
 * screen, then closes the dialog. Station data is loaded once, in init, from the constructor's
 * context.
 */
package com.mivalix.trainsity.singapore.view

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.map.Station
import com.mivalix.trainsity.singapore.map.Stations
import com.mivalix.trainsity.singapore.utils.Utils

class SvgInterface (context: Context) {
    private val mStations : Stations
    private val mContext: Context
    @JavascriptInterface
    fun onStationClick(id: String) {
        // The WebView calls this on its own thread: the dialog is built and shown on the main thread.
        Handler(Looper.getMainLooper()).post { showStationDialog(id) }
    }

    private fun showStationDialog(id: String) {
        // An id with no matching station is dropped without showing any dialog.
        val station = mStations.get(id) ?: return
        val builder = AlertDialog.Builder(mContext)
        val items = arrayOf(
                mContext.resources.getString(R.string.send_to_google_maps),
                mContext.resources.getString(R.string.send_to_street_view),
                mContext.resources.getString(R.string.directions_from),
                mContext.resources.getString(R.string.directions_to)
        )
        // The title reads as the localized station label, then the station name, then the tapped
        // id in parentheses.
        val title = String.format(
                "%s %s (%s)",
                mContext.resources.getString(R.string.station),
                station.name,
                id
        )
        builder.setTitle(title)
        // Passing -1 starts the list with nothing checked. The chosen label is matched back to its
        // action by a case-insensitive comparison with the same strings, so reordering items does
        // not change which action runs.
        builder.setSingleChoiceItems(items, -1) { dialog, which ->
            val choice: String = items[which]
            if (choice.compareTo(mContext.resources.getString(R.string.send_to_google_maps), ignoreCase = true) == 0) {
                mContext.startActivity(Utils.makeShowGMapIntent(station.name.toString(), station.lat.toString(), station.lng.toString()))
            } else if (choice.compareTo(mContext.resources.getString(R.string.send_to_street_view), ignoreCase = true) == 0) {
                mContext.startActivity(Utils.makeShowStreetViewIntent(station.lat.toString(), station.lng.toString()))
            } else if (choice.compareTo(mContext.resources.getString(R.string.directions_from), ignoreCase = true) == 0) {
                routeFrom(station)
            } else if (choice.compareTo(mContext.resources.getString(R.string.directions_to), ignoreCase = true) == 0) {
                routeTo(station)
            }
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Opens the route screen with this station as the start and no destination; routeTo does the
     * reverse.
     */
    private fun routeFrom(station: Station) {
        mContext.startActivity(RouteActivity.makeShowIntent(mContext, station, null))
    }

    private fun routeTo(station: Station) {
        mContext.startActivity(RouteActivity.makeShowIntent(mContext, null, station))
    }

    init {
        mStations = Stations(context)
        mContext = context
    }
}
