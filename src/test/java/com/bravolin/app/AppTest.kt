package com.bravolin.app

import android.os.Looper
import com.bravolin.app.data.AppRepository
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.Client
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.Notification
import com.bravolin.app.data.models.NotificationType
import com.bravolin.app.data.models.User
import com.bravolin.app.data.models.UserType
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.service.MessagingTokenHelper
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.PicassoProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the app as it is joined: BravoLinApplication starts Koin, data lives in the stand-in
 * backend, which is emptied after every test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    protected val prefs: PreferenceHelper get() = GlobalContext.get().koin.get()

    @Before
    fun setUpHost() {
        // Android creates the manifest's providers at start-up; this host leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // These objects outlive a test and are bound to the previous test's Koin, used or not.
        for (holder in listOf(AppRepository, MessagingTokenHelper)) {
            for (field in holder.javaClass.declaredFields.filter { it.name.endsWith("\$delegate") }) {
                field.isAccessible = true
                val lazy = field.get(holder) as Lazy<*>
                val getter = "get" + field.name.removeSuffix("\$delegate").replaceFirstChar { it.uppercase() }
                val type = holder.javaClass.declaredMethods.first { it.name.substringBefore('$') == getter }.returnType
                lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
                    .set(lazy, GlobalContext.get().koin.get<Any>(type.kotlin, null, null))
            }
        }
    }

    @After
    fun tearDown() {
        db.clearPersistence()
        FirebaseAuth.getInstance().signOut()
        AppRepository.removeAllObservers()
        AppRepository.tasks = mutableListOf()
        AppRepository.client = null
        stopKoin()
    }

    protected fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    protected fun addClient(client: Client = Client(clientName = "Acme", photoUrl = PHOTO, designSizes = mutableListOf("A4", "Story"))): String =
        db.collection(FirestorePaths.clientsPath).add(client).result.id

    protected fun addUser(username: String, type: UserType, clientId: String = ""): String {
        val user = User("", "$username@shop.test", username, "secret", "Name $username", type.name, clientId, PHOTO, false, mutableListOf())
        return db.collection(FirestorePaths.usersPath).add(user).result.id
    }

    protected fun addTask(task: ClientTask): String = db.collection(FirestorePaths.tasksPath).add(task).result.id

    protected lateinit var clientId: String
    protected lateinit var userId: String
    protected lateinit var adminId: String

    /** One client, its CLIENT_ADMIN user, signed in, and one ADMIN user of the shop. */
    protected fun signedInClientAdmin() {
        clientId = addClient()
        userId = addUser("sara", UserType.CLIENT_ADMIN, clientId)
        adminId = addUser("shop", UserType.ADMIN)
        signIn(userId)
    }

    protected fun notifications(user: String) =
        db.collection("${FirestorePaths.usersPath}/$user/notifications").get().result.map { it.toObject(Notification::class.java) }

    /** Each ADMIN user holds one notification of [type] about [taskId]; the client user none. */
    protected fun assertOnlyAdminsNotified(type: NotificationType, taskId: String, vararg otherAdmins: String) {
        for (admin in listOf(adminId, *otherAdmins)) {
            val sent = notifications(admin).single()
            assertEquals(type.name to taskId, sent.type to sent.extra)
        }
        assertTrue(notifications(userId).isEmpty())
    }

    /** A later change to the client document, which must not send anything again. */
    protected fun renameClient() {
        db.collection(FirestorePaths.clientsPath).document(clientId).update(mapOf("client_name" to "Acme Ltd"))
        idle()
    }

    /** Signs a stored user in the way the sign-in screen leaves it. */
    protected fun signIn(userId: String) {
        val user = db.collection(FirestorePaths.usersPath).document(userId).get().result.toObject(User::class.java)!!
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.email, user.password).result
        prefs.setCurrentUserId(userId)
        prefs.setCurrentUserType(user.userType)
        prefs.setCurrentUserFullName(user.name)
        prefs.setCurrentUserEmail(user.email)
        prefs.setCurrentClientId(user.clientId)
        prefs.setCurrentPhotoUrl(user.photoUrl)
    }

    companion object {
        const val PHOTO = "android.resource://com.bravolin.app/drawable/logo_large"
    }
}
