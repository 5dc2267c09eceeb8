package com.bravolin.app

import com.bravolin.app.authentication.AuthenticationActivity
import com.bravolin.app.ui.general.splash.SplashActivity
import org.junit.Assert.assertEquals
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
}
