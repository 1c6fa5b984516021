/*
 * Lists the states a line can be in.
 */
package com.mivalix.trainsity.singapore.model

enum class LINE_STATE {
    Normal,
    Fault,
    Delay,
    Unknown
}
