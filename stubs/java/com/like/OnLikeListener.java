// Stand-in for the LikeButton library's OnLikeListener (the library is not served here).
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
