package com.bravolin.app.authentication

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.QuerySnapshot
import com.bravolin.app.R
import com.bravolin.app.data.firebase.FirebaseHelper
import com.bravolin.app.data.models.User
import com.bravolin.app.data.models.UserType
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.service.MessagingTokenHelper
import com.bravolin.app.ui.general.splash.openActivity
import com.bravolin.app.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_authentication.*
import org.koin.android.ext.android.inject

/**
 * Signs in a client admin or client assistant with the username and password stored on the user
 * document, then opens the main screen.
 */
class AuthenticationActivity : AppCompatActivity() {

    private val firebaseHelper: FirebaseHelper by inject()
    private val preferenceHelper: PreferenceHelper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        btnSignIn.setOnClickListener {
            signIn()
        }
    }

    private fun signIn() {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString()
        if (username.isBlank()) {
            etUsername.error = "Required Field"
            return
        }
        if (password.isBlank()) {
            etPassword.error = "Required Field"
            return
        }
        setLoading(true)
        firebaseHelper.getUserByUsernameAndPassword(username, password)
            .addOnSuccessListener { handleUsersReceived(it) }
            .addOnFailureListener { handleFailure(it) }
    }

    private fun handleUsersReceived(querySnapshot: QuerySnapshot) {
        val users = querySnapshot.map { document ->
            document.toObject(User::class.java).also { it.id = document.id }
        }.filter { !it.isDeleted }
        // Only client users may sign in to this app; shop staff accounts are turned away.
        val user = users.firstOrNull {
            it.userType == UserType.CLIENT_ADMIN.name || it.userType == UserType.CLIENT_ASSISTANT.name
        }
        if (user == null) {
            setLoading(false)
            val message = if (users.isEmpty()) "Wrong username or password"
            else "This account can't sign in to the client app"
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            return
        }
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.email, user.password)
            .addOnSuccessListener { handleSignedIn(user) }
            .addOnFailureListener { handleFailure(it) }
    }

    private fun handleSignedIn(user: User) {
        preferenceHelper.setCurrentUserId(user.id)
        preferenceHelper.setCurrentUserType(user.userType)
        preferenceHelper.setCurrentUserName(user.username)
        preferenceHelper.setCurrentUserFullName(user.name)
        preferenceHelper.setCurrentUserEmail(user.email)
        preferenceHelper.setCurrentClientId(user.clientId)
        preferenceHelper.setCurrentPhotoUrl(user.photoUrl)
        // The token is attached to the user just stored, so push messages reach this device.
        firebaseHelper.retrieveCurrentInstanceToken().addOnSuccessListener {
            MessagingTokenHelper.handleNewToken(it.token)
        }
        openActivity(MainActivity::class.java)
        finish()
    }

    private fun handleFailure(exception: Exception) {
        setLoading(false)
        exception.message?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
    }

    private fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.INVISIBLE
        btnSignIn.isEnabled = !loading
    }
}
