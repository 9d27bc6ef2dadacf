/*
 * Data class holding one isUpdate flag, compared by value.
 */
package com.pritator.util

data class SubscriptionEvent(val isUpdate: Boolean)
