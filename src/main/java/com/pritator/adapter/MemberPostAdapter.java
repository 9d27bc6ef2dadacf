/*
 * Adapts a list of Posts to thumbnail cells for an asymmetric RecyclerView grid in which a few
 * cells cover two columns and two rows. Binding loads the thumbnail for image posts or the preview
 * image plus a visible play icon for video posts, and stores the bound position as the tag on both
 * views. A tap on either view reads that tag and reports the position to the registered
 * OnListItemClick, after a debounce whose timestamp all cells share.
 */
package com.pritator.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pritator.R;
import com.pritator.asymmetricrecyclerview.AGVRecyclerViewAdapter;
import com.pritator.asymmetricrecyclerview.AsymmetricItem;
import com.pritator.model.post_list.Posts;
import com.pritator.util.Constants;
import com.pritator.util.imageloader.ImageLoader;
import com.pritator.webservice.WSConstants;

import java.util.ArrayList;

public class MemberPostAdapter extends AGVRecyclerViewAdapter<MemberPostAdapter.ViewHolder> {
    /**
     * Held by reference and read directly by binding and getItemCount, so a caller that changes it
     * must notify the adapter.
     */
    private ArrayList<Posts> images;
    Context mContext;
    /**
     * One value for the whole adapter, so a tap on any cell blocks taps on every cell until
     * MAX_CLICK_INTERVAL has passed.
     */
    private long lastClickedTime = 0;
    private OnListItemClick onListItemClick;

    @Override
    public AsymmetricItem getItem(final int position) {
        // A new item is built on each call; both spans come from getItemSpan, so a cell is either
        // 1x1 or 2x2.
        return new AsymmetricItem() {
            @Override
            public int getColumnSpan() {
                return getItemSpan(position);
            }

            @Override
            public int getRowSpan() {
                return getItemSpan(position);
            }

            @Override
            public int describeContents() {
                return position;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        };
    }

    public MemberPostAdapter(Context mContext, ArrayList<Posts> images) {
        this.mContext = mContext;
        this.images = images;
    }

    // Items are laid out in rows of three; every odd row has one double-sized
    // cell, alternating between the first and second column.
    public int getItemSpan(int position) {
        // For example position 4 gives row 1, column 1, and (1+1)%4 is 2, so span 2; position 9
        // gives row 3, column 0, and (3+1)%4 is 0, so span 2; position 7 in row 2 stays 1.
        int row = position / 3;
        int column = position % 3;
        if (row % 2 == 0) {
            return 1;
        } else if (column == 0 && (row + 1) % 4 == 0) {
            return 2;
        } else if (column == 1 && (row + 1) % 4 == 2) {
            return 2;
        } else {
            return 1;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView mImageView, ibPlay;

        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.iv_main);
            ibPlay = view.findViewById(R.id.play);

            // Both views share this holder's listener, so a tap on the picture or on the play icon
            // is handled the same way.
            mImageView.setOnClickListener(this);
            ibPlay.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // elapsedRealtime counts from boot and does not jump when the wall clock is changed,
            // so the interval check stays consistent.
            if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
                return;
            }
            lastClickedTime = SystemClock.elapsedRealtime();

            // The tag stays null until onBindViewHolder has run for this view, so earlier taps are
            // ignored.
            if (null == v.getTag()) {
                return;
            }
            int position = (int) v.getTag();
            int viewId = v.getId();

            if (viewId == R.id.play || viewId == R.id.iv_main) {
                if (onListItemClick != null) {
                    onListItemClick.onItemCellClick(position);
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but false gives the row the parent's layout params while
        // leaving attachment to RecyclerView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_member_post_custom_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberPostAdapter.ViewHolder viewHolder, int position) {
        Posts posts = images.get(position);
        // Matches the post type string; only image and video types change the play icon or load a
        // picture.
        switch (posts.getPost_type()) {
            case WSConstants.WS_PARAM_IMAGE:
                viewHolder.ibPlay.setVisibility(View.GONE);
                ImageLoader.loadImage(mContext, viewHolder.mImageView, posts.getThumb_img_url(), R.drawable.bg_rectangle_white);
                break;

            case WSConstants.WS_PARAM_VIDEO:
                viewHolder.ibPlay.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(mContext, viewHolder.mImageView, posts.getVideo_prev_img_url(), R.drawable.bg_rectangle_white);
                break;
        }
        // Tags are rewritten on every bind, so after recycling a tap reports the position the view
        // currently shows.
        viewHolder.mImageView.setTag(position);
        viewHolder.ibPlay.setTag(position);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public void setOnListItemClick(OnListItemClick onListItemClick) {
        // May be null or cleared later; taps are then ignored.
        this.onListItemClick = onListItemClick;
    }

    public interface OnListItemClick {
        void onItemCellClick(int position);
    }
}
