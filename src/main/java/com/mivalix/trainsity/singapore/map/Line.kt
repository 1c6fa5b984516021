package com.mivalix.trainsity.singapore.map

/**
 * Singapore MRT line model
 */
data class Line (
        var id: Int,
        var name: String?,
        var travelTime: Double,
        var fromNodeId: Int,
        var toNodeId: Int
)
