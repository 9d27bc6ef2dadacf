/*
 * Shows FAQ entries as collapsible question rows, plus loading rows, with each entry's open or
 * closed state kept on its FaqData model rather than in the adapter. Tapping a row flips that flag
 * and asks for the row to be rebound, and bind then shows or hides the answer and swaps the arrow
 * icon to match.
 */
package com.pritator.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import com.pritator.model.faq.FaqData
import com.pritator.util.Constants
import com.pritator.util.Util

class FaqAdapter(val context: Context, val faqList: List<FaqData>) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

    val viewHolder: RecyclerView.ViewHolder = if (viewType == Constants.VIEW_TYPE_ITEM) {
      val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.row_faq, parent, false)
      MyViewHolder(view)
    } else {
      val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.row_progress, parent, false)
      LoadingViewHolder(view)
    }

    return viewHolder
  }

  override fun getItemCount(): Int {
    return faqList.size
  }

  /**
   * The model decides the row type, so onCreateViewHolder and onBindViewHolder both follow the
   * same viewType.
   */
  override fun getItemViewType(position: Int): Int {
    return faqList[position].viewType
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val faqModel = faqList[position]
    holder.itemView.tag = position

    when (faqModel.viewType) {
      Constants.VIEW_TYPE_ITEM -> {
        bind(holder as MyViewHolder, position)
      }
      Constants.VIEW_TYPE_LOADING -> {

      }
      else -> {
        throw IllegalArgumentException("Unrecognized item role: " + faqModel.viewType)
      }
    }
    // Set on every row; the position is the one from this bind, and notifyItemChanged triggers a
    // fresh bind that redraws the row from the flipped flag.
    holder.itemView.setOnClickListener {
      faqModel.isExpanded = !faqModel.isExpanded
      notifyItemChanged(position)
    }
  }

  private fun bind(holder: MyViewHolder, position: Int) {
    val data = faqList[position]
    setTextualData(holder.tvQuestion, data.title)
    holder.tvAnswer.text = Util.getFormattedHtmlText(data.description)
    // Because the flag lives on the model, a recycled holder still shows each entry's own expanded
    // state.
    if (data.isExpanded) {
      holder.ivArrow.setImageResource(R.drawable.ic_arrow_up)
      holder.llAnswer.visibility = View.VISIBLE
    } else {
      holder.ivArrow.setImageResource(R.drawable.ic_arrow_down)
      holder.llAnswer.visibility = View.GONE
    }
  }

  private fun setTextualData(textView: TextView, data: String?) {
    // A null or empty title falls back to the empty_text string resource.
    textView.text = if (TextUtils.isEmpty(data)) context.getString(R.string.empty_text) else data
  }

  class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvQuestion: TextView = itemView.findViewById(R.id.tvQuestion)
    val tvAnswer: TextView = itemView.findViewById(R.id.tvAnswer)
    val llAnswer: LinearLayout = itemView.findViewById(R.id.ll_sub_item)
    val ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)
  }

  inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
