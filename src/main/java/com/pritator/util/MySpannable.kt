package com.pritator.util

import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * Clickable "more" / "less" text in the link colour, underlined only when [isUnderline] is set.
 * The click is left to the subclass.
 */
abstract class MySpannable(private val isUnderline: Boolean) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.color = ds.linkColor
        ds.isUnderlineText = isUnderline
    }
}
