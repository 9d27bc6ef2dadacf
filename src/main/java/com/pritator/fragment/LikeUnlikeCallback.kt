package com.pritator.fragment

import com.pritator.model.like_unlike.LikeUnlikeResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for the like/unlike request; the result is ignored.
 */
class LikeUnlikeCallback : Callback<LikeUnlikeResponse> {
    /**
     * Both outcomes are dropped, so callers never learn of a failure or of the server result.
     */
    override fun onFailure(call: Call<LikeUnlikeResponse>, t: Throwable) {

    }

    override fun onResponse(call: Call<LikeUnlikeResponse>, response: Response<LikeUnlikeResponse>) {

    }

}
