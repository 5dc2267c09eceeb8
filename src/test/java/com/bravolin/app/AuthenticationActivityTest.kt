package com.bravolin.app

import com.bravolin.app.authentication.AuthenticationActivity
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.User
import com.bravolin.app.data.models.UserType
import com.bravolin.app.ui.main.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.android.synthetic.main.activity_authentication.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AuthenticationActivityTest : AppTest() {

    private val screen by lazy { Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get() }

    private fun signInWith(username: String, password: String) {
        screen.etUsername.setText(username)
        screen.etPassword.setText(password)
        screen.btnSignIn.performClick()
        idle()
    }

    private fun assertStayedSignedOut() {
        assertEquals("", prefs.getCurrentUserId())
        assertEquals("", prefs.getCurrentUserType())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun clientUserSignsIn() {
        val clientId = addClient()
        val id = addUser("sara", UserType.CLIENT_ASSISTANT, clientId)
        signInWith("sara", "secret")
        assertEquals(listOf(id, "CLIENT_ASSISTANT", "sara", "Name sara", "sara@shop.test", clientId, PHOTO),
            with(prefs) { listOf(getCurrentUserId(), getCurrentUserType(), getCurrentUserName(), getCurrentUserFullName(),
                getCurrentUserEmail(), getCurrentClientId(), getCurrentPhotoUrl()) })
        assertEquals(id, FirebaseAuth.getInstance().currentUser!!.uid)
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        assertEquals(listOf(token), db.collection(FirestorePaths.usersPath).document(id).get().result.toObject(User::class.java)!!.tokens)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyFieldShowsErrorAndSendsNothing() {
        addUser("sara", UserType.CLIENT_ADMIN, addClient())
        signInWith("", "secret")
        assertEquals("Required Field", screen.etUsername.error)
        signInWith("sara", "")
        assertEquals("Required Field", screen.etPassword.error)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertStayedSignedOut()
    }

    @Test
    fun wrongPasswordOtherTypeAndDeletedUserStayOnScreen() {
        val clientId = addClient()
        addUser("sara", UserType.CLIENT_ADMIN, clientId)
        signInWith("sara", "wrong")
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
        assertStayedSignedOut()

        addUser("shop", UserType.ADMIN)
        signInWith("shop", "secret")
        assertEquals("This account can't sign in to the client app", ShadowToast.getTextOfLatestToast())
        assertStayedSignedOut()

        val omar = addUser("omar", UserType.CLIENT_ADMIN, clientId)
        db.collection(FirestorePaths.usersPath).document(omar).update(mapOf("is_deleted" to true))
        ShadowToast.reset()
        signInWith("omar", "secret")
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
        assertStayedSignedOut()
    }
}
