/*
 * Shows interests as toggleable chips in a RecyclerView, one row per InterestData. Binding sets
 * the title and picks the text colour and background from the item's isSelected flag. Tapping a
 * chip flips that flag on the model, rebinds the row to restyle it, and then reports the position
 * to OnItemClick. Selection state lives in the shared InterestData objects, so whoever holds
 * interestList sees the changes. The adapter also implements View.OnClickListener with a check
 * that measures each click against the time of the last accepted one.
 */
package com.pritator.adapter

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import com.pritator.model.interest_list.InterestData
import com.pritator.util.Constants

class MyInterestsAdapter(
    private val context: Context,
    private val interestList: ArrayList<InterestData>,
    private val onItemClick: OnItemClick
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Elapsed realtime in milliseconds of the last accepted click; 0 lets the first click pass
     * once the device has been up longer than the interval.
     */
    private var lastClickedTime: Long = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_my_interest, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        setData(holder as MyViewHolder?, position)
    }

    private fun setData(holder: MyViewHolder?, position: Int) {
        val model = interestList[position]
        holder!!.tvInterest.tag = position
        holder.tvInterest.text=model.title
        // The listener captures this bind's position and model, and notifyItemChanged rebinds the
        // row with a fresh listener and style. For example, tapping an unselected chip at position
        // 2 sets isSelected to true, redraws row 2 in black on the sign-in background, then calls
        // onItemClick(2).
        holder.tvInterest.setOnClickListener {
            model.isSelected = !model.isSelected
            notifyItemChanged(position)
            onItemClick.onItemClick(position)
        }

       if (model.isSelected){
           holder.tvInterest.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
           holder.tvInterest.setBackgroundResource(R.drawable.bg_button_signin)
       }else{
           holder.tvInterest.setTextColor(ContextCompat.getColor(context, R.color.black_p50))
           holder.tvInterest.setBackgroundResource(R.drawable.bg_my_interst_default)
       }
    }


    interface OnItemClick {
        fun onItemClick(position: Int)
    }

    override fun getItemCount(): Int {
        return interestList.size
    }


    /**
     * Views are looked up once per holder, so each bind reuses them instead of searching the row
     * again.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvInterest: TextView = view.findViewById(R.id.row_tvInterest)
        val llMain: LinearLayout = view.findViewById(R.id.llMain)

        init {
            tvInterest.setOnClickListener(this@MyInterestsAdapter)
        }

    }

    // Ignores clicks that come within a second of the previous one.
    override fun onClick(view: View) {
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so setting the device
        // clock cannot open or close the interval.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        // The time is stored only when a click passes, so a burst of taps is measured from the
        // last accepted click rather than the last attempted one.
        lastClickedTime = SystemClock.elapsedRealtime()
    }

}
