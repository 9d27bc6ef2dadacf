/*
 * Lists celebrities either as horizontal cards or as vertical CelebrityRow views, chosen once by
 * the isHorizonatal flag, with a loading row wherever a model's viewType says so. In horizontal
 * mode the adapter itself is the click listener for each card's follow and remove buttons. Binding
 * writes the row position into each button's tag, and onClick reads it back and hands position and
 * view to the OnItemClick callback. Vertical rows receive the same callback directly through
 * CelebrityRow.
 */
package com.pritator.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pritator.R
import com.pritator.customview.CelebrityRow
import de.hdodenhof.circleimageview.CircleImageView
import com.pritator.model.celebs.CelebList
import com.pritator.util.Constants
import com.pritator.util.imageloader.ImageLoader

class CelebsAdapter(private val context: Context,
  private val celesbModels: List<CelebList>, private val isHorizonatal: Boolean, private val onItemClick: OnItemClick) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

  private var lastClickedTime: Long = 0
  /**
   * Item rows pick their layout from isHorizonatal; any other view type, such as loading, gets the
   * progress layout.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val viewHolder: RecyclerView.ViewHolder
    if (viewType == Constants.VIEW_TYPE_ITEM) {
      if (isHorizonatal) {
        val view =
          LayoutInflater.from(parent.context).inflate(R.layout.row_horizontal_celebslist, parent, false)
        viewHolder = MyHorizonatlViewHolder(view)
      } else {
        val view =
          LayoutInflater.from(parent.context).inflate(R.layout.row_suggested_celebs, parent, false)
        viewHolder = MyViewHolder(view)
      }
    } else {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.row_progress, parent, false)
      viewHolder = LoadingViewHolder(view)
    }
    return viewHolder
  }

  /**
   * Switches on the model's viewType, the same value getItemViewType returned, so each cast
   * matches the holder onCreateViewHolder built; an unknown type throws.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val celebList = celesbModels[position]
    when (celebList.viewType) {
      Constants.VIEW_TYPE_ITEM -> if (isHorizonatal) {
        setHorizonatlData(holder as MyHorizonatlViewHolder, position)
      } else {
        setData(holder as MyViewHolder, position)
      }
      // Loading rows show only the progress layout and need no data.
      Constants.VIEW_TYPE_LOADING -> {

      }
      else -> throw IllegalArgumentException("Unrecognized item role: " + celebList.viewType)
    }
  }

  inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

  inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val celebrityRow: CelebrityRow = view.findViewById(R.id.row_celebrity)
  }

  inner class MyHorizonatlViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val ivProfilePic: CircleImageView = view.findViewById(R.id.row_ivProfilePic)
    val tvNameCelebs: TextView = view.findViewById(R.id.row_tvNameCelebs)
    val tvProfessionCelebs: TextView = view.findViewById(R.id.row_tvProfessionCelebs)
    val btnFollow: Button = view.findViewById(R.id.row_btnFollow)
    val ibRemoveCeleb: ImageButton = view.findViewById(R.id.row_ibRemoveCeleb)

    init {
      // One listener per holder, set at creation; which row was tapped comes from the button tag
      // written at bind time.
      btnFollow.setOnClickListener(this@CelebsAdapter)
      ibRemoveCeleb.setOnClickListener(this@CelebsAdapter)
    }
  }

  private fun setData(holder: MyViewHolder, position: Int) {
    val celebList = celesbModels[position]
    holder.celebrityRow.setCelebrityModel(celebList, position)
    holder.celebrityRow.onItemClick = onItemClick
  }

  private fun setHorizonatlData(holder: MyHorizonatlViewHolder, position: Int) {

    val celebList = celesbModels[position]
    // Tags are rewritten on every bind because a recycled holder can move to another position.
    holder.btnFollow.tag = position
    holder.ibRemoveCeleb.tag = position

    setTextualData(holder.tvNameCelebs, celebList.name)
    manageFollowButtonStatus(holder.btnFollow, celebList.is_follow, isHorizonatal)
    // One interest shows its title alone; several are joined with commas and no spaces, so Actor
    // and Singer give "Actor,Singer"; no interests give an empty label.
    if (celebList.interests.size > 0) {
      if (celebList.interests.size == 1) {
        setTextualData(holder.tvProfessionCelebs, celebList.interests[0].title)
      } else {
        val size = celebList.interests.size
        var properties = ""
        for (i in 0 until size) {
          properties += celebList.interests[i].title + ","
        }
        // drop the trailing comma
        setTextualData(holder.tvProfessionCelebs, properties.substring(0, properties.length - 1))
      }
    } else {
      setTextualData(holder.tvProfessionCelebs, "")
    }
    ImageLoader.loadImage(context, holder.ivProfilePic, celebList.avatar, R.drawable.ic_placeholder_profile)
  }


  /**
   * Null or empty text is shown as an empty string.
   */
  private fun setTextualData(textView: TextView, data: String?) {
    textView.text = if (TextUtils.isEmpty(data)) "" else data
  }

  /**
   * Followed celebrities get the following label, sign-in background and white text; otherwise the
   * follow label and dark text, with a background chosen by the isHorizonatal argument.
   */
  private fun manageFollowButtonStatus(btnFollow: Button, follow: Boolean, isHorizonatal: Boolean) {
    if (follow) {
      btnFollow.text = context.getString(R.string.following)
      btnFollow.setBackgroundResource(R.drawable.bg_button_signin)
      btnFollow.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
    } else {
      btnFollow.text = context.getString(R.string.follow)
      if (isHorizonatal) {
        btnFollow.setBackgroundResource(R.drawable.bg_follow_selector)
      } else {
        btnFollow.setBackgroundResource(R.drawable.bg_follow_unselected)
      }
      btnFollow.setTextColor(ContextCompat.getColor(context, R.color.colorFontDark))
    }
  }

  override fun getItemViewType(position: Int): Int {
    // celesbModels is non-null, so the let always runs and returns the model's own viewType.
    return celesbModels?.let { it[position].viewType } ?: Constants.VIEW_TYPE_ITEM
  }

  override fun getItemCount(): Int {
    return celesbModels.size
  }

  /**
   * Views with no tag are ignored; a tagged view reaches the callback only if it is the follow or
   * remove button.
   */
  override fun onClick(view: View) {
    val id = view.id
    if (view.tag != null) {
      val position = view.tag as Int
      if (id == R.id.row_btnFollow || id == R.id.row_ibRemoveCeleb) {
        onItemClick.onItemClick(position, view)
      }
    }
  }

  /**
   * Receives the row position and the tapped view, so the caller can tell follow from remove by
   * the view's id.
   */
  interface OnItemClick {
    fun onItemClick(position: Int, view: View)
  }
}
