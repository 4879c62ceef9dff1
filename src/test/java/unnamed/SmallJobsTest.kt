/*
 * Covers the smaller jobs of SecureStorage: the shared instance and its permission checks, the
 * location of the engine library file, forwarding of log lines, and building a Spannable from span
 * entries, a URL and a locale.
 */
package unnamed

import android.content.Context
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SmallJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun permissionsAreCheckedOnceEach() {
        // Clearing instance first makes getInstance build a new one, which later calls must return
        // again.
        SecureStorage.instance = null
        val storage = SecureStorage.getInstance()
        assertSame(storage, SecureStorage.getInstance())

        assertFalse(storage.hasAccessNetworkStatePermission(context))
        shadowOf(context).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK")
        // After the grant, the network-state check still answers false because its first answer is
        // kept. The wake-lock check is asked for the first time only now, so it sees the grant.
        assertFalse(storage.hasAccessNetworkStatePermission(context))
        assertTrue(storage.hasWakeLockPermission(context))
    }

    @Test
    fun libraryFileIsInPrivateLibDirectory() {
        val file = SecureStorage(6).libraryFile(context)
        // The file must lie in the app-private "lib" directory that getDir returns.
        assertEquals("libflutter.so", file.name)
        assertEquals(context.getDir("lib", Context.MODE_PRIVATE), file.parentFile)
    }

    @Test
    fun logIsForwardedOnlyWithReporter() {
        // Without a Reporter in the fourth slot nothing reaches the log. With one, the format is
        // applied first, so 1234.5 under "%,.2f" gives "1,234.50 items".
        SecureStorage(null, null, null, null, 0).log("%d skipped", 1)
        assertTrue(ShadowLog.getLogsForTag("FlutterJNI").isEmpty())

        SecureStorage(null, null, null, Reporter(), 0).log("%,.2f items", 1234.5)
        assertEquals(listOf("1,234.50 items"), ShadowLog.getLogsForTag("FlutterJNI").map { it.msg })
    }

    @Test
    fun spannableHasEntrySpansThenWholeTextSpans() {
        val entries = listOf(LanguageSpanEntry(0, 5, "fr"), SpanEntry(6, 11, SpanType.SPELL_OUT))
        val text = SecureStorage("Salut world", entries, "https://example.org", "en-US").buildSpannable()!!

        val locales =
            text.getSpans(0, text.length, LocaleSpan::class.java).map {
                Triple(text.getSpanStart(it), text.getSpanEnd(it), it.locale!!.toLanguageTag())
            }
        // The French entry covers 0 to 5 and the whole-text locale covers 0 to 11. The SPELL_OUT
        // entry becomes a verbatim TtsSpan, and the URL spans all 11 characters.
        assertEquals(setOf(Triple(0, 5, "fr"), Triple(0, 11, "en-US")), locales.toSet())
        val tts = text.getSpans(0, text.length, TtsSpan::class.java).single()
        assertEquals(listOf(6, 11, TtsSpan.TYPE_VERBATIM), listOf(text.getSpanStart(tts), text.getSpanEnd(tts), tts.type))
        val url = text.getSpans(0, text.length, URLSpan::class.java).single()
        assertEquals(listOf(0, 11, "https://example.org"), listOf(text.getSpanStart(url), text.getSpanEnd(url), url.url))
    }

    @Test
    fun spannableWithoutTextOrWithEmptyUrlAndLocale() {
        // Mode 10 without text gives null, and an empty URL and locale add no spans at all.
        assertNull(SecureStorage(null, null, null, null, 10).buildSpannable())
        val text = SecureStorage("plain", emptyList(), "", "").buildSpannable()!!
        assertEquals("plain", text.toString())
        assertEquals(0, text.getSpans(0, text.length, Any::class.java).size)
    }
}
