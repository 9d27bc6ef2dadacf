/*
 * Gathers helpers used across screens: input checks, keyboard control, file URIs, text sharing and
 * clipboard copy, HTML and span formatting, compact count formatting and a paging threshold for
 * lists. The only static state is the fixed array of video call permissions.
 * broadcastNotificationUpdate stores the new notification count before sending a local broadcast,
 * so receivers can read the updated value.
 */
package com.pritator.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pritator.R;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Util class for common purpose.
 */
public class Util {

    private static String[] videoCallPermission = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

    public static String[] getVideoCallPermissions() {
        // Returns the field itself, so a caller that changes an element changes it for every later
        // caller.
        return videoCallPermission;
    }

    public static boolean needImageCompression(String fileUrl) {
        //If size less than 300 KB then we don't compress.
        if (TextUtils.isEmpty(fileUrl) || ((new File(fileUrl).length() / 1024) >= Constants.MAX_ALLOWED_IMAGE_SIZE_IN_KB)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the e-mail id is valid
     */
    public static boolean isValidEmailId(String email) {
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Checks whether the password length is valid
     */
    public static boolean isValidPassword(String password) {
        // Accepts 8 to 15 characters inclusive, so 7 fails and 15 passes; a null password throws
        // NullPointerException.
        return password.length() >= 8 && password.length() <= 15;
    }

    //It can be used for valid url
    public static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }


    /**
     * Hide Keyboard
     */
    public static void hideSoftKeyBoard(Context context, View spotlightView) {
        try {
            // Any exception, such as one from a null context or view, is caught and printed, so
            // the call never fails the caller.
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
                inputMethodManager.hideSoftInputFromWindow(spotlightView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Show Keyboard
     */
    public static void showSoftKeyBoard(Context context, View spotlightView) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_IMPLICIT is a request the system may ignore, for example when the view does
                // not have focus.
                imm.showSoftInput(spotlightView, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get Uri
     */
    public static Uri getUri(final Context context, final File imageFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (context != null) {
                return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", imageFile);
            } else {
                return Uri.fromFile(imageFile);
            }
        } else {
            return Uri.fromFile(imageFile);
        }
    }


    /**
     * Shares the text through the app chosen by the user.
     */
    public static void shareItem(Activity activity, String shareContent, String alertMessage) {
        // Empty content or a missing activity returns without opening anything.
        if (TextUtils.isEmpty(shareContent) || activity == null) {
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        shareIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(shareIntent, alertMessage));
    }

    public static String getFormattedHtml(String content) {
        // Wraps the markup in a page that loads the bundled PT Sans font from assets and sets
        // margins, colours, size and line height; content is inserted as is, so it must already be
        // HTML.
        String htmlText = "<html>" +
                "<head>" +
                "<style role=\"text/css\">" +
                "@font-face {" +
                "font-family: pt_sans_web;" +
                "src: url(\"file:///android_asset/font/pt_sans_web_regular.ttf\")" +
                "}" +
                "body {" +
                "margin: 0; " +
                "padding:0;" +
                "background-color:white;" +
                "color:#424360;" +
                "font-family: pt_sans_web;" +
                "font-size: 16px;" +
                "line-height: 180%;" +
                "}" +
                "</style>" +
                "</head>" +
                "<body>" +
                content +
                "</body>" +
                "</html>";
        return htmlText;
    }

    public static Spanned getFormattedHtmlText(String textContent) {
        // The two-argument form exists from API 24; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
             return Html.fromHtml(textContent, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(textContent);
        }
    }

    /**
     * Checks the needs of loading more data.
     */
    public static boolean needLoadMore(LinearLayoutManager layoutManager) {
        int totalChildCount = layoutManager.getItemCount();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        return needLoadMore(lastVisiblePosition, totalChildCount);
    }

    private static boolean needLoadMore(int lastVisiblePosition, int totalCount) {
        // The int cast floors 80% of the count, e.g. 20 items give 16; findLastVisibleItemPosition
        // returns -1 when nothing is visible, so the >= 0 check keeps an empty list from loading.
        return (lastVisiblePosition >= ((int) (totalCount * 0.8)) && lastVisiblePosition >= 0);
    }



    public static void applyTextStyle(Context context, TextView textView, String valueText, String applyingText, int colorResId) {
        StringBuilder builder = new StringBuilder(valueText);
        builder.append(" ");
        builder.append(applyingText);
        // indexOf finds the first match, so if valueText already contains applyingText the spans
        // start there. Example: "Posted by" and "Admin" give "Posted by Admin", styled from index
        // 10 to 15.
        int startIndex = builder.indexOf(applyingText);
        int endIndex = builder.toString().length();
        SpannableStringBuilder span = new SpannableStringBuilder(builder.toString());
        span.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorResId)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
    }

    /**
     * Get user displayable location.
     */
    public static String getDisplayLocation(String town, String city) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(town)) {
            builder.append(town);
        }
        // The comma is added only after a non-empty town, e.g. ("North", "") gives "North, " and
        // ("", "South") gives "South".
        if (builder.toString().length() > 0) {
            builder.append(", ");
        }
        if (!TextUtils.isEmpty(city)) {
            builder.append(city);
        }
        return builder.toString();
    }

    /**
     * Concate profile name and user role
     */
    public static String concateStrings(String profileName, String userRole) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(profileName)) {
            builder.append(profileName);
        }
        // Same joining rule with " | ", and the role is capitalised, e.g. ("Name", "admin") gives
        // "Name | Admin".
        if (builder.toString().length() > 0) {
            builder.append(" | ");
        }
        if (!TextUtils.isEmpty(userRole)) {
            builder.append(getUserRole(userRole));
        }
        return builder.toString();
    }

