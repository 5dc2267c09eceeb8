/*
 * Declares the contract for reading and writing the signed-in user's profile fields (id, type,
 * names, email, client id and photo URL); every getter returns a non-null String, while every
 * setter accepts null.
 */
package com.bravolin.app.data.preference

interface PreferenceHelper {
    fun getCurrentUserId(): String
    fun setCurrentUserId(userId: String?)
    fun getCurrentUserType(): String
    fun setCurrentUserType(userType: String?)
    fun getCurrentUserName(): String
    fun setCurrentUserName(name: String?)
    fun getCurrentUserFullName(): String
    fun setCurrentUserFullName(name: String?)
    fun getCurrentUserEmail(): String
    fun setCurrentUserEmail(email: String?)
    fun getCurrentClientId(): String
    fun setCurrentClientId(clientId: String?)
    fun getCurrentPhotoUrl(): String
    fun setCurrentPhotoUrl(photoUrl: String?)
}
