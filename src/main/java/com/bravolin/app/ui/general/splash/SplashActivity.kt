/*
 * Decides where the app goes after the splash screen. On each resume it asks the Play in-app
 * update API whether a newer build exists. If one does, it shows a non-cancelable update dialog.
 * Otherwise, after a one-second delay, client admin and assistant users go to the main screen and
 * everyone else goes to authentication. Delayed opens are posted to a shared Handler that onPause
 * clears, so leaving the screen cancels the jump and the next resume checks again.
 */
package com.bravolin.app.ui.general.splash

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import com.bravolin.app.R
import com.bravolin.app.authentication.AuthenticationActivity
import com.bravolin.app.data.models.UserType
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.ui.main.MainActivity
import org.koin.android.ext.android.getKoin

@Suppress("PrivatePropertyName", "PropertyName", "UNCHECKED_CAST")
class SplashActivity : AppCompatActivity() {

    private val preferenceHelper: PreferenceHelper by lazy { getKoin().rootScope.get() }
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)


    }

    override fun onResume() {
        super.onResume()

        // The check runs on every resume, not in onCreate, so coming back from the store or
        // another app repeats it.
        val appUpdateManager = AppUpdateManagerFactory.create(applicationContext)

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE
            ) {
                // No route is scheduled on this branch, so the user stays on the splash screen
                // until the dialog's button sends them to the store.
                showDialog()
            }
            else{
                // The stored type is matched by enum name, and any other value, including an unset
                // one, falls to the else branch.
                when (preferenceHelper.getCurrentUserType()) {
                    UserType.CLIENT_ADMIN.name -> {
                        openActivityWithDelay(MainActivity::class.java)
                    }
                    UserType.CLIENT_ASSISTANT.name -> {
                        openActivityWithDelay(MainActivity::class.java)
                    }
                    else -> {
                        openActivityWithDelay(AuthenticationActivity::class.java)
                    }
                }
            }
        }.addOnFailureListener{
            // If the update info can't be fetched, routing goes ahead as if no update were
            // available.
            when (preferenceHelper.getCurrentUserType()) {
                UserType.CLIENT_ADMIN.name -> {
                    openActivityWithDelay(MainActivity::class.java)
                }
                UserType.CLIENT_ASSISTANT.name -> {
                    openActivityWithDelay(MainActivity::class.java)
                }
                else -> {
                    openActivityWithDelay(AuthenticationActivity::class.java)
                }
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // A pending open is dropped here; the next resume routes again.
        handler.removeCallbacksAndMessages(null)
    }

   /**
    * Called from MyAlertDialogFragment, and it falls back to the web store page when nothing can
    * handle the market scheme.
    */
   fun openPlayStore() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    private fun <T> openActivityWithDelay(activity: Class<T>) {
        // The posted block runs after screenDelayMillis unless onPause removes it first.
        handler.postDelayed({
            openActivity(activity)
            // finish() takes the splash off the back stack, so pressing Back on the next screen
            // doesn't return here.
            finish()
        }, screenDelayMillis)


    }


    private fun showDialog() {
        val alertDialogFragment = MyAlertDialogFragment.newInstance()
        alertDialogFragment.isCancelable = false
        alertDialogFragment.show(supportFragmentManager, "dialog")

    }

    companion object {
        private const val screenDelayMillis: Long = 1000
    }
}

fun <T> AppCompatActivity.openActivity(cls: Class<T>) {
    startActivity(Intent(this, cls))
}
