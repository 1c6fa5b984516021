/*
 * Gson target for one element of the AffectedSegments list in Value. @SerializedName maps each
 * field to its capitalized JSON key, and every parameter has a default, so any key missing from
 * the reply leaves that field null.
 */
package com.mivalix.trainsity.singapore.model.webdata.json

import com.google.gson.annotations.SerializedName

data class AffectedSegmentsItem(

    @field:SerializedName("Line")
    val line: String? = null,

    @field:SerializedName("Stations")
    val stations: String? = null,

    @field:SerializedName("MRTShuttleDirection")
    val mRTShuttleDirection: String? = null,

    @field:SerializedName("FreePublicBus")
    val freePublicBus: String? = null,

    @field:SerializedName("Direction")
    val direction: String? = null,

    @field:SerializedName("FreeMRTShuttle")
    val freeMRTShuttle: String? = null
)
