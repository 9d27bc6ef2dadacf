/*
 * Wraps a packed ARGB colour int and exposes each channel as a float: the 0–255 channel value
 * divided by 256.
 */
package com.torberia.bubblepicker.model

data class Color(var color: Int){

  val red: Float
    get() = android.graphics.Color.red(color) / 256f

  val green: Float
    get() = android.graphics.Color.green(color) / 256f

  val blue: Float
    get() = android.graphics.Color.blue(color) / 256f

  val alpha: Float
    get() = android.graphics.Color.alpha(color) / 256f

}
