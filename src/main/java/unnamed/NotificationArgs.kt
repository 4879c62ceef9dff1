package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle

import androidx.core.graphics.drawable.IconCompat

/**
 * What the mode-5 constructor builds a notification from. Each field starts at the value a fresh
 * platform builder holds.
 */
class NotificationArgs(
    @JvmField val context: Context,
    @JvmField val channelId: String?,
) {
    /** Legacy settings such as the small icon, sound and flags; its `when` is now. */
    @JvmField
    val notification = Notification()

    @JvmField
    var contentTitle: CharSequence? = null

    @JvmField
    var contentText: CharSequence? = null

    @JvmField
    var contentIntent: PendingIntent? = null

    @JvmField
    var largeIcon: IconCompat? = null

    @JvmField
    var number = 0

    /**
     * The system ignores this from SDK 26 on, where the channel's importance rules instead.
     */
    @JvmField
    var priority = Notification.PRIORITY_DEFAULT

    @JvmField
    var color = Notification.COLOR_DEFAULT

    /**
     * On a secure lock screen only a redacted form of a private notification shows.
     */
    @JvmField
    var visibility = Notification.VISIBILITY_PRIVATE

    @JvmField
    var showWhen = true

    @JvmField
    var localOnly = false

    @JvmField
    var allowSystemGeneratedContextualActions = true

    @JvmField
    var extras: Bundle? = null

    @JvmField
    val actions = ArrayList<NotificationAction>()

    /** Kept only in the car extensions bundle. */
    @JvmField
    val invisibleActions = ArrayList<NotificationAction>()

    @JvmField
    var people: ArrayList<String>? = null

    /** Persons are not supported: the constructor throws when one is given. */
    @JvmField
    val personList = ArrayList<Any>()
}

/** An action of the notification; without an icon, iconResId gives one. */
class NotificationAction(
    @JvmField var icon: IconCompat?,
    @JvmField val iconResId: Int,
    @JvmField val title: CharSequence?,
    @JvmField val actionIntent: PendingIntent?,
) {
    @JvmField
    var extras: Bundle? = null

    /**
     * true lets the system offer generated replies to this action's remote inputs.
     */
    @JvmField
    var allowGeneratedReplies = true

    @JvmField
    var showsUserInterface = true
}

/** Channel settings of SDK 26 on: each reset gives back the platform default. */
object ChannelHelper {
    /**
     * This constructor exists from SDK 26 on; a null channelId gives a builder without a channel.
     */
    fun createBuilder(context: Context, channelId: String?): Notification.Builder = Notification.Builder(context, channelId)

    fun resetBadgeIconType(builder: Notification.Builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
    }

    fun resetSettingsText(builder: Notification.Builder) {
        builder.setSettingsText(null)
    }

    fun resetShortcutId(builder: Notification.Builder) {
        builder.setShortcutId(null)
    }

    fun resetTimeout(builder: Notification.Builder) {
        // 0 means no timeout, so the notification is never cancelled after a delay.
        builder.setTimeoutAfter(0)
    }

    fun resetGroupAlertBehavior(builder: Notification.Builder) {
        // GROUP_ALERT_ALL lets every notification of a group make sound or vibration.
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL)
    }
}

object BuilderApi28Helper {
    /** SEMANTIC_ACTION_NONE, the 0 that the extras record. */
    fun applySemanticAction(actionBuilder: Notification.Action.Builder) {
        actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE)
    }
}

object BuilderApi29Helper {
    fun clearContextual(actionBuilder: Notification.Action.Builder) {
        // Contextual actions are shown apart from the normal ones, so false keeps the action in
        // the normal row.
        actionBuilder.setContextual(false)
    }

    fun setAllowSystemGeneratedContextualActions(builder: Notification.Builder, allowed: Boolean) {
        builder.setAllowSystemGeneratedContextualActions(allowed)
    }

    fun clearBubbleMetadata(builder: Notification.Builder) {
        // Without bubble metadata the notification is never shown as a bubble.
        builder.setBubbleMetadata(null)
    }
}

object BuilderApi31Helper {
    fun clearAuthenticationRequired(actionBuilder: Notification.Action.Builder) {
        // false lets the action run from the lock screen without the user unlocking first.
        actionBuilder.setAuthenticationRequired(false)
    }
}

object BuilderApi36Helper {
    fun configure(builder: Notification.Builder) {
        // SDK 35 has no API-36 setter, and a new builder already holds the defaults.
    }
}

/** Forwards log lines while an instance's key holds one. */
class Reporter {
    companion object {
        @JvmStatic
        fun prepare() {
            // Nothing to prepare: the caller throws straight after, as persons are not supported.
        }
    }
}
