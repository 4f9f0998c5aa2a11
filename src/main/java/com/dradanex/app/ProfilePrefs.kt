/*
 * Stores the chosen profile in private shared preferences and maps it to a start URL from string
 * resources. The splash screen calls hasProfile to pick between the chooser and the main screen.
 * The chooser writes the choice with saveProfile, and MainActivity reads it and resolves the URL.
 */
package com.dradanex.app

import android.content.Context

/**
 * Persistent choice for which web entry point to load.
 */
object ProfilePrefs {

    private const val PREFS_NAME = "awid_prefs"
    private const val KEY_USER_PROFILE = "user_profile"

    const val PROFILE_CLIENT = "client"
    const val PROFILE_OFFICE = "office"

    fun hasProfile(context: Context): Boolean = getProfile(context) != null

    /**
     * Only the two known values are returned. A missing or any other stored string reads as null,
     * so hasProfile treats it as no choice.
     */
    fun getProfile(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return when (prefs.getString(KEY_USER_PROFILE, null)) {
            PROFILE_CLIENT -> PROFILE_CLIENT
            PROFILE_OFFICE -> PROFILE_OFFICE
            else -> null
        }
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory value at once, so a read right
     * after this one in the same process sees the new profile.
     */
    fun saveProfile(context: Context, profile: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER_PROFILE, profile)
            .apply()
    }

    /**
     * Any unknown profile falls back to the client URL.
     */
    fun urlForProfile(context: Context, profile: String): String = when (profile) {
        PROFILE_CLIENT -> context.getString(R.string.client_url)
        PROFILE_OFFICE -> context.getString(R.string.office_url)
        else -> context.getString(R.string.client_url)
    }
}
