/*
 * Immutable data class wrapping one nullable Long index, compared by value.
 */
package com.pritator.util

data class PlayerPosition(val currentIndex:Long?)
