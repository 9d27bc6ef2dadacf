/*
 * Supplies a total count of picker items and each item by its position.
 */
package com.pritator.adapter

import com.pritator.model.bubblepicker.PickerItem

interface BubblePickerAdapter {
  val totalCount: Int

  fun getItem(position: Int): PickerItem
}
