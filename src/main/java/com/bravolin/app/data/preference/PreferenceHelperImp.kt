/*
 * Stores each current-user field under its own key in a SharedPreferences instance supplied by
 * Koin, with one getter and setter pair per key. Getters read with a null default and turn a
 * missing entry into an empty string, so callers never receive null. Each setter opens its own
 * editor and commits with apply().
 */
package com.bravolin.app.data.preference

import android.content.SharedPreferences
import org.koin.core.KoinComponent
import org.koin.core.inject

class PreferenceHelperImp : PreferenceHelper, KoinComponent {
    /**
     * Koin resolves this lazily on first access, so Koin must already be started with a
     * SharedPreferences binding before any getter or setter runs.
     */
    private val preferences: SharedPreferences by inject()

    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_TYPE = "user_type"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_FULL_NAME = "user_full_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_CLIENT_ID = "user_client_id"
        private const val KEY_USER_PHOTO_URL = "user_photo_url"
    }

    /**
     * A key that was never written and a key that was cleared both read back as "".
     */
    override fun getCurrentUserId(): String = preferences.getString(KEY_USER_ID,null) ?: ""

    override fun setCurrentUserId(userId: String?) {
        // Passing null to putString removes the key, so the matching getter then returns "";
        // apply() updates memory at once and writes to disk in the background.
        preferences.edit().putString(KEY_USER_ID,userId).apply()
    }

    override fun getCurrentUserType(): String = preferences.getString(KEY_USER_TYPE,null) ?: ""

    override fun setCurrentUserType(userType: String?) {
        preferences.edit().putString(KEY_USER_TYPE,userType).apply()
    }

    override fun getCurrentUserName(): String = preferences.getString(KEY_USER_NAME,null) ?: ""

    override fun setCurrentUserName(name: String?) {
        preferences.edit().putString(KEY_USER_NAME,name).apply()
    }

    override fun getCurrentUserFullName(): String = preferences.getString(KEY_USER_FULL_NAME,null) ?: ""

    override fun setCurrentUserFullName(name: String?) {
        preferences.edit().putString(KEY_USER_FULL_NAME,name).apply()
    }

    override fun getCurrentUserEmail(): String = preferences.getString(KEY_USER_EMAIL,null) ?: ""

    override fun setCurrentUserEmail(email: String?) {
        preferences.edit().putString(KEY_USER_EMAIL,email).apply()
    }

    override fun getCurrentClientId(): String = preferences.getString(KEY_USER_CLIENT_ID,null) ?: ""

    override fun setCurrentClientId(clientId: String?) {
        preferences.edit().putString(KEY_USER_CLIENT_ID,clientId).apply()
    }

    override fun getCurrentPhotoUrl(): String = preferences.getString(KEY_USER_PHOTO_URL,null) ?: ""

    override fun setCurrentPhotoUrl(photoUrl: String?) {
        preferences.edit().putString(KEY_USER_PHOTO_URL,photoUrl).apply()
    }
}
