/*
 * Holds one affected line segment as non-null fields: strings default to empty, id defaults to 0
 * and status defaults to 1.
 */
package com.mivalix.trainsity.singapore.model.webdata

data class AffectedSegment(
    val line: String = "",
    val stations: String = "",
    val MRTShuttleDirection: String = "",
    val freePublicBus: String = "",
    val direction: String = "",
    val freeMRTShuttle: String = "",
    val id: Int = 0,
    val status: Int = 1
)
