/*
 * Shows the invite-friends screen and, when its button is tapped, passes a store link built from
 * the app's package name to Util.shareItem. The fragment registers itself as the button's click
 * listener, and taps closer together than Constants.MAX_CLICK_INTERVAL are ignored.
 */
package com.pritator.fragment

import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.pritator.R
import com.pritator.util.Constants
import com.pritator.util.Util

class InviteFriendsFragment : BaseFragment() {

    private var lastClickedTime = 0L

    override fun defineLayoutResource(): Int {
        return R.layout.fragment_invite_friends
    }

    override fun initializeComponent(rootView: View?) {
        setTitle(getString(R.string.lbl_invite_friend))
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorFontDark))

        requireView().findViewById<Button>(R.id.btnInviteFriends).setOnClickListener(this)
    }


    /* View.OnClickListener implementations*/
    override fun onClick(v: View?) {
        super.onClick(v)
        // Debounce in elapsedRealtime milliseconds. For example, with an interval of 1000, taps at
        // 5000 and 5600 produce one share, and a third tap at 6100 produces another.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return
        }
        lastClickedTime = SystemClock.elapsedRealtime()

        when (v!!.id) {
            R.id.btnInviteFriends -> {
                Util.shareItem(
                    activity as Activity,
                    Constants.PLAY_STORE_LINK + activity?.packageName,
                    Constants.INVITE_FRIENDS_LINK_CHOOSER
                )
            }
        }
    }

    override fun reloadData() {}
}
