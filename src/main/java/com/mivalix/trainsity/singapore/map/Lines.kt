package com.mivalix.trainsity.singapore.map

import android.content.Context

import com.mivalix.trainsity.singapore.model.cache.NodeEdgeCache

import de.vogella.algorithms.dijkstra.model.Edge
import de.vogella.algorithms.dijkstra.model.Vertex

/**
 * Collection of [Line] records obtained from [NodeEdgeCache].
 */
internal class Lines(private val mContext: Context) {
    /**
     * Each instance builds its own NodeEdgeCache, and the records are read once, here at
     * construction.
     */
    private val mNodeEdgeCache = NodeEdgeCache(mContext)

    /**
     * Line records loaded from the cache.
     */
    private val mItems = mNodeEdgeCache.getLineRecords()

    fun getIter(): Iterator<Line> {
        return mItems.iterator()
    }

    /**
     * Gets graph vertex from graph vertexes for given node id.
     * @param vertexNodes Collection of graph nodes / vertexes
     * @param id Vertex id
     * @return Vertex, or null if none has the given id
     */
    private fun getVertex(vertexNodes: List<Vertex>, id: Int) : Vertex? {
        // Matches by exact string equality against the node id in decimal form. This must stay in
        // step with the vertex ids built in Stations.toGraphNodes. A linear scan: toGraphEdges
        // costs lines × vertices.
        vertexNodes.forEach { vertex ->
            if (vertex.id.compareTo(id.toString()) == 0)
                return vertex
        }

        return null
    }

    fun getRecord(fromNodeId: Int, toNodeId: Int): Line? {
        return mNodeEdgeCache.getLineRecord(fromNodeId, toNodeId)
    }

    /**
     * Converts collection of Singapore MRT lines into collection of Dijkstra algorithm graph edges.
     * @param graphNodes Collection of Dijkstra algorithm graph nodes / vertexes
     * @return Collection of Dijkstra algorithm graph edges
     */
    fun toGraphEdges(graphNodes: List<Vertex>) : List<Edge> {
        // Each line becomes two edges sharing the line id, one per direction, so the graph is
        // undirected. Travel time is rounded half up, e.g. 2.5 → 3 and 2.4 → 2.
        return mutableListOf<Edge>().also { list ->
            getIter().forEach { item ->
                // Gets the end vertices of this line
                val fromVertex = getVertex(graphNodes, item.fromNodeId)
                // Either vertex is null when no node has that id; the edges are still added.
                val toVertex = getVertex(graphNodes, item.toNodeId)

                // Added an edge for forward direction
                list.add(Edge(item.id.toString(),   // ID
                        fromVertex,                 // From vertex
                        toVertex,                   // To vertex
                        Math.round(item.travelTime).toInt()         // Distance
                ))

                // Added an edge for backward direction.
                // Notice that From vertex and To vertex is in reverse order
                list.add(Edge(item.id.toString(), // ID
                        toVertex,                   // From vertex
                        fromVertex,                 // To vertex
                        Math.round(item.travelTime).toInt()         // Distance
                ))
            }
        }
    }
}
