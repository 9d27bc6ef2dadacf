/*
 * Shows one person row, inflated from row_celebs into this ConstraintLayout, and binds it from
 * either a celebrity list item or a search result. Every constructor runs init, which inflates the
 * layout and caches the child views. A bind method can therefore only run after construction, and
 * it relies on those ids existing in the layout. Each bind rebuilds the text, image and click
 * listener from the model it is given. The listener calls one of the public callback fields, which
 * the owner must assign before the user taps.
 */
package com.pritator.customview

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.pritator.R
import com.pritator.adapter.CelebsAdapter
import com.pritator.adapter.RecentSerachUserAdapter
import com.pritator.adapter.SerachUserAdapter
import com.pritator.model.celebs.CelebList
import com.pritator.model.search.SearchUserData
import com.pritator.util.imageloader.ImageLoader
import de.hdodenhof.circleimageview.CircleImageView

class CelebrityRow : ConstraintLayout {

    private var celebList: CelebList? = null
    private var imgAvatar: CircleImageView?=null
    private var tvName: TextView?=null
    private var tvProfession: TextView?=null
    private var btnFollow: Button?=null
    /**
     * Read with !! inside the follow button listener, so it must be set before the button is
     * tapped or the tap throws.
     */
    var onItemClick: CelebsAdapter.OnItemClick? = null

    //with search
    private var searchData: SearchUserData?=null
    private var view_line: View?=null
    private var clMain: ConstraintLayout?=null
    var onSerachItemClick: SerachUserAdapter.OnItemClick? = null
    /**
     * Only the callback that matches the fromRecent flag passed to setSearchCelebrityModel is
     * used, so only that one has to be set.
     */
    var onRecentSerachItemClick: RecentSerachUserAdapter.OnRecentSearchItemClick? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, from: String) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    private fun init() {
        // Passing this as the root attaches the inflated views directly to this row, so
        // findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.row_celebs, this)
        btnFollow=findViewById(R.id.btnFollow)
        tvName=findViewById(R.id.tvName)
        tvProfession=findViewById(R.id.tvProfession)
        imgAvatar=findViewById(R.id.imgAvatar)
        view_line=findViewById(R.id.view_line)
        clMain=findViewById(R.id.clMain)
    }

    fun setCelebrityModel(celebList: CelebList, position: Int) {
        this.celebList = celebList
        tvName!!.text = celebList.name
        if (celebList.interests.size > 0) {
            var interest = ""
            // Each title is appended with a trailing comma, so Actor and Singer give
            // "Actor,Singer,". The substring below drops the last comma to leave "Actor,Singer".
            for (index in 0..celebList.interests.size - 1) {
                interest = "$interest${celebList.interests.get(index).title},"
            }
            interest = interest.substring(0, interest.length - 1)
            tvProfession!!.text = interest
        } else {
            tvProfession!!.text = ""
        }
        ImageLoader.loadImage(context, imgAvatar, celebList.avatar, R.drawable.ic_placeholder_profile)
        if (celebList.is_follow) {
            btnFollow!!.text = context.getString(R.string.following)
            btnFollow!!.setBackgroundResource(R.drawable.bg_button_signin)
            btnFollow!!.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
        } else {
            btnFollow!!.text = context.getString(R.string.follow)
            btnFollow!!.setBackgroundResource(R.drawable.bg_follow_unselected)
            btnFollow!!.setTextColor(ContextCompat.getColor(context, R.color.colorFontDark))
        }
        // The listener is replaced on every bind and captures this call's position, so a reused
        // row reports the position from its latest bind.
        btnFollow!!.setOnClickListener{
            onItemClick!!.onItemClick(position, btnFollow!!)
        }
    }


    fun setSearchCelebrityModel(searchData : SearchUserData,position: Int,fromRecent:Boolean) {
        this.searchData=searchData
        tvName!!.setTextualData(searchData.name)
        if (searchData.interests.size > 0) {
            var interest = ""
            for (index in 0..searchData.interests.size - 1) {
                interest = "$interest${searchData.interests.get(index).title},"
            }
            interest = interest.substring(0, interest.length - 1)
            tvProfession!!.setTextualData(interest)
        } else {
            tvProfession!!.setTextualData("")
        }
        ImageLoader.loadImage(context, imgAvatar, searchData.avatar_url, R.drawable.ic_placeholder_profile)
        // Neither bind method sets these views back to VISIBLE.
        btnFollow!!.visibility = GONE
        view_line!!.visibility = GONE
        if(!fromRecent){
            clMain!!.setOnClickListener{
                onSerachItemClick!!.onItemClick(position, clMain!!)
            }
        }else{
            clMain!!.setOnClickListener{
                onRecentSerachItemClick!!.onRecentSearchItemClick(position,clMain!!)
            }
        }
    }

    private fun TextView.setTextualData(data: String?) {
        // TextUtils.isEmpty treats null as empty, so a null value is shown as an empty string.
        text = if (TextUtils.isEmpty(data)) "" else data
    }
}
