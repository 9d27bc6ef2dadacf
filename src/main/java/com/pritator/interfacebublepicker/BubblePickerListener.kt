/*
 * Callback contract notified when a picker item becomes selected or deselected.
 */
package com.pritator.interfacebublepicker

import com.pritator.model.bubblepicker.PickerItem

interface BubblePickerListener {
    fun onBubbleSelected(item: PickerItem)
    fun onBubbleDeselected(item: PickerItem)
}
