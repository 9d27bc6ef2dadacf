package com.pritator.fragment;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pritator.AkaApp;
import com.pritator.R;
import com.pritator.activity.BaseActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.dialog.CustomProgressDialog;
import com.pritator.downloadservice.DownloadVideoDatabase;
import com.pritator.util.Constants;
import com.pritator.util.Preference;
import com.pritator.util.Util;
import com.pritator.util.listener.DataReloader;

import java.util.Objects;

/**
 * BaseFragment
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, DataReloader {

    protected final String TAG = getClass().getSimpleName();
    protected ProgressBar pbProgress;
    protected ImageView loaderImageView;
    private LinearLayout llEmptyView;
    private long lastClickedTime = 0;
    private TextView tvTitle;

    private CustomProgressDialog progressDialog;
    private TextView tvNotificationCount;
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // FLAG_SECURE is set on the whole host window, not just this fragment. It blocks
        // screenshots and stays set after the fragment is gone. requireNonNull throws if the
        // fragment is not attached.
        Objects.requireNonNull(getActivity()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        return inflater.inflate(defineLayoutResource(), container, false);
    }

    /**
     * View create lifecycle
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Progress
        pbProgress = view.findViewById(R.id.layout_pbProgress);
        loaderImageView = view.findViewById(R.id.loaderImageView);
        // Empty view
        llEmptyView = view.findViewById(R.id.layout_empty_view_llMain);
        // A tap on the empty view goes to onClick, which calls reloadData.
        if (llEmptyView != null) {
            llEmptyView.setVisibility(View.GONE);
            llEmptyView.setOnClickListener(this);
            llEmptyView.setOnClickListener(this);
        }
        // Back
        ImageButton btnBack = view.findViewById(R.id.ibBack);
        // Title
        tvTitle = view.findViewById(R.id.tvTitle);
        tvNotificationCount = view.findViewById(R.id.tvNotificationCount);
        // Set on click
        if (btnBack != null) {
            btnBack.setOnClickListener(this);
        }
        // Subclasses run last, after the shared views are looked up, so they can use pbProgress,
        // the title and the empty view.
        initializeComponent(view);
    }

    /**
     * Called once the content view has been initialized. Implement the fragment's stuff here.
     *
     * @param view The re-initialized view
     */
    protected abstract void initializeComponent(final View view);

    /**
     * @return The Layout defined by the fragment
     */
    protected abstract @LayoutRes int defineLayoutResource();

    /**
     * Shows the empty view if there's no content displayed
     *
     * @param visible true if the empty view should be displayed
     */
    protected void setEmptyView(final boolean visible) {
        if (llEmptyView != null) {
            if (visible) {
                llEmptyView.setVisibility(View.VISIBLE);
            } else {
                llEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the progress bar if data is being loaded.
     *
     * @param visible true if the progress is shown
     */
    protected void setProgressBarVisible(final boolean visible) {
        if (pbProgress != null) {
            pbProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
            // FLAG_NOT_TOUCHABLE makes the whole window ignore touches while loading. Every
            // visible call must be matched by a hidden one, or the screen stays untouchable.
            if (visible && getActivity() != null) {
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                );
            } else if (!visible && getActivity() != null) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // A screen closed while it loads gives the window its touches back.
        setProgressBarVisible(false);
        super.onDestroyView();
    }

    /**
     * Shows an information message on the screen if no data is present. setEmptyView(boolean) is used to see if data is present or not.
     *
     * @param message String to set on the info-TextView
     */
    protected void setEmptyViewMessage(final String message) {
        if (llEmptyView != null && !TextUtils.isEmpty(message)) {
            TextView tvMessage = llEmptyView.findViewById(R.id.layout_empty_view_tvMessage);
            if (tvMessage != null) {
                tvMessage.setText(message);
            }
        }
    }

    /**
     * Sets the title is not empty
     *
     * @param title title of bar
     */
    protected void setTitle(final String title) {
        if (tvTitle != null && !TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
    }

    /**
     * Adds the a fragment to the activity
     *
     * @param currentFragment    fragment hidden behind the new one
     * @param containerViewId    id of the container
     * @param animate            true if animate transition
     * @param addToBackStack     true if to add to back stack
     * @param fragment           fragment to add
     * @return transaction status
     */
    protected boolean addFragment(final int containerViewId, final Fragment currentFragment,
                                  final Fragment fragment, final boolean addToBackStack, final boolean animate) throws
            ClassCastException, IllegalStateException {
        // A detached fragment returns false. A host that is not a BaseActivity throws
        // ClassCastException instead.
        if (getActivity() != null) {
            if (getActivity() instanceof BaseActivity) {
                return ((BaseActivity) getActivity()).addFragment(containerViewId, currentFragment, fragment,
                        addToBackStack, animate);
            } else {
                throw new ClassCastException(BaseActivity.class.getName() + " can not be cast into " +
                        getActivity().getClass().getName());
            }
        }
        return false;
    }

    /**
     * Replaces a fragment to the activity
     *
     * @param containerViewId id of the container
     * @param fragmentManager fragment manager
     * @param createdFragment fragment
     * @param animate         true if animate transition
     * @param addToBackStack  true if to add to back stack
     * @return transaction status
     */
    protected boolean replaceFragment(final int containerViewId, final FragmentManager fragmentManager, final Fragment createdFragment,
                                      final boolean addToBackStack, final boolean animate) throws ClassCastException, IllegalStateException {
        // Same rules as addFragment: false when detached, ClassCastException for other hosts.
        if (getActivity() != null) {
            if (getActivity() instanceof BaseActivity) {
                return ((BaseActivity) getActivity()).replaceFragment(containerViewId, fragmentManager, createdFragment,
                        addToBackStack, animate);
            } else {
                throw new ClassCastException(BaseActivity.class.getName() + " can not be cast into " +
                        getActivity().getClass().getName());
            }
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        // The keyboard is hidden even for clicks that the debounce below ignores.
        Util.hideSoftKeyBoard(getActivity(), v);
        // Clicks less than 1000 ms after the last accepted one are ignored. For example, taps at 0
        // ms and 700 ms run only the first.
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        lastClickedTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.layout_empty_view_llMain:
                reloadData();
                break;
            case R.id.ibBack:
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
        }
    }

    protected void displayProgressDialog() {
        // The dialog is created once and then reused. Later calls only show it again.
        if (progressDialog == null && getActivity() != null) {
            progressDialog = new CustomProgressDialog(getActivity(), getString(R.string.alert_loading_please_wait), false);
        }
        // requireNonNull throws NullPointerException if the fragment is detached when called.
        if (!Objects.requireNonNull(getActivity()).isFinishing()) {
            if (null != progressDialog) {
                progressDialog.show();
            }
        }
    }

    protected void dismissProgressDialog() {
        if (null != progressDialog) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void logout() {
        // Order: wipe preferences, remove downloads, delete the download table on a background
        // thread, clear the app's notifications, then open login.
        try {
            Preference.Companion.getInstance().clearAllData();
            AkaApp.Companion.getInstance().getDownloadTracker().removeAllDownload();
            AsyncTask.execute(DownloadVideoDatabase.Companion.getDatabase(AkaApp.Companion.getInstance()).downloadVideoDao()::deleteAllDownloadVideoData);
            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nMgr != null) {
                nMgr.cancelAll();
            }
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and exception paths, so the current screen is closed even
            // if a cleanup step throws; a screen that has left its activity has none to close.
            if (getActivity() != null) {
                getActivity().finish();
            }

        }
    }

    public void updateNotificationBadge() {
        if (tvNotificationCount == null) {
            return;
        }

        // Zero or a negative count hides the badge. Counts above 99 show the capped string
        // formatted with 99; for example, 150 is shown from max_notification_count with 99.
        Integer notificationBadgeCount = Preference.Companion.getInstance().get(Preference.KEY_NOTIFICATION_COUNT, 0);
        if (notificationBadgeCount > 0) {
            tvNotificationCount.setVisibility(View.VISIBLE);
            if (notificationBadgeCount.intValue() <= Constants.MAX_NOTIFICATION_COUNT) {
                tvNotificationCount.setText(String.valueOf(notificationBadgeCount));
            } else {
                tvNotificationCount.setText(getString(R.string.max_notification_count, Constants.MAX_NOTIFICATION_COUNT));
            }
        } else {
            tvNotificationCount.setVisibility(View.GONE);
        }
    }

    /**
     * A null entityId is passed on as the text "null" by String.valueOf.
     */
    protected void navigateToNotificationDetailsPage(String type, Integer entityId, Fragment fragment){
        if (getActivity() != null) {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).navigateToNotificationDetailsPage(type,String.valueOf(entityId),fragment);
            } else {
                throw new ClassCastException(BaseActivity.class.getName() + " can not be cast into " +
                        getActivity().getClass().getName());
            }
        }
    }

    protected void showLoading(String title) {
        if (progressDialog == null && getActivity() != null) {
            progressDialog = new CustomProgressDialog(getActivity(), getString(R.string.alert_loading_please_wait), false);
        }
        if (!Objects.requireNonNull(getActivity()).isFinishing()) {
            if (null != progressDialog) {
                progressDialog.show();
            }
        }
    }

    protected void hideLoading() {
        // Dismisses without checking isShowing, unlike dismissProgressDialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
