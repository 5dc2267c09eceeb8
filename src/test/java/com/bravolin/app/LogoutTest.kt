/*
 * Each test starts MainActivity through launchSignedIn, which writes the user's tokens before the
 * activity is built. It then logs out either through tapLogout's confirmation dialog or by
 * changing a backend flag while the screen runs. assertLoggedOut checks four places: the stored
 * tokens list is empty, seven profile prefs are blank, FirebaseAuth has no user, and the next
 * screen is the splash. The declined case checks the same places for the opposite result.
 */
package com.bravolin.app

import android.app.AlertDialog
import android.content.DialogInterface
import com.bravolin.app.authentication.AuthenticationActivity
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.User
import com.bravolin.app.ui.general.splash.SplashActivity
import com.bravolin.app.ui.main.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Logout from home's button, and the logouts MainActivity forces. */
class LogoutTest : AppTest() {

    /**
     * A getter, so the token is read again from the instance-id task's result each time it is
     * used.
     */
    private val token get() = FirebaseInstanceId.getInstance().instanceId.result.token
    /**
     * A getter, so the reference is rebuilt from the current userId on each use.
     */
    private val userDoc get() = db.collection(FirestorePaths.usersPath).document(userId)
    private lateinit var main: MainActivity

    /**
     * The tokens are written after sign-in and before the activity is built. An empty list sets up
     * a user that does not hold this device's token.
     */
    private fun launchSignedIn(deviceToken: List<String> = listOf(token)) {
        signedInClientAdmin()
        userDoc.update(mapOf("tokens" to deviceToken))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun assertLoggedOut() {
        // The user starts with this device's token, so an empty list shows that logout removed it.
        assertEquals(emptyList<String>(), userDoc.get().result.toObject(User::class.java)!!.tokens)
        with(prefs) {
            // All seven prefs are compared in one list, so a failure shows every leftover value at
            // once; each must be the empty string.
            assertEquals(List(7) { "" }, listOf(getCurrentUserId(), getCurrentUserType(), getCurrentUserName(), getCurrentUserFullName(),
                getCurrentUserEmail(), getCurrentClientId(), getCurrentPhotoUrl()))
        }
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logout goes through SplashActivity, which then decides the next screen.
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * button is a DialogInterface button constant, pressed on the latest dialog, which is the one
     * opened by btnLogout.
     */
    private fun tapLogout(button: Int) {
        main.findViewById<android.view.View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun confirmedLogoutSignsOutAndSplashRoutesToSignIn() {
        launchSignedIn()
        // The name is set after launch, so logout must also blank a value written just before it.
        prefs.setCurrentUserName("sara")
        tapLogout(DialogInterface.BUTTON_POSITIVE)
        assertLoggedOut()
        // A fresh splash after logout must route to sign-in, so the cleared state holds beyond the
        // logout itself.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1)
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutSignsOutWhenTheUserLacksTheDeviceToken() {
        // The user document holds no tokens, so there is nothing to remove, and logout must still
        // finish.
        launchSignedIn(emptyList())
        tapLogout(DialogInterface.BUTTON_POSITIVE)
        assertLoggedOut()
    }

    @Test
    fun declinedLogoutKeepsUserSignedIn() {
        launchSignedIn()
        tapLogout(DialogInterface.BUTTON_NEGATIVE)
        // Declining must leave the tokens, prefs and FirebaseAuth user as they were, and must
        // start no activity.
        assertEquals(listOf(token), userDoc.get().result.toObject(User::class.java)!!.tokens)
        assertEquals(userId, prefs.getCurrentUserId())
        assertEquals(userId, FirebaseAuth.getInstance().currentUser!!.uid)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun inactiveClientIsLoggedOut() {
        launchSignedIn()
        // No button is pressed. Setting is_active to false on the client while MainActivity runs
        // must log the user out by itself.
        db.collection(FirestorePaths.clientsPath).document(clientId).update(mapOf("is_active" to false))
        idle()
        assertLoggedOut()
    }

    @Test
    fun deletedUserIsLoggedOut() {
        launchSignedIn()
        // As with the inactive client, a deletion flag on the user document alone must end the
        // session.
        userDoc.update(mapOf("is_deleted" to true))
        idle()
        assertLoggedOut()
    }
}
