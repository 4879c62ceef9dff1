package unnamed

import java.security.Key

/** Names the SharedPreferences in which a cipher keeps its wrapped key. */
class StorageConfig(
    private val preferencesName: String,
) {
    fun preferencesName(): String = preferencesName
}

/**
 * Wraps the AES key for storage and unwraps it again. The caller hands it in and chooses how the
 * key is wrapped.
 */
interface KeyWrapper {
    fun wrap(key: Key): ByteArray

    /**
     * Must give back the key that wrap was handed; any other key makes decryption fail its tag
     * check.
     */
    fun unwrap(wrapped: ByteArray): Key
}
