/*
 * Stand-in for the de.vogella.algorithms.dijkstra classes, which no registry serves: written for
 * this project from its callers (RouteActivity, Lines, Stations).
 */
package de.vogella.algorithms.dijkstra.model

/**
 * As a data class, equality here takes the name as well as the id, while vogella's Vertex compares
 * only the id.
 */
data class Vertex(val id: String, val name: String?)

/** A directed, weighted edge; an end that is null joins nothing. */
class Edge(val id: String, val source: Vertex?, val destination: Vertex?, val weight: Int)

class Graph(val vertexes: List<Vertex>, val edges: List<Edge>)
