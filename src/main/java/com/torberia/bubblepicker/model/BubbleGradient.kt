/*
 * Describes a two-colour bubble gradient: start and end colours plus a direction, horizontal by
 * default.
 */
package com.torberia.bubblepicker.model

data class BubbleGradient(val startColor: Int,
                          val endColor: Int,
                          val direction: Int = BubbleGradient.HORIZONTAL){

  companion object {
    const val HORIZONTAL = 0
    const val VERTICAL = 1
  }

}
