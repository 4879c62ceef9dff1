/*
 * Builds a Notification.Builder through the mode-5 SecureStorage constructor and checks what
 * reaches the built notification. The title, text, channel and visible actions must appear on it,
 * while invisible actions must appear only in the car extensions bundle held in key.
 */
package unnamed

import android.app.Notification
import android.os.Bundle

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @Test
    fun argsBecomeBuilderAndCarExtras() {
        val args = NotificationArgs(RuntimeEnvironment.getApplication(), "alerts")
        args.contentTitle = "Title"
        args.contentText = "Text"
        @Suppress("DEPRECATION")
        args.notification.icon = android.R.drawable.ic_dialog_info
        // The action has no icon, so the test expects iconResId to become the icon of the built
        // action.
        args.actions.add(NotificationAction(null, android.R.drawable.ic_menu_send, "Reply", null))
        args.invisibleActions.add(NotificationAction(null, android.R.drawable.ic_menu_view, "Open", null))

        val storage = SecureStorage(args)
        val notification = (storage.cipher as Notification.Builder).build()

        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("alerts", notification.channelId)
        assertEquals("Reply", notification.actions.single().title.toString())
        assertEquals(android.R.drawable.ic_menu_send, notification.actions.single().getIcon().resId)
        // Invisible actions are keyed by index as a string, "0" for the first, and each stores its
        // icon as an int resource id.
        val invisible =
            (storage.key as Bundle).getBundle("android.car.EXTENSIONS")!!.getBundle("invisible_actions")!!.getBundle("0")!!
        assertEquals("Open", invisible.getCharSequence("title").toString())
        assertEquals(android.R.drawable.ic_menu_view, invisible.getInt("icon"))
    }
}
