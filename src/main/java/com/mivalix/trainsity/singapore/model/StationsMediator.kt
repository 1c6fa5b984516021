package com.mivalix.trainsity.singapore.model

import android.content.Context

import com.mivalix.trainsity.singapore.map.Station
import com.mivalix.trainsity.singapore.model.cache.NodeEdgeCache

import java.lang.ref.WeakReference

/**
 * Provides access to station data.
 */
class StationsMediator(private val mContext: Context) {

    /**
     * All station lookups go through this cache, which is built from the given context.
     */
    private val mNodeCache: NodeEdgeCache = NodeEdgeCache(mContext)

    /**
     * Retrieves the list of MRT stations
     */
    fun getStations(): ArrayList<Station> = ArrayList(mNodeCache.getNodeRecords())

    /**
     * Retrieves the MRT station with the specified code.
     *
     * @param code of the station
     * @return the Station
     */
    fun getStation(code: String): Station? = mNodeCache.getNodeRecord(code)

    companion object {
        private val TAG = "StationsMediator";
        // A weak reference, so the mediator and its cache can be garbage collected when no caller
        // holds them. A later getInstance then rebuilds both.
        private var instanceRef: WeakReference<StationsMediator>? = null

        // Synchronized so that concurrent first calls cannot create two instances at once.
        @Synchronized
        fun getInstance(context: Context): StationsMediator {

            var instance: StationsMediator? = instanceRef?.get()
            if (instance == null) {
                instance = StationsMediator(context)
                instanceRef = WeakReference<StationsMediator>(instance)
            }
            return instance
        }

    }
}
