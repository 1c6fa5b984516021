/*
 * Adapts a list of route stations into list rows, each showing a drawn line-and-station icon, a
 * "name (code)" title and a duration in minutes. setDataset copies the stations into an internal
 * list and refreshes the view. onCreateViewHolder inflates a row, stores the parent's context and
 * wires clicks to the listener. onBindViewHolder then fills the row from the station at that
 * position. The stored context is shared by binding and icon drawing, so both rely on a holder
 * being created before any bind.
 */
package com.mivalix.trainsity.singapore.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.map.RouteStation
import com.mivalix.trainsity.singapore.utils.Utils
import java.util.Locale

/**
 * RecyclerView's Adapter, which takes an array of RouteStations and inflates the views for
 * the RecyclerView.
 */
class RouteRecyclerViewAdapter : RecyclerView.Adapter<RouteRecyclerViewAdapter.ViewHolder>() {
    /**
     * Stays null until setDataset runs, and getItemCount and onBindViewHolder dereference it with
     * !!, so a dataset must be set before the RecyclerView queries the adapter.
     */
    private var mDataset: ArrayList<RouteStation>? = null
    private var mListener: DirectionListFragment.Callbacks? = null
    private lateinit var mContext: Context


    /**
     * After the first call the same list is cleared and refilled, so later edits to the caller's
     * list never reach the adapter.
     */
    fun setDataset(dataset: List<RouteStation>) {
        if (mDataset != null) {
            mDataset!!.clear()
            mDataset!!.addAll(dataset)
        } else {
            mDataset = ArrayList(dataset)
        }
        notifyDataSetChanged()
    }

    /**
     * Returns a fresh copy, or an empty list before any dataset is set, so callers cannot change
     * the adapter's contents through it.
     */
    val dataset: List<RouteStation>
        get() = if (mDataset != null) mDataset!!.toList() else ArrayList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.route_list_item, parent, false)
        val holder = ViewHolder(view)
        // holder.item is read at click time, so a recycled row reports whichever station is bound
        // to it when tapped.
        view.setOnClickListener { v -> mListener?.onRecyclerItemClick(holder.item!!, v) }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val routeStation = mDataset!![position]
        val bitmapDrawable = drawIcon(routeStation)
        holder.item = routeStation
        holder.imageView.background = bitmapDrawable
        holder.titleView.text = routeStation.name + " (" + routeStation.code + ")"
        val unit = mContext.resources.getString(R.string.mins)
                .lowercase(Locale.US)
        // %.0f rounds half up, so a relativeDuration of 150 becomes 2.5 and then "3" followed by
        // the lowercased unit string.
        val duration = String.format(Locale.US, "%.0f %s", routeStation.relativeDuration / 60, unit)
        holder.durationView.text = duration
    }

    override fun getItemCount(): Int {
        return mDataset!!.size
    }

    fun setListener(listener: DirectionListFragment.Callbacks) {
        mListener = listener
    }

    /**
     * Builds a 32dp square icon: the upper half of a centred vertical stroke uses the incoming
     * line's colour and the lower half uses the outgoing line's colour. A 10dp filled circle is
     * drawn last, so it covers the point where the two strokes meet.
     */
    private fun drawIcon(routeStation: RouteStation): BitmapDrawable {
        val width = Utils.dpToPx(mContext, 32)
        val height = Utils.dpToPx(mContext, 32)
        val radius = Utils.dpToPx(mContext, 10)
        val strokeWidth = Utils.dpToPx(mContext, 5)

        // Display the specified line and station.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Draw the incoming line.
        val fromLinePaint = Paint()
        fromLinePaint.color = Utils.getTrainLineColor(mContext, routeStation.fromLine)
        fromLinePaint.style = Paint.Style.STROKE
        fromLinePaint.strokeWidth = strokeWidth.toFloat()
        canvas.drawLine((width / 2).toFloat(), 0f, (width / 2).toFloat(), (height / 2).toFloat(),
                fromLinePaint)

        // Draw the outgoing line.
        val toLinePaint = Paint()
        toLinePaint.color = Utils.getTrainLineColor(mContext, routeStation.toLine)
        toLinePaint.style = Paint.Style.STROKE
        toLinePaint.strokeWidth = strokeWidth.toFloat()
        canvas.drawLine((width / 2).toFloat(), (height / 2).toFloat(), (width / 2).toFloat(), height.toFloat(),
                toLinePaint)

        // Draw the station that this instruction applies to.
        val stationPaint = Paint()
        stationPaint.isAntiAlias = true
        // The !! means a station with a null code throws here during binding.
        stationPaint.color = Utils.getStationColor(mContext, routeStation.code!!)
        stationPaint.style = Paint.Style.FILL
        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), radius.toFloat(), stationPaint)
        return BitmapDrawable(mContext.resources, bitmap)
    }

    class ViewHolder(
        view: View,
    ) :
            RecyclerView.ViewHolder(view) {

        var item: RouteStation? = null
        val view: View = view
        val imageView: ImageView
        val titleView: TextView
        val durationView: TextView

        init {
            view.isClickable = true
            this.imageView = view.findViewById(R.id.routeItemImageView)
            this.titleView = view.findViewById(R.id.routeItemTitleTextView)
            this.durationView = view.findViewById(R.id.relativeDurationTextView)
        }

    }
}
