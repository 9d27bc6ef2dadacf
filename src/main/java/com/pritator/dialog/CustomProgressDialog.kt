/*
 * A ProgressDialog that shows the given message and cancel setting but never closes when the user
 * touches outside it.
 */
package com.pritator.dialog

import android.app.ProgressDialog
import android.content.Context

class CustomProgressDialog(context: Context, message: String?, isCancelable: Boolean) : ProgressDialog(context) {
    init {
        setMessage(message)
        setCancelable(isCancelable)
        setCanceledOnTouchOutside(false)
    }
}
