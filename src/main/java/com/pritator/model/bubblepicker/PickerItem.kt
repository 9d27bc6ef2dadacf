/*
 * Mutable data class holding one picker bubble's title, id, icon, colours, typeface, text size,
 * background image and selection flag.
 */
package com.pritator.model.bubblepicker

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * JvmOverloads gives Java callers constructors for each leading run of parameters, with later ones
 * left at their defaults.
 */
data class PickerItem @JvmOverloads constructor(
    var title: String? = null,
    var id: Int? = null,
    var icon: Drawable? = null,
    var iconOnTop: Boolean = true,
    var selectedBackgroundColor: Int? = null,
    var defaultBackgroundColor: Int? = null,
    var overlayAlpha: Float = 0.5F,
    var typeface: Typeface = Typeface.DEFAULT,
    var selectedTextColor: Int? = null,
    var defaultTextColor: Int? = null,
    var textSize: Float = 40.0f,
    var backgroundImage: Drawable? = null,
    var isSelected: Boolean = false
)
