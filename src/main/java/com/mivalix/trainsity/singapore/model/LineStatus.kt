/*
 * Holds one line's status: its name, code, description, time and state.
 */
package com.mivalix.trainsity.singapore.model

data class LineStatus(val name: String,
                      val code: String,
                      val description: String,
                      val hrs: String,
                      val state: LINE_STATE = LINE_STATE.Unknown
)
