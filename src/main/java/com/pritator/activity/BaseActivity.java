/*
 * Abstract base activity that every screen extends to get a common start-up sequence and shared UI
 * helpers. onCreate marks the window secure, then inflates the layout the subclass names and only
 * afterwards calls the subclass's initializeComponents, so views already exist when that runs. The
 * class also keeps one blocking spinner dialog and offers snackbar or toast messages and fragment
 * add or replace calls through ActivityUtils. Push-notification types are routed to a comments
 * screen or a user profile fragment inside R.id.containerHome, and logout wipes stored preferences
 * and returns to LoginActivity.
 */
package com.pritator.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pritator.R;
import com.pritator.fragment.CelebsProfileFragment;
import com.pritator.fragment.CommentsFragment;
import com.pritator.util.ActivityUtils;
import com.pritator.util.Constants;
import com.pritator.util.Preference;
import com.pritator.util.Util;
import com.pritator.webservice.WSConstants;
import com.google.android.material.snackbar.Snackbar;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int READ_WRITE_STORAGE = 52;
    /**
     * Built from the runtime class, so log lines from a subclass carry the subclass's name, not
     * BaseActivity.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * The one spinner owned by showLoading and hideLoading; each showLoading call replaces it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Resolves the string resource and delegates; the returned dialog is not shown, so the caller
     * must call show() on it.
     */
    public static Dialog getLoadingDialog(Context context, int message, boolean isCancelable) {
        return getLoadingDialog(context, context.getString(message), isCancelable);
    }

    public static Dialog getLoadingDialog(Context context, String message, boolean isCancelable) {
        ProgressDialog loadingDialog = new ProgressDialog(context);
        loadingDialog.setCancelable(isCancelable);
        loadingDialog.setMessage(message);
        return loadingDialog;
    }

    protected abstract int defineLayoutResource();

    protected abstract void initializeComponents();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any content is inflated; with FLAG_SECURE the window content is kept out of
        // screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The layout must be set before initializeComponents, or the subclass's findViewById calls
        // would return null.
        final int layoutResID = defineLayoutResource();
        setContentView(layoutResID);
        initializeComponents();
    }

    @Override
    public void onClick(View view) {
        // Subclasses that override onClick should call super to keep this keyboard hiding on every
        // tap.
        Util.hideSoftKeyBoard(BaseActivity.this, view);
    }

    public boolean addFragment(@IdRes int containerViewId, Fragment currentFragment, Fragment fragment, boolean isAddToBackStack, boolean isAnimate)
            throws IllegalStateException {
        // The result and any IllegalStateException come from ActivityUtils; this method adds
        // nothing of its own.
        return ActivityUtils.addFragment(this, containerViewId, currentFragment, fragment, isAddToBackStack, isAnimate);
    }

    public boolean replaceFragment(@IdRes int containerViewId, FragmentManager fragmentManager, Fragment fragment, boolean isAddToBackStack, boolean isAnimate)
            throws IllegalStateException {
        return ActivityUtils.replaceFragment(this, containerViewId, fragmentManager, fragment, isAddToBackStack, isAnimate);
    }

    /**
     * Show loading progress
     *
     * @param message as message or Title
     */
    protected void showLoading(String message) {
        // Dismisses any earlier dialog before the field is overwritten; otherwise the old one
        // would stay on screen with no reference left to close it.
        hideLoading();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back presses and outside taps cannot close it, so every showLoading needs a matching
        // hideLoading.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Hide loading progress
     */
    protected void hideLoading() {
        // The reference is kept after dismissing, so a second hideLoading just dismisses the same
        // dialog again.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * show Simple Snackbar if Context View Available else Toast
     *
     * @param message text to show on Snackbar
     */
    protected void showSnackbar(String message) {
        // android.R.id.content is the activity's root content frame, which the Snackbar attaches
        // to; the toast covers the case where it is not found.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing if the type or target id is empty or no fragment is given to stack the new
     * screen over.
     */
    public void navigateToNotificationDetailsPage(String notificationType, String targetId, Fragment fragment) {
        if (TextUtils.isEmpty(notificationType)) {
            return;
        }
        if (TextUtils.isEmpty(targetId)) {
            return;
        }
        if (fragment == null) {
            return;
        }

        // The push type string is first mapped to a code; an unknown type leaves -1, and no case
        // of the second switch matches it, so nothing opens. Note that following maps to 4 and
        // advertise to 5.
        int notifType = -1;
        switch (notificationType) {
            case WSConstants.WS_PARAM_PUSH_TYPE_NEW_POST:
                notifType = 0;
                break;
            case WSConstants.WS_PARAM_PUSH_TYPE_LIKE_POST:
                notifType = 1;
                break;
            case WSConstants.WS_PARAM_PUSH_TYPE_COMMENT_POST:
                notifType = 2;
                break;
            case WSConstants.WS_PARAM_PUSH_TYPE_COMMENT_REPLY_POST:
                notifType = 3;
                break;
            case WSConstants.WS_PARAM_PUSH_TYPE_COMMENT_ADVERTISE:
                notifType = 5;
                break;
            case WSConstants.WS_PARAM_PUSH_TYPE_STARTED_FOLLOWING:
                notifType = 4;
                break;
        }

        switch (notifType) {
            case 0:
            case 1:
            case 2:
            case 3:
                // This flag is saved only for the four post notification types, not for
                // advertisements or follows.
                Preference.Companion.getInstance().save(Preference.KEY_IS_LIKE_OR_COMMENT, true);
                // targetId must be numeric; for example "42" opens post 42, while a non-numeric id
                // throws NumberFormatException, which is not caught here.
                launchComments(WSConstants.WS_PARAM_HOME_POST, Integer.valueOf(targetId), fragment, 0, null);
                break;

            case 4:
                launchOtherUserProfile(Integer.valueOf(targetId), fragment);
                break;

            case 5:
                launchComments(WSConstants.WS_PARAM_HOME_ADVERTISE, Integer.valueOf(targetId), fragment, 0, null);
                break;
        }
    }

    /**
     * Packs the id and the post-or-advert type into the arguments, passes the listener and list
     * index straight to the fragment, and adds it over the given fragment in containerHome on the
     * back stack without animation.
     */
    public void launchComments(String type, Integer postId, Fragment fragment, int index, CommentsFragment.OnCommentListener onCommentListener) {
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.BUNDLE_ID, postId);
        bundle.putString(Constants.BUNDLE_HOME_POST_OR_ADVERTISEMENT, type);

        CommentsFragment commentsFragment = new CommentsFragment();
        commentsFragment.setArguments(bundle);
        commentsFragment.setOnCommentListener(onCommentListener, index);
        addFragment(R.id.containerHome, fragment, commentsFragment, true, false);
    }

    public void launchOtherUserProfile(Integer userId, Fragment fragment) {
        Bundle bundle = new Bundle();
        // The profile fragment reads the user id as a string, so the Integer is converted here.
        bundle.putString(Constants.POST_USER_ID, userId.toString());

        CelebsProfileFragment celebsProfileFragment = new CelebsProfileFragment();
        celebsProfileFragment.setArguments(bundle);
        addFragment(R.id.containerHome, fragment, celebsProfileFragment, true, false);
    }

    /**
     * Clears all saved preferences, cancels every notification this app has posted, then opens the
     * login screen.
     */
    public void logout() {
        Log.e(TAG, "logout called");
        try {
            Preference.Companion.getInstance().clearAllData();
            final NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nMgr != null) {
                nMgr.cancelAll();
            }
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the steps above threw, so the activity always closes; on success
            // finish has already been called once inside the try.
            finish();
        }
    }
}
