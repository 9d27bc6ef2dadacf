/*
 * Shows user feedback through static helpers, either as a Material Snackbar restyled for error or
 * success, or as a platform AlertDialog with one or two buttons. Each snackbar helper creates the
 * bar, changes its text view's background, text colour, leading icon, icon padding and line limit,
 * and only then calls show(). It returns the bar so a caller can keep or dismiss it. The
 * single-button dialog helpers replace an empty message with a generic error string, while the
 * two-button helpers show the message as given. No state is kept between calls.
 */
package com.pritator.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.pritator.R;
import com.google.android.material.snackbar.Snackbar;

public class AlertManager {

    /**
     * SnackBar view for activity
     */
    public static Snackbar showSnackBar(Activity activity, boolean isError, String message) {
        // Returns null instead of a bar when the activity is missing, so callers must null-check
        // the result.
        Snackbar snackbar = null;
        if (activity == null) {
            return snackbar;
        }
        // A null or empty message becomes the generic error text and forces error styling, so a
        // missing message is never shown with success styling.
        if (TextUtils.isEmpty(message)) {
            message = activity.getString(R.string.alert_message_error);
            isError = true;
        }
        // Anchoring on android.R.id.content, the root of the activity's content, lets the bar
        // appear on any screen without the caller supplying a view.
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        // R.id.snackbar_text is the message view inside the Material Snackbar layout; it is
        // fetched so its colour, icon and line limit can be set before the bar is shown.
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        // Error bars get the error background, text colour and icon; the else branch uses the
        // primary dark background, white text and the success icon.
        if (isError) {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSnackbarErrorBg));
            textView.setTextColor(ContextCompat.getColor(activity, R.color.colorSnackbarErrorText));
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_snackbar_error), null, null, null);
        } else {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
            textView.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_snackbar_success), null, null, null);
        }
        // The icon is a left compound drawable of the message view, and this padding separates it
        // from the text.
        textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelOffset(R.dimen._8sdp));
        // Five lines lets longer messages wrap instead of being cut short by the layout's default
        // limit.
        textView.setMaxLines(5);
        snackbar.show();
        return snackbar;
    }

    /**
     * SnackBar view for activity
     */
    public static Snackbar showSnackBar(Activity activity, View showAnchor, boolean isError, String message) {
        // Same as the activity variant, but returns null when either the anchor view or the
        // activity is missing.
        Snackbar snackbar = null;
        if (showAnchor == null || activity == null) {
            return snackbar;
        }
        if (TextUtils.isEmpty(message)) {
            message = activity.getString(R.string.alert_message_error);
            isError = true;
        }
        // Snackbar.make walks up from the anchor to the nearest CoordinatorLayout or the window's
        // content view, so the bar appears in that container.
        snackbar = Snackbar.make(showAnchor, message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        if (isError) {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSnackbarErrorBg));
            textView.setTextColor(ContextCompat.getColor(activity, R.color.colorSnackbarErrorText));
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_snackbar_error), null, null, null);
        } else {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
            textView.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_snackbar_success), null, null, null);
        }
        textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelOffset(R.dimen._8sdp));
        textView.setMaxLines(5);
        snackbar.show();
        return snackbar;
    }

    /**
     * SnackBar view with action
     */
    static Snackbar showSnackBarWithAction(Activity activity, View showAnchor, String message, String actionText, View.OnClickListener onClickListener) {
        // Package-private, so only classes in this package can show an action bar; returns null
        // when either input is missing.
        Snackbar snackbar = null;
        if (showAnchor == null || activity == null) {
            return snackbar;
        }
        // An empty message becomes the generic error text, but unlike showSnackBar the styling
        // stays the success one.
        snackbar = Snackbar.make(showAnchor, TextUtils.isEmpty(message) ? activity.getString(R.string.alert_message_error) : message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        // Uses the separate success background and text colours, not the primary dark and white
        // pair of the plain success bar.
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSnackbarSuccessBg));
        textView.setTextColor(ContextCompat.getColor(activity, R.color.colorSnackbarSuccessText));
        textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_snackbar_success), null, null, null);
        textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelOffset(R.dimen._8sdp));
        textView.setMaxLines(5);
        // The listener runs when the action text is tapped, and Snackbar then dismisses the bar
        // itself.
        snackbar.setAction(actionText, onClickListener);
        snackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        snackbar.show();
        return snackbar;
    }

    /**
     * Display default Alert dialog.
     */
    public static void displayDialog(final Context context, String title, String message) {
        String messageCheck = TextUtils.isEmpty(message) ? context.getString(R.string.alert_message_error) : message;
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Not cancelable, so back press and outside touch do nothing and OK is the only way to
        // close it.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(messageCheck);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The context must be an Activity: any other Context makes this cast throw
        // ClassCastException, and a null context has already failed at getString above.
        Activity activity = (Activity) context;
        // Showing a dialog for a finishing activity can fail with a BadTokenException, so in that
        // case the dialog is just not shown.
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Display default Alert dialog.
     */
    public static void displayDialog(final Context context, String title, String message, DialogInterface.OnClickListener positiveButtonListener) {
        String messageCheck = TextUtils.isEmpty(message) ? context.getString(R.string.alert_message_error) : message;
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(messageCheck);
        // The caller's listener handles OK; platform AlertDialog buttons dismiss the dialog after
        // the listener returns.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), positiveButtonListener);
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Display default Alert dialog.
     */
    public static void displayDialog(final Context context, boolean cancelableDialog, String message, String positiveActionLabel, final String negativeActionLable, DialogInterface.OnClickListener positiveButtonListener) {
        // A null context returns at once, so nothing is shown and no listener runs.
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(message);
        // Both labels come from the caller; the positive button runs the caller's listener, the
        // negative one only dismisses.
        alertDialog.setPositiveButton(positiveActionLabel, positiveButtonListener);
        alertDialog.setNegativeButton(negativeActionLable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The builder's default leaves this dialog cancelable, and it is shown without a
        // finishing-activity check.
        alertDialog.create().show();
    }

    /**
     * Display the alert dialog
     */
    public static void displayActionAlert(final Context context, String message, String positiveActionLabel, final String negativeActionLable, DialogInterface.OnClickListener positiveButtonListener) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(positiveActionLabel, positiveButtonListener);
        alertDialog.setNegativeButton(negativeActionLable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Deactivate Account Alert
     */
    public static void deactivateAccount(final Context context, final SwitchCompat scDeactivateAccount) {
        // The context must be non-null, since it supplies every string in this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(context.getString(R.string.alert_are_you_sure_want_to_deactivate_account));
        // OK only closes the dialog and leaves the switch checked.
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Cancel turns the switch back off so its state matches the declined choice.
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scDeactivateAccount.setChecked(false);
                dialog.dismiss();
            }
        });
        // Dismissing by back press or outside touch runs neither listener, so the switch stays
        // checked in that case.
        builder.create().show();
    }
}
