/*
 * Payload of the alerts reply: a numeric Status plus the Message and AffectedSegments lists. Both
 * lists and their elements are nullable because JSON nulls pass through.
 */
package com.mivalix.trainsity.singapore.model.webdata.json

import com.google.gson.annotations.SerializedName

data class Value(

    @field:SerializedName("Status")
    val status: Int? = null,

    @field:SerializedName("Message")
    val message: List<MessageItem?>? = null,

    @field:SerializedName("AffectedSegments")
    val affectedSegments: List<AffectedSegmentsItem?>? = null
)
