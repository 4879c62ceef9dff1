package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The state of a ResourceRegistry until it completes. */
object PendingState

/** Something that completes once with a result and tells the callbacks registered on it. */
open class ResourceRegistry {
    @Volatile
    @JvmField
    var current: Any? = PendingState

    /**
     * Read and written only inside synchronized(this).
     */
    private val callbacks = ArrayList<CallbackWrapper>()

    /**
     * Runs the callback once when this completes. When it has already completed, the callback
     * runs at once if value is true, and never otherwise.
     */
    fun onCompletion(value: Boolean, callback: CallbackWrapper) {
        val result =
            synchronized(this) {
                // finish takes the same lock, so a callback is either queued before completion or
                // sees the result here; it is never lost.
                if (current is PendingState) {
                    callbacks.add(callback)
                    return
                }
                current
            }
        if (value) {
            // A result that is not a Throwable, such as Unit, is heard as a null cause.
            callback.invoke(result as? Throwable)
        }
    }

    /**
     * Moves from PendingState to result, once; the callbacks hear the result as cause when it is a
     * Throwable, else null. Returns false when this had already completed.
     */
    protected fun finish(result: Any?): Boolean {
        val waiting =
            synchronized(this) {
                // A second finish fails here, returns false and notifies no one.
                if (!state.compareAndSet(this, PendingState, result)) {
                    return false
                }
                // Copied and cleared under the lock, then run outside it, so each queued callback
                // runs once and never while the lock is held.
                callbacks.toList().also { callbacks.clear() }
            }
        for (callback in waiting) {
            callback.invoke(result as? Throwable)
        }
        return true
    }

    companion object {
        @JvmField
        val state: AtomicReferenceFieldUpdater<ResourceRegistry, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(ResourceRegistry::class.java, Any::class.java, "current")
    }
}

/** A ResourceRegistry that its owner completes; every caller creates it active. */
class ChannelState(
    active: Boolean,
) : ResourceRegistry() {
    fun complete(value: Any?): Boolean = finish(value)

    /** With a parent, completes when the parent does, with its result; null leaves it alone. */
    fun initParent(parent: ResourceRegistry?) {
        // The callback runs only after the parent completed, so parent.current is its result,
        // never PendingState.
        parent?.onCompletion(true, CallbackWrapper(0) { finish(parent.current) })
    }
}

/** A completion callback; id tells the kind of callback and is not read. */
class CallbackWrapper(
    id: Int,
    private val callback: (Throwable?) -> Unit,
) {
    fun invoke(cause: Throwable?) {
        callback(cause)
    }
}

/** On completion, tells the Dispatcher the cause, then closes the actor's channel. */
class StateListener(
    private val dispatcher: Dispatcher,
    private val actor: SecureStorage,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The dispatcher hears the cause before the channel closes; receivers then get the same
        // cause.
        dispatcher.dispatch(cause)
        (actor.random as Channel<*>).close(cause)
    }
}

/** What a mode-7 instance runs in; its context may hold a job under Keys.JOB. */
class ServiceContainer(
    private val context: Map<String, Any?>,
) {
    fun getContext(): Map<String, Any?> = context
}

object Keys {
    const val JOB = "job"
}

/** Hears the cause when a mode-7 instance's job completes; null when it completed normally. */
fun interface Dispatcher {
    fun dispatch(cause: Throwable?)
}

/** The data source a mode-7 instance holds. */
interface ValueProvider

/** Reads data with read and keeps the last loaded value in state. */
class StateHolder(
    private val read: () -> Any?,
) {
    @JvmField
    val state = State()

    /**
     * Mutex is not reentrant: reading with locked false while holding it would wait forever, so
     * StateTask passes true.
     */
    private val mutex = Mutex()

    fun runner(): StateHolder = this

    /** Runs the task under the holder's Mutex. */
    suspend fun run(task: StateTask): Any? = mutex.withLock { task.invoke() }

    class State {
        @Volatile
        @JvmField
        var value: Any? = null

        fun update(value: Any?) {
            this.value = value
        }
    }

    companion object {
        /** Reads the data, taking the holder's Mutex when the caller does not hold it already. */
        @JvmStatic
        suspend fun load(holder: StateHolder, locked: Boolean): Any? =
            if (locked) holder.read() else holder.mutex.withLock { holder.read() }
    }
}

/**
 * Loads the data, unless it is given, and passes it through each initialiser that storage.random
 * holds, in order. The initialisers are dropped after they run, so that they run once.
 */
class StateTask(
    private val holder: StateHolder,
    private val storage: SecureStorage,
    private val data: Any?,
) {
    suspend fun invoke(): Any? {
        // Given data skips the read; null data always triggers one.
        var result = data ?: StateHolder.load(holder, true)
        @Suppress("UNCHECKED_CAST")
        (storage.random as List<(Any?) -> Any?>?)?.forEach { result = it(result) }
        // Reached only when no initialiser threw; after a throw the list stays, so the next run
        // retries them all.
        storage.random = null
        return result
    }
}
