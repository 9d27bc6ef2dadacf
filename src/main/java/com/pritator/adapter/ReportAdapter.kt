/*
 * Shows a list of plain strings, one per row_report_feed row, with the whole row as the tap
 * target. The row's position is stored in its tag at bind time, and the adapter's onClick drops
 * taps that come too soon after the last accepted one before passing that position to OnItemClick.
 */
package com.pritator.adapter

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import com.pritator.util.Constants

class ReportAdapter(private val context: Context, private val reportModels: MutableList<String>, private val onItemClick: OnItemClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Shared by all rows, so the debounce applies across the whole list, not per row.
     */
    private var lastClickedTime: Long = 0

    interface OnItemClick {
        fun onItemClick(position: Int, view: View)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {         // inflating recycler item view
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_report_feed, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        setData(holder as MyViewHolder, position)
    }

    override fun getItemCount(): Int {
        return reportModels.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {           // Extending view holder class to recycler item view

        val tvReport: TextView = itemView.findViewById(R.id.tvReport)
        val llReportFeed: LinearLayout = itemView.findViewById(R.id.llReportFeed)


        init {
            llReportFeed.setOnClickListener(this@ReportAdapter)
        }
    }

    private fun setData(holder: MyViewHolder, position: Int) {
        val reportModel = reportModels[position]
        // Refreshed on each bind because recycled holders change position.
        holder.llReportFeed.tag = position
        setTextualData(holder.tvReport, reportModel)
    }

    private fun setTextualData(textView: TextView, data: String) {
        // The string is non-null here, so only the empty case maps to an empty text.
        textView.text = TextUtils.isEmpty(data).let { if (it) "" else data }            // checking if text is not empty then set textual data
    }


    override fun onClick(view: View) {
        // Taps inside MAX_CLICK_INTERVAL of the last accepted tap return early without resetting
        // the timer.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        val id = view.id
        if (view.tag != null) {
            val position = view.tag as Int
            when (id) {
                R.id.llReportFeed -> onItemClick.onItemClick(position, view)
            }
        }

    }
}
