/*
 * Wraps Android SharedPreferences as one shared store of simple key/value pairs. A main file,
 * named after the app's package name and opened once in init, backs the generic
 * save/get/has/delete calls and the user-session keys. A second file, FILE_NAME_OTHER_PREFERENCE,
 * is opened again on each call for the walkthrough flag, the member-introduction flag and the FCM
 * token. Callers reach the single object through the companion getInstance. Writes go through an
 * Editor with apply, so they are committed asynchronously, and typed helpers such as getUserId are
 * thin calls to get with a fixed key and default.
 */
package com.pritator.util

import android.content.Context
import android.content.SharedPreferences
import com.pritator.AkaApp

/**
 * Use this class to read/write simple data pairs stored in shared preferences.
 */
class Preference {

    /**
     * The main file's name is the application package name, read from AkaApp when the object is
     * built.
     */
    val SHARED_PREFS_NAME =
        AkaApp.getInstance()
            .packageName


    private val IS_APP_WALK_THROUGH_SEEN = "IS_APP_WALK_THROUGH_SEEN"

    private val PREFERENCE_FCM_TOKEN = "PREFERENCE_FCM_TOKEN"
    private val PREFERENCE_FCM_TOKEN_UPDATE_STATUS = "PREFERENCE_FCM_TOKEN_UPDATE_STATUS"

    private val FILE_NAME_OTHER_PREFERENCE = "other_PreferenceFile"

    /**
     * Nullable because setSharedPreferences may set it to null; each use of this field goes
     * through a null check or safe call, so with a null store writes do nothing and reads return
     * their defaults.
     */
    private var sharedPreferences: SharedPreferences?


    init {
        // Registers this object as the companion's instance, so constructing a Preference directly
        // also replaces the one getInstance returns.
        instance = this
        sharedPreferences = AkaApp.getInstance()
            .getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getSharedPreferences(): SharedPreferences? {
        return sharedPreferences
    }

    /**
     * Every later call that uses the main store works on the replacement; the other file is not
     * affected.
     */
    fun setSharedPreferences(sharedPreferences: SharedPreferences?) {
        this.sharedPreferences = sharedPreferences
    }

    /**
     * Removes the key only when it is present; a missing key or a null store does nothing.
     */
    fun delete(key: String) {
        if (sharedPreferences != null && sharedPreferences!!.contains(key)) {
            getEditor()?.remove(key)?.apply()
        }
    }


    /**
     * Picks the putter by the runtime type of value, so 5 is stored with putInt and 5L with
     * putLong. An enum is stored as its toString text, so get returns a String for it, not the
     * enum. Null writes nothing but still calls apply. Any other type, e.g. a Double, throws
     * before apply, so nothing from that call is saved.
     */
    fun save(key: String, value: Any?) {
        getEditor()?.let { editor ->
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Float -> editor.putFloat(key, value)
                is Long -> editor.putLong(key, value)
                is String -> editor.putString(key, value)
                is Enum<*> -> editor.putString(key, value.toString())
                null -> { /* Do nothing... */
                }
                else -> {
                    throw RuntimeException("Attempting to save non-supported preference")
                }
            }
            editor.apply()
        }

    }

    /**
     * Clears only the main file; the walkthrough flag, member-introduction flag and FCM token in
     * the other file survive.
     */
    fun clearAllData() {
        getEditor()?.clear()?.apply()
    }

    private fun getEditor(): SharedPreferences.Editor? {
        return sharedPreferences?.edit()
    }

    /**
     * Looks the key up in the map from getAll and returns defValue when the store is null, the key
     * is absent or its value is null; e.g. get(KEY_IS_PROFILE_COMPLETED, false) gives false until
     * true has been saved under that key.
     */
    operator fun <T> get(key: String, defValue: T): T {
        @Suppress("UNCHECKED_CAST")
        return (sharedPreferences?.all?.get(key) as? T) ?: defValue
    }

    fun has(key: String): Boolean {
        return sharedPreferences?.contains(key) ?: false
    }

