package com.mivalix.trainsity.singapore.view

/**
 * One node of a planned route: the graph vertex id (the station id) and its name (the station code).
 */
data class VertexPath(val id: String, val name: String?)
