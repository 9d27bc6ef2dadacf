/*
 * Shows search results where each SearchUserData carries its own viewType, which chooses between a
 * CelebrityRow item row and a progress row used as a loading entry. getItemViewType and
 * onBindViewHolder both read that same field, so the holder cast in binding matches the layout
 * that was created. Filling the row and handling its taps is delegated to CelebrityRow, which is
 * handed this adapter's OnItemClick.
 */
package com.pritator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import com.pritator.customview.CelebrityRow
import com.pritator.model.search.SearchUserData
import com.pritator.util.Constants

class SerachUserAdapter(private val context: Context, private val searchUserModels: MutableList<SearchUserData>, private val onItemClick: OnItemClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClick {
        fun onItemClick(position: Int, view: View)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than VIEW_TYPE_ITEM gets the progress layout.
        if (viewType == Constants.VIEW_TYPE_ITEM) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_suggested_celebs, parent, false)
            return MyViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_progress, parent, false)
            return LoadingViewHolder(itemView)
        }
    }


    override fun getItemCount(): Int {
        return searchUserModels.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val celebrityRow: CelebrityRow = itemView.findViewById(R.id.row_celebrity)
    }

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        /**
         * An item type that is neither known value throws IllegalArgumentException during binding.
         */
        when (searchUserModels[position].viewType) {
            Constants.VIEW_TYPE_ITEM -> setData(holder as MyViewHolder, position)
            // The progress row has no data to bind.
            Constants.VIEW_TYPE_LOADING -> {
            }
            else -> throw IllegalArgumentException("Unrecognized item role: " + searchUserModels[position].viewType)
        }
    }

    private fun setData(holder: MyViewHolder, position: Int) {
        holder.celebrityRow.setSearchCelebrityModel(searchUserModels[position], position, false)
        // The listener is reassigned on every bind, so a recycled row always reports through this
        // adapter's callback.
        holder.celebrityRow.onSerachItemClick = onItemClick
    }

    override fun getItemViewType(position: Int): Int {
        if (searchUserModels != null) {
            val item = searchUserModels[position]
            // The row type comes from the item itself, so adding or removing a loading entry in
            // the list is what shows or hides the progress row.
            return item.viewType
        }
        return Constants.VIEW_TYPE_ITEM
    }

}
