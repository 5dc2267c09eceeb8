/*
 * Keeps Firebase messaging tokens on user records and handles sign-out. A new token is checked
 * against every user: the signed-in user gains it, and any other user holding it loses it.
 * Deleting a token reads only the current user, removes the token, then clears the stored user
 * data, signs out of Firebase Auth and calls the listener.
 */
package com.bravolin.app.service

import com.google.firebase.auth.FirebaseAuth
import com.bravolin.app.data.firebase.FirebaseHelper
import com.bravolin.app.data.models.User
import com.bravolin.app.data.preference.PreferenceHelper

import org.koin.core.KoinComponent
import org.koin.core.inject

object MessagingTokenHelper : KoinComponent {

    private val preferencesHelper: PreferenceHelper by inject()
    internal val networkHelper: FirebaseHelper by inject()

    fun handleNewToken(token: String) {
        // With no signed-in user id, the token is dropped here rather than saved.
        if (preferencesHelper.getCurrentUserId().isNotBlank()) {
            handleNewToken(preferencesHelper.getCurrentUserId(), token)
        }
    }

    /**
     * Signs out once the token is removed from the stored user, or at once when the user does
     * not hold it or the read or update fails.
     */
    fun handleDeleteToken(token: String, listener: TokenRemovalListener) {
        handleDeleteToken(preferencesHelper.getCurrentUserId(), token, listener)
    }




    // The token is kept only on the current user; any other user holding it loses it.
    private fun handleNewToken(currentUserId: String, token: String) {
        // Reads every user document once. Each user's id is set from its document key, and both
        // the comparison and the later update use that id.
        networkHelper.getAllUsers().get().addOnSuccessListener { list ->
            for (doc in list) {
                val user = doc.toObject(User::class.java)
                user.id = doc.id
                if (user.id == currentUserId) {
                    addOrUpdateUserTokens(user, token)
                } else {
                    removeUserToken(user, token)
                }
            }
        }
    }

    private fun handleDeleteToken(currentUserId: String, token: String, listener: TokenRemovalListener) {
        // Clears local data, signs out of Firebase Auth and notifies the listener, in that order,
        // on every path below.
        val signOut = {
            clearCurrentUserData()
            FirebaseAuth.getInstance().signOut()
            listener.doneTokenRemoval()
        }
        networkHelper.getUserInfoOnce(currentUserId).addOnSuccessListener { doc ->
            val user = doc.toObject(User::class.java)
            user?.id = doc.id
            // A missing user document gives null here, so there is no token to remove.
            if (user != null && user.tokens.contains(token)) {
                user.tokens.remove(token)
                networkHelper.updateUserInfo(
                    user.id,
                    mutableMapOf("tokens" to user.tokens)
                ).addOnCompleteListener {
                    signOut()
                }
            } else {
                signOut()
            }
        }.addOnFailureListener {
            signOut()
        }
    }

     /**
      * Writes the whole tokens list, and only when it changed; for example, tokens [a] with token
      * b is written as [a, b] in one update.
      */
     fun addOrUpdateUserTokens(user: User, token: String) {
        if (!user.tokens.contains(token)) {
            user.tokens.add(token)
            networkHelper
                .updateUserInfo(
                    user.id,
                    mutableMapOf("tokens" to user.tokens)
                )
        }
    }

     /**
      * Mirrors addOrUpdateUserTokens: tokens [a, b] with token b writes [a], and a user without
      * the token causes no write.
      */
     fun removeUserToken(user: User, token: String) {
        if (user.tokens.contains(token)) {
            user.tokens.remove(token)
            networkHelper
                .updateUserInfo(
                    user.id,
                    mutableMapOf("tokens" to user.tokens)
                )
        }
    }



    /**
     * Called once token removal has finished and the user is signed out.
     */
    interface TokenRemovalListener {
        fun doneTokenRemoval()
    }


     /**
      * Nulls the seven stored fields of the signed-in user, including the id and type that
      * handleNewToken and the broadcast receiver read.
      */
     fun clearCurrentUserData() {
        preferencesHelper.setCurrentUserId(null)
        preferencesHelper.setCurrentUserType(null)
        preferencesHelper.setCurrentUserName(null)
        preferencesHelper.setCurrentUserFullName(null)
        preferencesHelper.setCurrentUserEmail(null)
        preferencesHelper.setCurrentClientId(null)
        preferencesHelper.setCurrentPhotoUrl(null)

    }

}
