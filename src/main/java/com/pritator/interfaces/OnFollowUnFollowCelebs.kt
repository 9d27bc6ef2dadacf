/*
 * Callback with one no-argument method, so implementers learn only that it fired.
 */
package com.pritator.interfaces

interface OnFollowUnFollowCelebs {
    fun onFollowUnFollow()
}
