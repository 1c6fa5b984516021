/*
 * Stand-in for the de.vogella.algorithms.dijkstra engine, which no registry serves: Dijkstra's
 * shortest paths over a Graph, written for this project from its caller (RouteActivity).
 */
package de.vogella.algorithms.dijkstra.engine

import de.vogella.algorithms.dijkstra.model.Edge
import de.vogella.algorithms.dijkstra.model.Graph
import de.vogella.algorithms.dijkstra.model.Vertex
import java.util.LinkedList
import java.util.PriorityQueue

class DijkstraAlgorithm(graph: Graph) {
    private val mEdgesFrom: Map<Vertex, List<Edge>> = graph.edges
        .filter { it.source != null && it.destination != null }
        .groupBy { it.source!! }
    private val mDistance = HashMap<Vertex, Int>()
    private val mPredecessor = HashMap<Vertex, Vertex>()

    /** Computes the shortest distances from [source]; a null source reaches nothing. */
    fun execute(source: Vertex?) {
        mDistance.clear()
        mPredecessor.clear()
        if (source == null) return
        val queue = PriorityQueue<Pair<Int, Vertex>>(compareBy { it.first })
        val settled = HashSet<Vertex>()
        mDistance[source] = 0
        queue.add(0 to source)
        while (queue.isNotEmpty()) {
            val (distance, vertex) = queue.poll()!!
            if (!settled.add(vertex)) continue
            for (edge in mEdgesFrom[vertex].orEmpty()) {
                val target = edge.destination!!
                val candidate = distance + edge.weight
                if (candidate < (mDistance[target] ?: Int.MAX_VALUE)) {
                    mDistance[target] = candidate
                    mPredecessor[target] = vertex
                    queue.add(candidate to target)
                }
            }
        }
    }

    /** The vertices from the source to [target], or null when the target can't be reached. */
    fun getPath(target: Vertex?): LinkedList<Vertex>? {
        // A target equal to the source gives a one-vertex path here, while vogella's getPath
        // returns null for any vertex without a predecessor.
        if (target == null || !mDistance.containsKey(target)) return null
        val path = LinkedList<Vertex>()
        var step: Vertex? = target
        while (step != null) {
            path.addFirst(step)
            step = mPredecessor[step]
        }
        return path
    }
}
