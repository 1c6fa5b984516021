/*
 * Gson shape of one Message entry, with Content and CreatedDate kept as raw strings and null when
 * absent.
 */
package com.mivalix.trainsity.singapore.model.webdata.json

import com.google.gson.annotations.SerializedName

data class MessageItem(

    @field:SerializedName("Content")
    val content: String? = null,

    @field:SerializedName("CreatedDate")
    val createdDate: String? = null
)
