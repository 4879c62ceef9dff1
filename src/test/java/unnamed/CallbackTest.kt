/*
 * Checks how a SecureStorage built as a migration callback passes results on to a ResultCallback,
 * and how one built from providers resolves them. Each migration first writes a value into the
 * "migrated" preferences, so a test can see whether a failure deleted it. RecordingCallback keeps
 * every result and failure for the asserts.
 */
package unnamed

import android.content.Context
import java.util.concurrent.Executor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallbackTest {
    /**
     * Records each success and failure in order so a test can count them; get returns the callback
     * itself.
     */
    private class RecordingCallback : ResultCallback {
        val results = ArrayList<Any?>()
        val failures = ArrayList<Exception>()

        override fun onSuccess(result: Any?) {
            results.add(result)
        }

        override fun onFailure(exception: Exception) {
            failures.add(exception)
        }

        override fun get(): Any? = this
    }

    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("migrated", Context.MODE_PRIVATE)

    /**
     * Seeds the value "kept" before building, so that a later check finds it either still there or
     * gone; resetOnError goes into Options and decides which failure path the instance takes.
     */
    private fun migration(resetOnError: Boolean, callback: ResultCallback): SecureStorage {
        preferences.edit().putString("value", "kept").apply()
        return SecureStorage(StorageManager(Options(resetOnError)), callback, StorageBackend(preferences), "AES-GCM")
    }

    @Test
    fun successIsPassedOnWithoutResult() {
        val callback = RecordingCallback()
        // The result handed in is dropped: the callback hears exactly one success, and it is null.
        migration(false, callback).onSuccess("ignored")
        assertEquals(listOf<Any?>(null), callback.results)
    }

    @Test
    fun failureWithoutResetKeepsDataAndNamesAlgorithm() {
        val callback = RecordingCallback()
        val cause = IllegalStateException("bad data")
        migration(false, callback).onFailure(cause)

        // Without reset, exactly one failure arrives; it wraps the original cause, its message
        // names the algorithm string given to the constructor, and the seeded value survives.
        val reported = callback.failures.single()
        assertTrue(reported.message!!.contains("AES-GCM"))
        assertSame(cause, reported.cause)
        assertEquals("kept", preferences.getString("value", null))
    }

    @Test
    fun failureWithResetDeletesDataAndSucceeds() {
        val callback = RecordingCallback()
        migration(true, callback).onFailure(IllegalStateException("bad data"))

        // With reset, the stored values are gone and the failure turns into a single null success
        // with no failure reported.
        assertTrue(preferences.all.isEmpty())
        assertEquals(listOf<Any?>(null), callback.results)
        assertTrue(callback.failures.isEmpty())
    }

    @Test
    fun getResolvesProvidersIntoNewInstance() {
        val executor = Executor { it.run() }
        val repository = object : Repository {}
        val controlRepository = object : Repository {}
        val callback = RecordingCallback()
        fun provide(value: Any) = object : LazyProvider<Any> {
            override fun get(): Any = value
        }
        // Each get must build a mode-11 instance that holds the resolved executor in service, the
        // repositories in cipher and key, and the callback in random.
        val providers = SecureStorage(provide(executor), provide(repository), callback, provide(controlRepository), 1)

        val first = providers.get() as SecureStorage
        assertEquals(11, first.mode)
        assertSame(executor, first.service)
        assertSame(repository, first.cipher)
        assertSame(callback, first.random)
        assertSame(controlRepository, first.key)
        // Two calls give two distinct instances, so nothing is cached between them.
        assertNotSame(first, providers.get())
    }
}
