/*
 * Holds the views of one post row, looked up once when the holder is created so binding code can
 * reach them without searching the layout again. Each lookup ends in !!, so a layout missing any
 * of these ids throws a NullPointerException as soon as the holder is built, not later when a row
 * is bound.
 */
package com.pritator.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pritator.R
import de.hdodenhof.circleimageview.CircleImageView
import com.like.LikeButton

/** ViewHolder to show post data. */
class PostImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val ivProfilPic = view.findViewById<CircleImageView>(R.id.ivProfilPic)!!
    val tvNameCelebs = view.findViewById<TextView>(R.id.tvNameCelebs)!!
    val tvCreatedAt = view.findViewById<TextView>(R.id.tvCreatedAt)!!
    val tvFollowStatus = view.findViewById<TextView>(R.id.tvFollowStatus)!!
    val tbLike = view.findViewById<LikeButton>(R.id.tbLike)!!
    val ibComment = view.findViewById<ImageButton>(R.id.ibPostComment)!!
    val ibShare = view.findViewById<ImageButton>(R.id.ibShare)!!
    val tvLikeCount = view.findViewById<TextView>(R.id.tvLikeCount)!!
    val tvCommentCount = view.findViewById<TextView>(R.id.tvCommentCount)!!
    val ivPost = view.findViewById<ImageView>(R.id.ivPost)!!
    /**
     * The view with id flPost is held as a RelativeLayout under the name llPost.
     */
    val llPost = view.findViewById<RelativeLayout>(R.id.flPost)!!
    val rlPost = view.findViewById<ConstraintLayout>(R.id.rlPost)!!
    val ibMenuDots = view.findViewById<ImageButton>(R.id.ibMenuDots)!!
    val tvPostDetail = view.findViewById<TextView>(R.id.tvPostDetail)!!
    val tvViewMore = view.findViewById<TextView>(R.id.tvViewMore)!!
}
