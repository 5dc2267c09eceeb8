/*
 * Calls BravoLinMessagingService.onNewToken with "fresh" and checks where the token lands in the
 * users collection. With someone signed in, the token moves to that user and leaves any other
 * holder, whose other tokens stay. With nobody signed in, nothing is written.
 */
package com.bravolin.app

import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.User
import com.bravolin.app.data.models.UserType
import com.bravolin.app.service.BravoLinMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MessagingServiceTest : AppTest() {

    private fun tokens(id: String) = db.collection(FirestorePaths.usersPath).document(id).get().result.toObject(User::class.java)!!.tokens

    private fun newToken() {
        Robolectric.buildService(BravoLinMessagingService::class.java).create().get().onNewToken("fresh")
        idle()
    }

    @Test
    fun newTokenMovesToSignedInUser() {
        signedInClientAdmin()
        val other = addUser("omar", UserType.CLIENT_ASSISTANT, clientId)
        db.collection(FirestorePaths.usersPath).document(other).update(mapOf("tokens" to listOf("old", "fresh")))
        newToken()
        assertEquals(listOf("fresh"), tokens(userId))
        assertEquals(listOf("old"), tokens(other))
        // The shop admin's list stays empty, so the token is given only to the signed-in user.
        assertEquals(emptyList<String>(), tokens(adminId))
    }

    @Test
    fun nobodySignedInWritesNothing() {
        val other = addUser("omar", UserType.CLIENT_ASSISTANT, addClient())
        db.collection(FirestorePaths.usersPath).document(other).update(mapOf("tokens" to listOf("fresh")))
        newToken()
        assertEquals(listOf("fresh"), tokens(other))
    }
}