    /**
     * Logged-in means only that a user id key exists in the main file, whatever its value.
     */
    fun isUserLogdIn(): Boolean {
        return has(PREFERENCE_USER_ID)
    }

    fun getUserId(): String = get(PREFERENCE_USER_ID, "")

    /**
     * Each delete runs its own apply; keys not listed here, such as user type or the subscription
     * flag, stay stored.
     */
    fun logOut() {
        delete(PREFERENCE_USER_ID)
        delete(PREFERENCE_FIRST_NAME)
        delete(PREFERENCE_LAST_NAME)
        delete(PREFERENCE_USER_PHOTO)
        delete(PREFERENCE_ACCESS_TOKEN)
        delete(PREFERENCE_PHONE)
        delete(PREFERENCE_LANGUAGE_CODE)

    }

    /**
     * Joins first and last name with a newline when isBreaked is true, otherwise with a space; a
     * missing part becomes empty, so with only first name "X" stored the result is "X " or "X\n".
     */
    fun getUserName(isBreaked: Boolean): String {
        return "${get(PREFERENCE_FIRST_NAME, "")}${if (isBreaked) "\n" + get(
            PREFERENCE_LAST_NAME,
            ""
        ) else " " + get(
            PREFERENCE_LAST_NAME, ""
        )}"
    }

    fun getFirstName(): String = get(PREFERENCE_FIRST_NAME, "")
    val userType: String get() = get(PREFERENCE_USER_TYPE, "")


    //check App walk through seen or not
    fun isAppWalkThroughSeen(): Boolean {

        // Mode 0 is the value of Context.MODE_PRIVATE.
        val prefs = AkaApp.getInstance().getSharedPreferences(FILE_NAME_OTHER_PREFERENCE, 0)
        return prefs.getBoolean(IS_APP_WALK_THROUGH_SEEN, false)
    }

    //This method set the App walk through seen
    fun setAppWalkThroughSeen(isSeen: Boolean) {
        val prefs = AkaApp.getInstance().getSharedPreferences(FILE_NAME_OTHER_PREFERENCE, 0).edit()
        prefs.putBoolean(IS_APP_WALK_THROUGH_SEEN, isSeen)
        prefs.apply()
    }

    fun isProfileCompleted(): Boolean = get(KEY_IS_PROFILE_COMPLETED, false)

    fun isFirstPostAdded(): Boolean = get(KEY_IS_FIRST_POST_ADDED, false)

    fun isMemberIntoSeen(): Boolean {
        val prefs = AkaApp.getInstance()
            .getSharedPreferences(FILE_NAME_OTHER_PREFERENCE, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_IS_MEMBER_INTRODUCTION_SEEN, false)

    }

    /**
     * Gives an empty string, not null, when no token has been stored in the other file.
     */
    val fcmToken: String? get() {
        val prefs = AkaApp.getInstance()
            .getSharedPreferences(FILE_NAME_OTHER_PREFERENCE, Context.MODE_PRIVATE)
        return prefs.getString(PREFERENCE_FCM_TOKEN, "")
    }

    fun setFcmToken(token: String) {
        val prefs = AkaApp.getInstance()
            .getSharedPreferences(FILE_NAME_OTHER_PREFERENCE, Context.MODE_PRIVATE).edit()
        prefs.putString(PREFERENCE_FCM_TOKEN, token)
        prefs.apply()
    }

    /**
     * Unlike the token itself, this flag is kept in the main file, so clearAllData resets it to
     * false while the token stays.
     */
    var isFcmTokenUpdated: Boolean
        set(isUpdated) {
        sharedPreferences?.edit()
            ?.putBoolean(PREFERENCE_FCM_TOKEN_UPDATE_STATUS, isUpdated)?.apply()
    }

        get() {
        return sharedPreferences?.getBoolean(PREFERENCE_FCM_TOKEN_UPDATE_STATUS, false) ?: false
    }

    fun isSubscribedUser(): Boolean = get(KEY_IS_SUBSCRIBED_USER, false)
    /**
     * Reads KEY_IS_SUBSCRIBED_USER, the key login, profile and purchase write.
     */
    fun subScribeUser(): Boolean = get(KEY_IS_SUBSCRIBED_USER, false)
    fun isFacebookLogin(): Boolean = get(KEY_IS_SOCIAL_FACEBOOK_LOGIN, false)
    val isFollowClicked: Boolean get() = get(KEY_IS_FOLLOW_CLICKED, false)
    val isLikedOrCommneted: Boolean get() = get(KEY_IS_LIKE_OR_COMMENT, false)

    /**
     * Written to the main file under IS_VIEW_DOWNLOAD and read back by viewDowload, which defaults
     * to false.
     */
    fun setViewDownLoad(isView: Boolean) {
        sharedPreferences?.edit()
            ?.putBoolean(IS_VIEW_DOWNLOAD, isView)?.apply()
    }

    val viewDowload: Boolean get() {
        return sharedPreferences?.getBoolean(IS_VIEW_DOWNLOAD, false) ?: false
    }

    /**
     * getInstance builds the object on first call; since init reads AkaApp.getInstance(), that
     * first call needs the application object to be available.
     */
    companion object {

        private var instance: Preference? = null
        const val DEFAULT_LANGUAGE = "en"

        fun getInstance(): Preference {
            if (instance == null) {
                instance = Preference()
            }
            return instance!!
        }


        /**
         * Key names shared with other code; this class reads or writes only some of them.
         */
        const val PRE_INSTAKLLATOIN_TASK_PERFORMED = "PRE_INSTAKLLATOIN_TASK_PERFORMED"
        const val PREFERENCE_USER_ID = "USER_ID"
        const val PREFERENCE_FIRST_NAME = "FIRST_NAME"
        const val PREFERENCE_USER_FULL_NAME = "PREFERENCE_USER_FULL_NAME"
        const val PREFERENCE_LAST_NAME = "LAST_NAME"
        const val PREFERENCE_USER_PHOTO = "PHOTO"
        const val PREFERENCE_USER_THUMB_PHOTO = "THUMB_PHOTO"
        const val PREFERENCE_USER_TYPE = "USER_TYPE"
        const val PREFERENCE_ACCESS_TOKEN = "ACCESS_TOKEN"
        const val PREFERENCE_PHONE = "PHONE"
        const val PREFERENCE_COUNTRY = "COUNTRY"
        const val PREFERENCE_CITY = "CITY"
        const val PREFERENCE_LANGUAGE_CODE = "LANG_CODE"
        const val PREFERENCE_SUPPORT_PHONE = "SUPPORT_PHONE"
        const val PREFERENCE_SUPPORT_EMAIL = "SUPPORT_EMAIL"


        const val KEY_IS_FIRST_POST_ADDED = "KEY_IS_FIRST_POST_ADDED"
        const val KEY_IS_PROFILE_COMPLETED = "KEY_IS_PROFILE_COMPLETED"
        const val KEY_IS_MEMBER_INTRODUCTION_SEEN = "KEY_IS_MEMBER_INTRODUCTION_SEEN"
        const val KEY_IS_SUBSCRIBED_USER = "KEY_IS_SUBSCRIBED_USER"
        const val IS_SUBSCRIBED_USER = "IS_SUBSCRIBED_USER"
        const val KEY_IS_SOCIAL_FACEBOOK_LOGIN = "KEY_IS_SOCIAL_FACEBOOK_LOGIN"
        const val IS_VIEW_DOWNLOAD = "IS_VIEW_DOWNLOAD"

        const val KEY_IS_FOLLOW_CLICKED = "KEY_IS_FOLLOW_CLICKED"
        const val KEY_IS_COMMENTING = "KEY_IS_COMMENTING"
        const val KEY_IS_LIKE_OR_COMMENT = "KEY_IS_LIKE_OR_COMMENT"
        const val KEY_NOTIFICATION_COUNT = "KEY_NOTIFICATION_COUNT"
    }

}
