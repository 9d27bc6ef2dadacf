/*
 * Shows downloaded videos in a RecyclerView with one row per DownloadVideo from the list given at
 * construction: a title, a thumbnail loaded by Glide, and a formatted size when the download
 * tracker reports one above zero. Each item's isShowDelete flag decides whether the row shows a
 * delete icon or a next arrow, and showDeleteIcon flips that flag on every item and then rebinds
 * all rows. Row taps and delete-icon taps go to the OnRowClickListener with the item and its
 * position at tap time. The adapter does not change the list itself on delete.
 */
package com.pritator.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.pritator.AkaApp
import com.pritator.R
import com.pritator.bubblepicker.convertVideoSize
import com.pritator.downloadservice.DownloadTracker
import com.pritator.downloadservice.DownloadVideo
import com.bumptech.glide.Glide

/**
 * The list is held by reference and read on every bind and click, so any change to it has to be
 * notified to the adapter before the next layout or tap.
 */
class MyDownloadAdapter(val downloadVideoList: ArrayList<DownloadVideo>, val onRowClickListener : OnRowClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks for the two tap targets in a row; each receives the tapped item and its adapter
     * position at the moment of the tap.
     */
    interface OnRowClickListener {
        fun selectPos(downloadVideo: DownloadVideo, adapterPosition: Int)
        fun deletePos(downloadVideo: DownloadVideo, position: Int)
    }

    /**
     * Read once from the application singleton when the adapter is built; if it is null, no row
     * ever gets a size text.
     */
    private var downloadTracker: DownloadTracker? = AkaApp.getInstance().downloadTracker

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_video_download, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return downloadVideoList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                // adapterPosition is read at click time, so the index and item match the row's
                // current place rather than the one it was bound at. A row being removed or laid
                // out again has no position, and the tap is dropped.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onRowClickListener.selectPos(downloadVideoList[adapterPosition], adapterPosition)
            }

            // The delete icon has its own click listener, so a tap on it consumes the click and is
            // reported only through deletePos, not also as a row selection.
            view.findViewById<AppCompatImageView>(R.id.imageViewDelete).setOnClickListener {
               if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
               onRowClickListener.deletePos(downloadVideoList[adapterPosition], adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val tvDownloadVideoTitle = holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoTitle)
        tvDownloadVideoTitle.text = downloadVideoList[position].description
        Glide.with(tvDownloadVideoTitle.context).load(downloadVideoList[position].videoThumb)
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewVideoThumb))

        downloadTracker?.let {
            // The size is looked up by the parsed video URL and fetched again on the next line for
            // formatting; a size of zero or less leaves tvVideoLength as it is, so a size of 0
            // writes no text.
            if (it.getDownloadVideoSize(Uri.parse(downloadVideoList[position].videoUrl)) > 0) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoLength).text = convertVideoSize(it.getDownloadVideoSize(Uri.parse(downloadVideoList[position].videoUrl)))

            }
        }

        // isShowDelete is force-unwrapped, so every item needs it set before binding; true shows
        // the delete icon and hides the next arrow, and false does the reverse.
        holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewDelete).visibility = if (downloadVideoList[position].isShowDelete!!) VISIBLE else GONE
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivNext).visibility = if (downloadVideoList[position].isShowDelete!!) GONE else VISIBLE

        // Only one branch applies: an empty title hides the title; otherwise an empty size text
        // hides the size; only when both have text are both made visible. For example, a title
        // with no size text hides tvVideoLength and leaves the title's visibility unchanged.
        if (holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoTitle).text.isEmpty()) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoTitle).visibility = GONE
        } else if (holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoLength).text.isEmpty()) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoLength).visibility = GONE
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoTitle).visibility = VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoLength).visibility = VISIBLE
        }
    }


    // Toggles the delete icon on every row; isShow is not consulted.
    fun showDeleteIcon(isShow : Boolean) {
        // Each item is flipped on its own, so items whose flags differed before still differ
        // afterwards; notifyDataSetChanged then rebinds every row to show the new icons.
        for (downloadVideo in downloadVideoList) {
            downloadVideo.isShowDelete = !downloadVideo.isShowDelete!!
        }
        notifyDataSetChanged()
    }


}
