package com.mivalix.trainsity.singapore.map

import java.util.regex.Pattern

/**
 * Describes an station or transfer point which is part of journey routes.
 */
class RouteStation(
    id: Int,
    code: String,
    name: String,
    val fromLine: String,
    val toLine: String,
    lat: Double,
    lng: Double,
    val relativeDuration: Double
) : Station(id, code, name, lat, lng) {

    companion object {
        /**
         * Parse station string for station name and station code.
         * RE format: ^(.*) \((.*)\)$
         * Sample: "CGA - Cerdas Ave (BUONA VISTA)"
         * @return null if regex can't find anything. Otherwise returns an array
         * of 2 elements. Element 1 contains station name (e.g. "CGA - Cerdas Ave")
         * and element 2 contains station code (e.g. "BUONA VISTA").
         */
        fun parse(stationNameCode: String): Array<String>? {
            //Regex format: ^(.*) \((.*)\)$
            val pat = "^(.*) \\((.*)\\)$"
            val matchPat = Pattern.compile(pat)
            val matcher = matchPat.matcher(stationNameCode)

            // The first group is greedy, so the split is at the last " (". For example, "A (B)
            // (C)" gives "A (B)" and "C". Input must end with ")".
            return if (matcher.find()) {
                return arrayOf(matcher.group(1).toString(), matcher.group(2).toString())
            } else {
                null
            }
        }
    }
}
