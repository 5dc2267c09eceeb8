/*
 * Forwards every new Firebase Cloud Messaging token to MessagingTokenHelper, which records it on
 * the signed-in user.
 */
package com.bravolin.app.service

import com.google.firebase.messaging.FirebaseMessagingService

class BravoLinMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        MessagingTokenHelper.handleNewToken(token)
    }

}
