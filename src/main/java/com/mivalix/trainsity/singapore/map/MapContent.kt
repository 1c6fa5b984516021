package com.mivalix.trainsity.singapore.map

import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.common.App

/**
 * Provides the list of Singapore MRT maps loaded from resources.
 */
object MapContent {

    /**
     * A list of map items.
     */
    var ITEMS: MutableList<MapItem> = ArrayList()

    /**
     * A map of map items, by ID.
     */
    var ITEM_MAP: MutableMap<String, MapItem> = HashMap()

    /**
     * The three arrays pair up by index. The title and description arrays need at least as many
     * entries as list_maps, or init throws; extra entries are ignored.
     */
    init {
        // Load map files list
        val lines = App.instance.resources.getStringArray(R.array.list_maps)

        // Load titles list
        val titles = App.instance.resources.getStringArray(R.array.list_map_title)

        // Load descriptions
        val descs = App.instance.resources.getStringArray(R.array.list_map_desc)

        // Add map items
        lines.indices.forEach { i ->
            addItem(MapItem(i.toString(), titles[i], lines[i], descs[i]))
        }
    }

    private fun addItem(item: MapItem) {
        ITEMS.add(item)
        // The id is the array index as a string ("0", "1", …), so keys never collide.
        ITEM_MAP[item.id] = item
    }

    /**
     * An item representing a Singapore MRT map.
     */
    class MapItem(var id: String, var name: String, var svgFile: String, var description: String) {
        /**
         * Shows as its name wherever the item is turned into text.
         */
        override fun toString(): String {
            return name
        }
    }
}
