/*
 * Top-level Gson shape of the alerts reply; @SerializedName is needed because "odata.metadata" is
 * not a valid Kotlin name.
 */
package com.mivalix.trainsity.singapore.model.webdata.json

import com.google.gson.annotations.SerializedName

data class LtaDataResponse(

    @field:SerializedName("odata.metadata")
    val odataMetadata: String? = null,

    @field:SerializedName("value")
    val value: Value? = null
)
