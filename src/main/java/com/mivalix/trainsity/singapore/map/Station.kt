/*
 * A parcelable station record, so a station can be put in an Intent or a Bundle; writeToParcel and
 * CREATOR must keep the same field order.
 */
package com.mivalix.trainsity.singapore.map

import android.os.Parcel
import android.os.Parcelable

/**
 * Singapore MRT station (a node of the stations database).
 */
open class Station(
    val id: Int,
    val code: String?,
    val name: String?,
    val lat: Double,
    val lng: Double
) : Parcelable {

    /**
     * Order is id, code, name, lat, lng; createFromParcel reads in exactly this order, so a field
     * added or moved here must change there too.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(code)
        dest.writeString(name)
        dest.writeDouble(lat)
        dest.writeDouble(lng)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Station> {
            override fun createFromParcel(source: Parcel): Station = Station(
                source.readInt(), source.readString(), source.readString(),
                source.readDouble(), source.readDouble()
            )

            override fun newArray(size: Int): Array<Station?> = arrayOfNulls(size)
        }
    }
}
