// Stand-in for the LikeButton library's view (the library is not served here): a FrameLayout
// holding an icon that a tap toggles between liked and unliked, telling its OnLikeListener.
// setLiked only sets the state. The icons are the platform's stars until set.
package com.like;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public class LikeButton extends FrameLayout implements View.OnClickListener {

    private final ImageView icon;
    private Drawable likeDrawable;
    private Drawable unlikeDrawable;
    private boolean liked;
    private OnLikeListener likeListener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        likeDrawable = ContextCompat.getDrawable(context, android.R.drawable.star_big_on);
        unlikeDrawable = ContextCompat.getDrawable(context, android.R.drawable.star_big_off);
        showState();
        setOnClickListener(this);
    }

    /**
     * Only swaps the icon in this stub, unlike the LikeButton library, which also plays a burst
     * animation when the button turns liked.
     */
    @Override
    public void onClick(View v) {
        liked = !liked;
        showState();
        if (likeListener != null) {
            if (liked) {
                likeListener.liked(this);
            } else {
                likeListener.unLiked(this);
            }
        }
    }

    public void setOnLikeListener(OnLikeListener likeListener) {
        this.likeListener = likeListener;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        showState();
    }

    public void setLikeDrawableRes(int resId) {
        likeDrawable = ContextCompat.getDrawable(getContext(), resId);
        showState();
    }

    public void setUnlikeDrawableRes(int resId) {
        unlikeDrawable = ContextCompat.getDrawable(getContext(), resId);
        showState();
    }

    private void showState() {
        icon.setImageDrawable(liked ? likeDrawable : unlikeDrawable);
    }
}
