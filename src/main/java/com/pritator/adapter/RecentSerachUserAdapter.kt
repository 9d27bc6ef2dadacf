/*
 * Lists recently searched users, with a progress row for any entry whose viewType marks it as
 * loading. getItemViewType reads each entry's viewType, onCreateViewHolder inflates
 * row_suggested_celebs or row_progress to match, and onBindViewHolder sends item rows to setData,
 * which hands the user model, its position and the click listener to the row's CelebrityRow.
 */
package com.pritator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import com.pritator.customview.CelebrityRow
import com.pritator.model.search.RecentSearchData
import com.pritator.util.Constants

/**
 * Adapter for recently searched users list.
 * */
class RecentSerachUserAdapter(private val context: Context,
                              private val searchUserModels: List<RecentSearchData>,
                              private val onRecentSearchItemClick: OnRecentSearchItemClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Any view type other than VIEW_TYPE_ITEM gets the progress layout, so an unknown type is only
     * rejected later, in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == Constants.VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_suggested_celebs, parent, false)
            MyViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_progress, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return searchUserModels.size
    }

    /**
     * Binding switches on the entry's viewType, not on the holder's class; the cast below holds
     * because getItemViewType returned that same value when the holder was created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = searchUserModels[position].viewType
        if (viewType == Constants.VIEW_TYPE_ITEM) {
            setData(holder as MyViewHolder, position)
        } else if (viewType == Constants.VIEW_TYPE_LOADING) {
            // Loading rows need no binding
        } else throw IllegalArgumentException("Unrecognized item role: " + searchUserModels[position].viewType)
    }

    /**
     * View Holder Class
     *
     * */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * If the layout has no row_celebrity view this is null, and setData then skips binding
         * without any error.
         */
        val celebrityRow = view.findViewById<CelebrityRow>(R.id.row_celebrity)
    }


    /**
     * Interface to provide click listener to parent view
     * Custom click listener interface
     * */
    interface OnRecentSearchItemClick {
        fun onRecentSearchItemClick(position: Int, view: View)
    }

    /**
     * Helper method to set recently searched user data.
     * */
    private fun setData(holder: MyViewHolder, position: Int) {
        val model = searchUserModels[position].user
        holder.celebrityRow?.let {
            // The position and listener are set on every bind, because a recycled row may last
            // have shown a different entry.
            it.setSearchCelebrityModel(model, position, true)
            it.onRecentSerachItemClick = onRecentSearchItemClick
        }
    }

    /**
     * ViewHolder to show loading more progress at bottom.
     *
     * */
    inner class LoadingViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * A null viewType falls back to VIEW_TYPE_ITEM through the elvis operator; the let block
     * returns the value unchanged.
     */
    override fun getItemViewType(position: Int): Int {
        return searchUserModels?.get(position)?.viewType.let {
            it
        } ?: return Constants.VIEW_TYPE_ITEM
    }


}
