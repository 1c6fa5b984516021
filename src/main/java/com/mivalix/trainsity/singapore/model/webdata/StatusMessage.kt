package com.mivalix.trainsity.singapore.model.webdata

/**
 * Status of a train service line.
 */
data class StatusMessage(
    val content: String = "",
    val createdDate: String = "",
    val id: Int = 0,
    val hrs: String = "",
    val line: String = "",
    val status: Int = 1
)
