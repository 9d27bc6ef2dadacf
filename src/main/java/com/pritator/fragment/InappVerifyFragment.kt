/*
 * Shows a full-screen prompt that either offers a premium upgrade or, when its arguments carry a
 * "FROM" code, acts as a plain alert with an OK button and a supplied message. onCreateDialog
 * shapes the window, onCreateView inflates the layout, and onViewCreated wires both buttons
 * through initializeComponent before relabelling them from the arguments. Every click passes
 * through onClick, which drops rapid repeats using lastClickedTime and dismisses before calling
 * the optional listener or finishing the host activity.
 */
package com.pritator.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.pritator.R
import com.pritator.util.Constants

class InappVerifyFragment : DialogFragment(), View.OnClickListener {
    /**
     * Elapsed-realtime milliseconds of the last accepted click; it starts at zero and is updated
     * only when a click is accepted.
     */
    private var lastClickedTime: Long = 0
    var onUpgradeToPremiumListner: OnUpgradeToPremium? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog.window != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_fragment_inapp_verify)
            // The window was checked non-null above, and the assertion on decorView relies on that
            // check.
            dialog.window?.decorView!!.setBackgroundResource(R.drawable.ic_background)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            val lp = WindowManager.LayoutParams()
            // Copying the current attributes first keeps every other window setting, so only width
            // and height change to fill the screen.
            lp.copyFrom(dialog.window?.attributes)
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT

            dialog.show()
            dialog.window?.setGravity(Gravity.CENTER)

            // set the LayoutParams to the dialog
            dialog.window?.attributes = lp
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
        }
        return dialog
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.setCanceledOnTouchOutside(true)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_inapp_verify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeComponent(view)
        val bundle = this.arguments
        // Without a "FROM" key the layout keeps its own texts; a missing "MESSAGE" falls back to
        // R.string.alert_follow_celebrity.
        if (bundle != null && bundle.containsKey("FROM")) {
            var from: Byte? = bundle.getByte("FROM", 5)
            var msg: String? = bundle.getString("MESSAGE", getString(R.string.alert_follow_celebrity))

            when {
                // For example, FROM = 5 hides the cancel icon, relabels the upgrade button as OK
                // and shows the message.
                from == 5.toByte() -> {
                    requireView().findViewById<ImageView>(R.id.ibCancel).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.btnUpgradeToPremium).text = getString(R.string.ok)
                    requireView().findViewById<TextView>(R.id.tvAlertMessage).text=msg
                }
                // The when branches are tried in order, and any other FROM code leaves the view
                // unchanged.
                from == Constants.FROM_COMMENTS_FRAGMENT -> {
                    requireView().findViewById<ImageView>(R.id.ibCancel).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.btnUpgradeToPremium).text = getString(R.string.ok)
                    requireView().findViewById<TextView>(R.id.tvAlertMessage).text=msg
                }
            }
        }
    }


    fun initializeComponent(view: View) {
        requireView().findViewById<ImageView>(R.id.ibCancel).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnUpgradeToPremium).setOnClickListener(this)
        // Without a "SUBS" key in the arguments, the dialog is dismissed right after its buttons
        // are wired.
        if(arguments?.containsKey("SUBS")==true){
        }else{
           dialog?.dismiss()
        }

    }


    override fun onClick(view: View) {
        // For example, an accepted click at 10,000 ms blocks a tap at 10,600 ms (600 < 1000), and
        // a tap at 11,100 ms is accepted; rejected taps do not move the timestamp.
        if (SystemClock.elapsedRealtime() - lastClickedTime < 1000) {
            // clicked too quickly, don't process the event
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()
        when (view.id) {
            // Closes the prompt before calling the listener, which is optional and may be null:
            // shown as a dialog it pops its own back stack entry, and put in a container (settings'
            // "become prime member") it removes itself from there.
            R.id.btnUpgradeToPremium -> {
                dismiss()
                onUpgradeToPremiumListner?.onUpgradeToPremium()
            }
            R.id.ibCancel -> {
                // The cancel path also ends the host activity; the safe call skips that if the
                // fragment is detached.
                dismiss()
                activity?.finish()
            }

        }
    }

    /**
     * The listener's Boolean result is ignored by onClick.
     */
    fun setonUpgradeToPremiumListener(listener: OnUpgradeToPremium) {
        onUpgradeToPremiumListner = listener
    }

    interface OnUpgradeToPremium {
        fun onUpgradeToPremium(): Boolean
    }
}
