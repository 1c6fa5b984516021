/*
 * Shows (title, detail) string pairs as rows, each with an icon picked from the title and the
 * detail text. onBindViewHolder maps the title to a drawable through getImageId and scales it to a
 * 24 dp square. A tap on a row's card passes that row's title, detail and view to the listener
 * given by setListener. If no listener is set, the tap does nothing. setDataset swaps the whole
 * list and redraws every row.
 */
package com.mivalix.trainsity.singapore.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.common.App
import com.mivalix.trainsity.singapore.utils.Utils

/**
 * The list reference passed in is kept, not copied, so edits made to it elsewhere appear only
 * after a notify call.
 */
class StatusDetailViewAdapter(dataset: MutableList<Pair<String, String>>) : RecyclerView.Adapter<StatusDetailViewAdapter.ViewHolder>() {

    private var mDataset = dataset
    private var mSelectedPosition = RecyclerView.NO_POSITION
    private var mListener: StatusDetailFragment.Callbacks? = null

    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        var item: Pair<String, String>? = null
        val cardView: View = itemView.findViewById(R.id.cardView)
        val iconImageView: ImageView = itemView.findViewById(R.id.iconImageButton)
        val detailTextView: TextView = itemView.findViewById(R.id.detailTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.status_detail_row, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount() = mDataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mDataset[position]

        val outValue = TypedValue()
        val context: Context = holder.cardView.context
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)

        holder.item = item
        // The icon is decoded from resources on every bind and resized to 24 dp on both sides, so
        // source images of any size look the same; false turns off filtering while scaling.
        val rawImage = BitmapFactory.decodeResource(App.instance.resources, getImageId(item.first))
        val scaledImage =
                Bitmap.createScaledBitmap(
                        rawImage,
                        Utils.dpToPx(App.instance, 24),
                        Utils.dpToPx(App.instance, 24),
                        false
                )

        holder.iconImageView.setImageBitmap(scaledImage)
        holder.detailTextView.text = item.second

        // handle whole row clicking
        holder.cardView.setOnClickListener {
            mSelectedPosition = position

            // The pair is read again from mDataset at the bound position, and the listener gets
            // the row's root view rather than the card.
            val content = mDataset[position]
            mListener?.onItemClick(content.first, content.second, holder.itemView)
        }

    }

    /**
     * Matches the title exactly and case-sensitively, so "SEL" gives the Sengkang icon; any title
     * not listed falls back to the same train icon as "Free MRT Shuttle".
     */
    @DrawableRes
    private fun getImageId(title : String) : Int {
        return when (title) {
            "NSL" -> R.drawable.ic_mrt_ns
            "EWL" -> R.drawable.ic_mrt_ew
            "NEL" -> R.drawable.ic_mrt_ne
            "CCL" -> R.drawable.ic_mrt_cc
            "DTL" -> R.drawable.ic_mrt_dt
            "TEL" -> R.drawable.ic_mrt_te
            "BPL" -> R.drawable.ic_lrt_bp
            "PWL", "PEL" -> R.drawable.ic_lrt_punggol
            "SKL", "SEL", "SWL", "SL" -> R.drawable.ic_lrt_sengkang
            "Hrs" -> R.drawable.ic_hrs
            "Direction" -> R.drawable.ic_direction
            "Affected Stations" -> R.drawable.ic_station
            "Free Public Bus" -> R.drawable.ic_bus
            "MRT Shuttle Direction" -> R.drawable.ic_shuttle_direction
            "Free MRT Shuttle" -> R.drawable.ic_train
            else -> R.drawable.ic_train
        }
    }

    /**
     * Replaces the list and redraws every row, because no finer change is reported.
     */
    fun setDataset(dataset: MutableList<Pair<String, String>>) {
        mDataset = dataset
        notifyDataSetChanged()
    }

    fun setListener(listener: StatusDetailFragment.Callbacks) {
        mListener = listener
    }

}
