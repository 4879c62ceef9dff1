package unnamed

import android.content.SharedPreferences

/** Hears that an operation succeeded. */
interface SuccessCallback {
    /**
     * result is whatever the operation produced and may be null; StorageManager.deleteAll always
     * passes null.
     */
    fun onSuccess(result: Any?)
}

/** Hears that an operation failed. */
interface FailureCallback {
    fun onFailure(exception: Exception)
}

/** Gives a value when asked; each call may resolve it afresh. */
interface LazyProvider<T> {
    fun get(): T
}

/** Where a data migration reports its result; as a provider it gives the callback to use. */
interface ResultCallback : SuccessCallback, FailureCallback, LazyProvider<Any?>

/** A store of data that a mode-11 instance is handed. */
interface Repository

/** Settings of a StorageManager. */
class Options(
    @JvmField val resetOnError: Boolean,
)

/** Deletes stored data on behalf of a failed migration. */
class StorageManager(
    @JvmField val options: Options,
) {
    /** Clears the backend, when one is given, then reports success without a result. */
    fun deleteAll(backend: StorageBackend?, callback: ResultCallback) {
        // A null backend skips the clearing, but the callback still hears success.
        backend?.clear()
        callback.onSuccess(null)
    }
}

/** The SharedPreferences that hold the stored values. */
class StorageBackend(
    private val preferences: SharedPreferences,
) {
    /** Removes every stored value. */
    fun clear() {
        // apply clears the in-memory values at once and writes to disk in the background, so a
        // read straight after sees them gone.
        preferences.edit().clear().apply()
    }
}
