package com.mivalix.trainsity.singapore.map

import android.content.Context

import com.mivalix.trainsity.singapore.model.cache.NodeEdgeCache

import de.vogella.algorithms.dijkstra.model.Vertex

/**
 * Collection of [Station] records obtained from [NodeEdgeCache].
 */
internal class Stations(private val mContext: Context) {
    private val mNodeEdgeCache = NodeEdgeCache(mContext)

    /**
     * Station records loaded from the cache.
     */
    private val mItems = mNodeEdgeCache.getNodeRecords()

    fun getIter(): Iterator<Station> {
        return mItems.iterator()
    }

    /**
     * Matching ignores case and returns the first match. Stations with a null code never match.
     */
    operator fun get(code: String): Station? {
        getIter().forEach { station ->
            if (station.code?.compareTo(code, true) == 0)
                return station
        }

        return null
    }

    /**
     * Converts collection of Singapore MRT stations into collection of Dijkstra algorithm graph nodes / vertexes.
     * @return Collection of Dijkstra algorithm graph nodes / vertexes
     */
    fun toGraphNodes(): List<Vertex> {
        // The vertex id is the station id in decimal form, the format Lines.getVertex compares
        // against. The vertex name is the station code.
        return mutableListOf<Vertex>().also { list ->
            getIter().forEach { item ->
                list.add(Vertex(item.id.toString(), item.code))
            }
        }
    }
}