    /**
     * Can be used for user role
     */
    public static String getUserRole(String userRole) {
        // Upper-cases only the first character, using the default locale, and keeps the rest as
        // given; null or empty returns an empty string.
        return !TextUtils.isEmpty(userRole) ? userRole.substring(0, 1).toUpperCase().concat(userRole.substring(1, userRole.length())) : "";
    }

    /**
     * Set common Font to text view
     */
    public static void setFontFace(Context context, TextView textView) {
        Typeface type = ResourcesCompat.getFont(context, R.font.pt_sans_web_regular);
        textView.setTypeface(type);
    }


    /**
     * Format Count
     */
    public static String formatValue(double n) {
        // Zero is handled first because log10(0) is negative infinity.
        if(n == 0)
            return "0";
        DecimalFormat format = new DecimalFormat("#,###.#");
        int power;
        String suffix = " kmbt";
        String formattedNumber = "";

        // power is the digit count minus one, and power/3 picks the thousands group. Example:
        // 12,345 gives power 4, is divided by 1,000 to 12.345, formats as "12.3" and gets 'k'.
        power = (int)StrictMath.log10(n);
        n = n/(Math.pow(10,(power/3)*3));
        formattedNumber = format.format(n);
        // Group 0 appends the leading space of the suffix string, so 500 becomes "500 "; the
        // letters run up to 't' for values below 10^15.
        formattedNumber = formattedNumber + suffix.charAt(power/3);
        // Results longer than four characters lose their decimals, so "12.3k" becomes "12k" while
        // "1.2k" stays.
        return formattedNumber.length()>4 ?  formattedNumber.replaceAll("\\.[0-9]+", "")  : formattedNumber;
    }

    /**
     * Copy Text
     */
    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Constants.COPIED_TEXT is the clip's label, not the copied text.
        ClipData clip = ClipData.newPlainText(Constants.COPIED_TEXT, text);
        clipboard.setPrimaryClip(clip);
    }




    public static void broadcastNotificationUpdate(Context context, int size){
        // The count is saved first so a receiver reading the preference sees the new value when
        // the local broadcast arrives.
        Preference.Companion.getInstance().save(Preference.KEY_NOTIFICATION_COUNT,size);
        Intent intentHelp = new Intent(Constants.INTENT_FILTER_ACTION_NEW_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentHelp);
    }

}
