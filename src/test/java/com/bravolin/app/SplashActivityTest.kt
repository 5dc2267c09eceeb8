/*
 * Checks SplashActivity's routing. With nothing stored it starts AuthenticationActivity. With a
 * stored user type of either client role it starts MainActivity and finishes. The update dialog
 * test calls the private showDialog, then shows that back cannot dismiss the dialog and that its
 * positive button opens this package's store listing.
 */
package com.bravolin.app

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.bravolin.app.authentication.AuthenticationActivity
import com.bravolin.app.data.models.UserType
import com.bravolin.app.ui.general.splash.MyAlertDialogFragment
import com.bravolin.app.ui.general.splash.SplashActivity
import com.bravolin.app.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplashActivityTest : AppTest() {

    @Test
    fun nobodySignedInGoesToSignIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1)
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedClientUserGoesToMain() {
        for (type in listOf(UserType.CLIENT_ADMIN, UserType.CLIENT_ASSISTANT)) {
            // Only the user type is written to prefs before each launch; no sign-in happens in
            // this test.
            prefs.setCurrentUserType(type.name)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            idle(1)
            // The type name is the assertion message, so a failure shows which role broke.
            assertEquals(type.name, MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
            assertTrue(splash.isFinishing)
        }
    }

    @Test
    fun updateDialogIsNotCancelableAndOpensStoreListing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // showDialog is private, so it is made accessible and invoked by reflection.
        SplashActivity::class.java.getDeclaredMethod("showDialog").apply { isAccessible = true }.invoke(splash)
        idle()
        val dialog = (splash.supportFragmentManager.findFragmentByTag("dialog") as MyAlertDialogFragment).dialog as AlertDialog
        // Back on the dialog must leave it showing.
        dialog.onBackPressed()
        idle()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val store = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${splash.packageName}", store.dataString)
    }
}
