/*
 * Seeds four notifications under the signed-in user and opens NotificationsActivity through
 * MainActivity's notifications menu item. It reads the list back from both the recycler and the
 * store. One test checks newest-first order, that the deleted entry is hidden and that shown
 * entries are marked seen. The other checks that clearing all flags every stored notification as
 * deleted and empties the list.
 */
package com.bravolin.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.Notification
import com.bravolin.app.ui.main.MainActivity
import com.bravolin.app.ui.navigation.home.NotificationsActivity
import kotlinx.android.synthetic.main.activity_notifications.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

class NotificationsActivityTest : AppTest() {

    private val notifications get() = db.collection(FirestorePaths.usersPath).document(userId).collection("notifications")

    // Document ids run against the dates, so the stored order is not the newest-first order.
    private fun seed() {
        // minutes becomes a date that many minutes after the epoch. Among the shown entries, a (3)
        // is newest and b (1) is oldest; d (4) is already deleted.
        for ((id, header, minutes, seen, deleted) in listOf(
            Row("a", "Newest", 3, false, false), Row("b", "Oldest", 1, true, false),
            Row("c", "Middle", 2, false, false), Row("d", "Gone", 4, false, true)
        )) notifications.document(id).set(Notification(header, "body", "NEW_TASK_CREATED", Date(minutes * 60_000L), seen, deleted, "", ""))
    }

    private data class Row(val id: String, val header: String, val minutes: Int, val seen: Boolean, val deleted: Boolean)

    private fun open(): NotificationsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        shadowOf(main).clickMenuItem(R.id.notifications)
        /**
         * The intent started by the menu click is reused, so the screen gets whatever extras
         * MainActivity put in it.
         */
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        return screen
    }

    private fun NotificationsActivity.headers(): List<String> {
        // Without a measure and layout pass, the recycler has no children to read.
        rvNotifications.measure(0, 0); rvNotifications.layout(0, 0, 1000, 2000)
        return (0 until rvNotifications.childCount).map { rvNotifications.getChildAt(it).findViewById<TextView>(R.id.tvHeader).text.toString() }
    }

    private fun stored() = notifications.get().result.documents.associate { it.id to it.toObject(Notification::class.java)!! }

    @Test
    fun homeMenuOpensTheNotificationsNewestFirstAndMarksThemSeen() {
        signedInClientAdmin()
        seed()
        val screen = open()
        assertEquals(listOf("Newest", "Middle", "Oldest"), screen.headers())
        // d was deleted and never listed, so it stays unseen.
        assertEquals(mapOf("a" to true, "b" to true, "c" to true, "d" to false), stored().mapValues { it.value.isSeen })

        screen.btnBack.performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun clearAllConfirmedFlagsEveryNotificationDeleted() {
        signedInClientAdmin()
        seed()
        val screen = open()
        screen.btnClearAll.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // d was already deleted; all four end up flagged.
        assertEquals(listOf("a", "b", "c", "d").associateWith { true }, stored().mapValues { it.value.isDeleted })
        assertEquals(emptyList<String>(), screen.headers())
    }
}
