/*
 * Exercises the loading path of a SecureStorage built over a StateHolder and a list of
 * initialisers, and the job listening of the instance built over a ServiceContainer. Loading must
 * read once, apply the initialisers once, and stay pending when the read throws. A completed job
 * must tell the Dispatcher and close the instance's channel.
 */
package unnamed

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateTest {
    @Test
    fun ensureLoadedRunsInitialisersOnce() =
        runBlocking {
            var reads = 0
            val holder = StateHolder { ++reads }
            // One read gives 1, then (1 + 1) * 10 = 20; the second ensureLoaded neither reads nor
            // applies them again.
            val initialisers = listOf<(Any?) -> Any?>({ it as Int + 1 }, { it as Int * 10 })
            val storage = SecureStorage(holder, initialisers)

            storage.ensureLoaded()
            storage.ensureLoaded()
            assertEquals(1, reads)
            assertEquals(20, holder.state.value)
            // A later emitState reads afresh, without the initialisers.
            storage.emitState()
            assertEquals(2, holder.state.value)
        }

    @Test
    fun failedReadStaysPendingAndRetries() {
        var failures = 1
        // The first read throws and the second returns "data".
        val holder = StateHolder { if (failures-- > 0) throw IllegalStateException("not ready") else "data" }
        val storage = SecureStorage(holder, emptyList<Any>())

        assertThrows(IllegalStateException::class.java) { runBlocking { storage.ensureLoaded() } }
        // After the failure, the ChannelState in cipher is still PendingState, so the next
        // ensureLoaded tries again.
        assertSame(PendingState, ResourceRegistry.state.get(storage.cipher as ChannelState))
        runBlocking { storage.ensureLoaded() }
        assertEquals("data", holder.state.value)
    }

    @Test
    fun completedJobNotifiesAndClosesChannel() {
        val job = ChannelState(true)
        val causes = ArrayList<Throwable?>()
        val provider = object : ValueProvider {}
        val storage = SecureStorage(ServiceContainer(mapOf(Keys.JOB to job)), Dispatcher { causes.add(it) }, provider)
        assertTrue(causes.isEmpty())

        job.complete(Unit)
        // A normal completion reaches the Dispatcher as a null cause.
        assertEquals(listOf<Throwable?>(null), causes)
        assertTrue((storage.random as Channel<*>).isClosedForSend)
        // Registered after completion, the callback runs at once.
        val late = SecureStorage(ServiceContainer(mapOf(Keys.JOB to job)), Dispatcher { causes.add(it) }, provider)
        assertEquals(2, causes.size)
        assertTrue((late.random as Channel<*>).isClosedForSend)
    }

    @Test
    fun containerWithoutJobRegistersNothing() {
        // The Dispatcher throws if it is ever called, so the test fails should anything run
        // without a job in the context.
        val storage = SecureStorage(ServiceContainer(emptyMap()), Dispatcher { throw AssertionError() }, object : ValueProvider {})
        assertFalse((storage.random as Channel<*>).isClosedForSend)
    }
}
