/*
 * Holds a mutable global flag, off by default, that gates debug logging.
 */
package com.mivalix.trainsity.singapore.utils

object LoggerConfig {
    var ON = false
}
