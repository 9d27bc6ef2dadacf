/*
 * Shows interest categories as image tiles with at most one tile marked selected, tracked by row
 * position in a sparse boolean array. Position 0 starts selected and is selected again whenever
 * addAll replaces the list. A tap moves the selection, redraws every row and then forwards the
 * click to the listener given in the constructor. getSelectedCategory and getSelectedCategoryName
 * read the marked rows back as comma-joined ids or titles.
 */
package com.pritator.adapter

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import com.pritator.model.interest_list.InterestData
import com.bumptech.glide.RequestManager
import com.chinodev.androidneomorphframelayout.NeomorphFrameLayout
import kotlinx.android.extensions.LayoutContainer

class CategoryFilterAdapter(private val list: ArrayList<InterestData> = ArrayList(), private val requestManager: RequestManager,
  val onClickListener: View.OnClickListener) :
  RecyclerView.Adapter<CategoryFilterAdapter.ViewHolder>() {

  /**
   * Keys are row positions; only a position stored as true counts as selected.
   */
  private val categorySelection = SparseBooleanArray()

  init {
    categorySelection.put(0, true)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val v = LayoutInflater.from(parent.context)
      .inflate(R.layout.row_category_filter, parent, false)
    return ViewHolder(v)
  }

  override fun getItemCount(): Int {
    return list.size
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val data = list[position]
    holder.onBind(data)
  }

  fun addAll(interestList: List<InterestData>?) {
    list.clear()
    // Clearing before re-marking position 0 keeps an old selection from landing on a different
    // item in the new list.
    categorySelection.clear()
    categorySelection.put(0, true)
    interestList?.let {
      list.addAll(interestList)
    }
    notifyDataSetChanged()
  }

  inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(
    containerView),
    LayoutContainer {

    init {
      itemView.setOnClickListener {view ->
        categorySelection.clear()
        categorySelection.put(adapterPosition, true)
        notifyDataSetChanged()
        onClickListener.onClick(view)
      }
    }

    fun onBind(interest: InterestData) {
      requestManager.load(interest.image)
        .into(containerView.findViewById<ImageView>(R.id.categoryImageView))
      // The outer shadow marks the selected tile; every other tile is drawn flat.
      if (categorySelection.get(adapterPosition, false)) {
        containerView.findViewById<NeomorphFrameLayout>(R.id.categoryFilterLayout).setShadowOuter()
      } else {
        containerView.findViewById<NeomorphFrameLayout>(R.id.categoryFilterLayout).setShadowNone()
      }
    }
  }

  fun getSelectedCategory(): String {
    val selected = ArrayList<InterestData>()
    list.forEachIndexed { index, interestData ->
      if (categorySelection.get(index, false)) {
        selected.add(interestData)
      }
    }
    // joinToString uses ", " by default, so selected ids a and b give "a, b"; with nothing
    // selected the result is an empty string.
    return selected.map { it.id }.joinToString()
  }

  fun getSelectedCategoryName(): String {
    val selected = ArrayList<InterestData>()
    list.forEachIndexed { index, interestData ->
      if (categorySelection.get(index, false)) {
        selected.add(interestData)
      }
    }
    return selected.map { it.title }.joinToString()
  }
}
