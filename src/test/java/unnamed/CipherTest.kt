/*
 * Round-trips text through SecureStorage instances that share a StorageConfig, with the stored key
 * wrapped by a KeyWrapper, by an RSA Cipher, or not at all. A second instance over the same
 * preferences name must decrypt what the first encrypted. After deleteKey, a new instance must
 * fail with AEADBadTagException, which shows that the old key was dropped and a different one is
 * in use.
 */
package unnamed

import java.security.Key
import java.security.KeyPairGenerator
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CipherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val text = "hello".toByteArray()

    /**
     * Wraps with AESWrap under a key-encryption key made for each test, so wrap and unwrap only
     * agree within that one test.
     */
    private fun aesWrapper(keyEncryptionKey: SecretKey) =
        object : KeyWrapper {
            override fun wrap(key: Key): ByteArray =
                Cipher.getInstance("AESWrap").run {
                    init(Cipher.WRAP_MODE, keyEncryptionKey)
                    wrap(key)
                }

            override fun unwrap(wrapped: ByteArray): Key =
                Cipher.getInstance("AESWrap").run {
                    init(Cipher.UNWRAP_MODE, keyEncryptionKey)
                    unwrap(wrapped, "AES", Cipher.SECRET_KEY)
                }
        }

    @Test
    fun keyWrapperKeyIsStoredAndDeleted() {
        val wrapper = aesWrapper(KeyGenerator.getInstance("AES").generateKey())
        val config = StorageConfig("wrapped")
        val first = SecureStorage(context, wrapper, config)
        val encrypted = first.encrypt(text)

        // For the 5-byte text the output must be 12 + 5 + 16 = 33 bytes.
        assertEquals(12 + text.size + 16, encrypted.size)
        assertArrayEquals(text, SecureStorage(context, wrapper, config).decrypt(encrypted))
        first.deleteKey(context)
        assertThrows(AEADBadTagException::class.java) { SecureStorage(context, wrapper, config).decrypt(encrypted) }
    }

    @Test
    fun cipherWrappedKeyIsStoredAndDeletedAndRejectsChangedBytes() {
        // Encrypting instances get the public key and decrypting ones the private key, both over
        // the "ciphered" preferences.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        fun rsa(mode: Int, key: Key) = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(mode, key) }
        val config = StorageConfig("ciphered")
        val first = SecureStorage(context, rsa(Cipher.ENCRYPT_MODE, pair.public), config)
        val encrypted = first.encrypt(text)

        val second = SecureStorage(context, rsa(Cipher.DECRYPT_MODE, pair.private), config)
        assertArrayEquals(text, second.decrypt(encrypted))
        // One changed byte must make decryption fail. The byte is put back before the key is
        // deleted, so the last failure comes from the new key alone.
        encrypted[20] = (encrypted[20] + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { second.decrypt(encrypted) }
        encrypted[20] = (encrypted[20] - 1).toByte()
        first.deleteKey(context)
        val renewed = SecureStorage(context, rsa(Cipher.ENCRYPT_MODE, pair.public), config)
        assertThrows(AEADBadTagException::class.java) { renewed.decrypt(encrypted) }
    }

    @Test
    fun nullCipherKeepsKeyUnwrapped() {
        val config = StorageConfig("unwrapped")
        // With neither wrapper nor cipher, a second instance still decrypts with the key stored by
        // the first.
        val encrypted = SecureStorage(context, null, config).encrypt(text)

        assertArrayEquals(text, SecureStorage(context, null, config).decrypt(encrypted))
    }
}
