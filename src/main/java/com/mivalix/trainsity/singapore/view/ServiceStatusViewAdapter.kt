/*
 * Binds a list of LineStatus records to RecyclerView rows, each showing a line icon, a state
 * title, a description and a state icon. The fragment builds it with a starting list and passes in
 * the activity's Callbacks through setListener; later data arrives through setDataset, which
 * redraws every row. Tapping a row records its position and sends the line code to the listener,
 * while tapping the status icon only records the position. Both icons are decoded from resources
 * and scaled to 24 dp each time a row is bound.
 */
package com.mivalix.trainsity.singapore.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.common.App
import com.mivalix.trainsity.singapore.model.LINE_STATE
import com.mivalix.trainsity.singapore.model.LineStatus
import com.mivalix.trainsity.singapore.utils.Utils

/**
 * Adapter for RecyclerView populated with train line status
 *
 * A recycleradapter from the `Trainsity` app
 */

class ServiceStatusViewAdapter(dataset: List<LineStatus>) : RecyclerView.Adapter<ServiceStatusViewAdapter.ViewHolder>() {

    // Data structure used for population
    private var mDataset: List<LineStatus>

    // Last position selected
    private var mSelectedPosition: Int = 0

    // Implementation of Callback interface
    private var mListener: ServiceStatusFragment.Callbacks? = null

    init {
        mDataset = dataset
        // -1 means no row is selected; setDataset sets the same value again whenever the list is
        // replaced.
        mSelectedPosition = -1
    }

    // Custom ViewHolder class for populating the RecyclerView
    class ViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        /**
         * Set on every bind, so a recycled holder always refers to the record it currently shows.
         */
        var item: LineStatus? = null

        // References programmed layout
        val cardView: View = itemView.findViewById(R.id.cardView)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val descTextView: TextView = itemView.findViewById(R.id.descriptionTextView)
        val thumbImageView: ImageView = itemView.findViewById(R.id.thumbImageView)
        val statusImageView: ImageView = itemView.findViewById(R.id.statusImageButton)
    }

    // Creates the View Holder for RecyclerView
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.service_status_row, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }

    // Populate data
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position stays within 0 until mDataset.size, because getItemCount reports that size to
        // the RecyclerView.
        val status = mDataset[position]
        // Context for string resources
        val ctxt = holder.itemView.context

        val typedValue = TypedValue()
        holder.cardView.context.theme
                .resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)

        holder.item = status

        // Sets line icon
        val thumbResId = getDrawableIcon(status.code)

        // Decoded from the application's resources rather than the row's context, then scaled to a
        // square of 24 dp on each side.
        val thumbIcon = BitmapFactory.decodeResource(App.getInstance().resources, thumbResId)
        val scaled = Bitmap.createScaledBitmap(thumbIcon, Utils.dpToPx(App.getInstance(), 24),
                Utils.dpToPx(App.getInstance(), 24), false)
        holder.thumbImageView.setImageBitmap(scaled)

        // Set title text view
        holder.titleTextView.text = when (status.state) {
            // LINE_STATE.Unknown and any other state fall through to the else branch, which shows
            // the unknown-status text.
            LINE_STATE.Normal -> ctxt?.getString(R.string.normal_train_service)
            LINE_STATE.Fault -> ctxt?.getString(R.string.disrupted_train_service)
            else -> ctxt?.getString(R.string.unknown_train_service_status)
        }

        // Sets description
        holder.descTextView.text = if (status.description.length > 0)
            // A description without hours is shown alone; with hrs "0730hrs" and description
            // "Delays" the text becomes "0730hrs: Delays". An empty description shows the
            // not-available text even when hrs is set.
            if (status.hrs.isEmpty())
                status.description
            else
                status.hrs + ": " + status.description
        else
            ctxt?.getString(R.string.information_is_not_available)

        // Defines the on click listener
        holder.cardView.setOnClickListener {
            // The position and status captured here come from the bind that set this listener;
            // setDataset rebinds the rows, which replaces both.
            mSelectedPosition = position

            // Does nothing until setListener has been called, since mListener starts as null.
            mListener?.onItemClick(status.code, holder.itemView)
        }

        // Get icon from resource
        val drawable = when (status.state) {
            LINE_STATE.Normal -> R.drawable.ic_normal_train_service
            LINE_STATE.Fault -> R.drawable.ic_disrupted_train_service
            else -> R.drawable.ic_unknown_train_service
        }

        // Set image button
        val statusIcon = BitmapFactory.decodeResource(App.getInstance().resources, drawable)
        val rescaled = Bitmap.createScaledBitmap(statusIcon, Utils.dpToPx(App.getInstance(), 24), Utils.dpToPx(App.getInstance(), 24), false)
        holder.statusImageView.setImageBitmap(rescaled)

        // Set on click image button
        holder.statusImageView.setOnClickListener {
            // TODO: create listener in activities
            mSelectedPosition = position
        }
    }

    // Assigns data to populate RecyclerView
    fun setDataset(dataset: List<LineStatus>) {
        mDataset = dataset
        mSelectedPosition = -1
        // Rebinds every visible row without item-level change notifications, so the click
        // listeners pick up the new records.
        notifyDataSetChanged()
    }

    // Assigns listener of [ServiceStatusFragment] Callbacks
    fun setListener(listener: ServiceStatusFragment.Callbacks) {
        mListener = listener
    }

    // Maps lineCode to icons drawable
    private fun getDrawableIcon(lineCode: String): Int {
        // CCL, CGL and CEL share one icon, and the four codes on the next branches share another.
        // Any code that matches no branch, an empty one included, gets the last icon.
        return when (lineCode) {
            "NSL" -> R.drawable.ic_mrt_ns
            "NEL" -> R.drawable.ic_mrt_ne
            "EWL" -> R.drawable.ic_mrt_ew
            "CCL", "CGL" -> R.drawable.ic_mrt_cc
            "TEL" -> R.drawable.ic_mrt_te
            "DTL" -> R.drawable.ic_mrt_dt
            "CEL" -> R.drawable.ic_mrt_cc
            "BPL" -> R.drawable.ic_lrt_bp
            "SKL", "SWL", "SEL", "SL" -> R.drawable.ic_lrt_sengkang
            else -> R.drawable.ic_lrt_punggol
        }
    }
}
