package com.pritator.util.listener

/**
 * A screen that can load its data again, e.g. from the empty view's tap.
 */
interface DataReloader {
    fun reloadData()
}
