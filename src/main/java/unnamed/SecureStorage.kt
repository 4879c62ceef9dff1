/*
 * A single class serves many unrelated roles. The constructor that built an instance decides what
 * the four untyped fields service, cipher, random and key hold, and mode records which constructor
 * ran. The AES-GCM constructors (modes 8 and 9) load or create a key in SharedPreferences, and
 * encrypt, decrypt and deleteKey switch on mode to pick the matching cast and preference entry.
 * Other constructors fill the fields for a notification builder, a mutex-guarded state loader, a
 * migration callback, permission caches or spannable text. Each method casts the fields to the
 * types its own constructor stored, so calling it on an instance built for another role throws
 * ClassCastException.
 */
package unnamed

import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log

import androidx.core.graphics.drawable.IconCompat

import io.flutter.embedding.engine.FlutterJNI

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

import java.io.File
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Only the mode is stored; the flag is not used.
class SecureStorage(
    @JvmField val mode: Int,
    flag: Boolean,
) : SuccessCallback, FailureCallback, LazyProvider<Any?> {
    /**
     * Content depends on the constructor: a ServiceContainer, a preferences name, a Context, a
     * Mutex, a HashSet, an algorithm name, the span text, or a provider read by get().
     */
    @JvmField
    var service: Any? = null

    /**
     * Holds the data Cipher in the crypto roles. Elsewhere it holds the Notification.Builder, a
     * ChannelState, a ResultCallback, the span list, a LibraryLoader, or the Boolean cached by
     * hasWakeLockPermission.
     */
    @JvmField
    var cipher: Any? = null

    /**
     * Holds the SecureRandom for key and IV generation in the crypto roles. Elsewhere it holds a
     * Channel, NotificationArgs, the initialiser list, a StorageBackend, a locale tag, or the
     * Boolean cached by hasAccessNetworkStatePermission.
     */
    @JvmField
    var random: Any? = null

    /**
     * Holds the AES key in the crypto roles. Otherwise it holds an ArrayBlockingQueue, the extras
     * Bundle, a StateHolder, a StorageManager, a URL string or an ArrayDeque.
     */
    @JvmField
    var key: Any? = null

    /**
     * Mode 7. A StateListener bound to the dispatcher and this instance is registered for
     * completion only when the container's context yields a non-null registry under Keys.JOB;
     * otherwise no listener is attached.
     */
    constructor(container: ServiceContainer, dispatcher: Dispatcher, provider: ValueProvider) : this(mode = 7, flag = false) {
        this.service = container
        this.cipher = provider
        // UNLIMITED capacity means sends to this channel never suspend for lack of space.
        this.random = Channel<Any?>(Channel.UNLIMITED)
        // Capacity 2: once two elements are queued, a further offer fails or blocks depending on
        // the call used.
        this.key = ArrayBlockingQueue<Any?>(2)
        val job = container.getContext().get(Keys.JOB) as ResourceRegistry?
        if (job != null) {
            job.onCompletion(
                value = true,
                callback =
                    CallbackWrapper(
                        id = 1,
                        callback =
                            StateListener(
                                dispatcher,
                                this,
                            ),
                    ),
            )
        }
    }

    /**
     * Mode 9 loads the key stored under AES_KEY and unwraps it with keyWrapper. On first use it
     * generates a 16-byte (AES-128) key, stores the wrapped form Base64-encoded and keeps the
     * plain SecretKeySpec in memory. Errors from the wrapper or Cipher.getInstance propagate to
     * the caller.
     */
    @Throws(Exception::class)
    constructor(context: Context, keyWrapper: KeyWrapper, config: StorageConfig) : this(mode = 9, flag = false) {
        val prefsName = config.preferencesName()
        this.service = prefsName
        // The same SecureRandom later supplies the 12-byte IV for each encrypt call.
        this.random = SecureRandom()
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // A null result means nothing is stored yet under this preferences name, which selects the
        // generation branch.
        val keyString = prefs.getString(AES_KEY, null)

        // One Cipher instance is reused and re-initialised on every encrypt or decrypt call, so it
        // holds per-call state.
        this.cipher = Cipher.getInstance(TRANSFORMATION)
        this.key =
            if (keyString != null) {
                val byteEncodedKey = Base64.decode(keyString, Base64.DEFAULT)
                // Whatever the wrapper returns is stored as is; encrypt and decrypt later cast it
                // to Key.
                keyWrapper.unwrap(byteEncodedKey)
            } else {
                val newKey = ByteArray(16)
                (random as SecureRandom).nextBytes(newKey)
                val secretKey = SecretKeySpec(newKey, ENCRYPTION_ALGORITHM)
                editor.putString(AES_KEY, Base64.encodeToString(keyWrapper.wrap(secretKey), Base64.DEFAULT))
                // apply() writes asynchronously. The new key is usable at once because it is
                // returned from memory rather than reread.
                editor.apply()
                secretKey
            }
    }

    /**
     * Fills the four slots directly with any mode; get() uses it to build its mode-11 result.
     */
    constructor(service: Any?, cipher: Any?, random: Any?, key: Any?, mode: Int) : this(mode = mode, flag = false) {
        this.service = service
        this.cipher = cipher
        this.random = random
        this.key = key
    }

    /**
     * Mode 5 builds a platform Notification.Builder from NotificationArgs. The builder ends up in
     * cipher, the extras Bundle in key, the args in random and the Context in service.
     */
    constructor(args: NotificationArgs) : this(mode = 5, flag = false) {
        // Collects args.extras and the car extension bundle alongside the builder.
        this.key = Bundle()
        this.random = args
        val context = args.context
        val people = args.people
        val personList = args.personList
        val invisibleActions = args.invisibleActions

        this.service = context
        // From API 26 the builder is created with the channel id; the deprecated constructor used
        // before that takes no channel.
        this.cipher =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.createBuilder(context, args.channelId)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
        // Flag bits are tested with a bitwise and. For example, flags 0x12 contains
        // FLAG_ONGOING_EVENT (0x2) and FLAG_AUTO_CANCEL (0x10) but not FLAG_ONLY_ALERT_ONCE (0x8),
        // giving ongoing true, auto-cancel true and alert-once false.
        val n = args.notification
        (cipher as Notification.Builder).setWhen(n.`when`)
            .setSmallIcon(n.icon, n.iconLevel)
            .setContent(n.contentView)
            .setTicker(n.tickerText, null)
            .setVibrate(n.vibrate)
            .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
            .setOngoing(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
            .setOnlyAlertOnce(n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            .setAutoCancel(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
            .setDefaults(n.defaults)
            .setContentTitle(args.contentTitle)
            .setContentText(args.contentText)
            .setContentInfo(null)
            .setContentIntent(args.contentIntent)
            .setDeleteIntent(n.deleteIntent)
            .setFullScreenIntent(null, n.flags and Notification.FLAG_HIGH_PRIORITY != 0)
            .setNumber(args.number)
            .setProgress(0, 0, false)

        (cipher as Notification.Builder).setLargeIcon(args.largeIcon?.toIcon(context))

        (cipher as Notification.Builder).setSubText(null)
            .setUsesChronometer(false)
            .setPriority(args.priority)

        // Each visible action is rebuilt as a Notification.Action. An action with no icon but a
        // non-zero resource id gets an IconCompat stored back on it, so the args objects are
        // modified.
        for (action in args.actions) {
            if (action.icon == null) {
                val iconResId = action.iconResId
                if (iconResId != 0) {
                    action.icon = IconCompat.createWithResource(null, "", iconResId)
                }
            }
            val icon = action.icon
            val allowGeneratedReplies = action.allowGeneratedReplies
            val extras = action.extras
            val legacyActionBuilder =
                Notification.Action.Builder(
                    icon?.toIcon(null),
                    action.title,
                    action.actionIntent,
                )

            // The action's extras are copied, so the keys added below do not change the action's
            // own Bundle.
            val mergedExtras = if (extras != null) Bundle(extras) else Bundle()
            // The flag is written both into the extras and onto the builder, so it appears under
            // the support key and in the platform field.
            mergedExtras.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies)
            legacyActionBuilder.setAllowGeneratedReplies(allowGeneratedReplies)

            // Semantic action is always written as SEMANTIC_ACTION_NONE here, matching the value
            // stored for invisible actions.
            mergedExtras.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE)
            // Each helper runs only from the API level it targets, so older devices never reach
            // setters they lack.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                BuilderApi28Helper.applySemanticAction(legacyActionBuilder)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BuilderApi29Helper.clearContextual(legacyActionBuilder)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                BuilderApi31Helper.clearAuthenticationRequired(legacyActionBuilder)
            }
            // showsUserInterface is recorded only in the extras; no builder setter is called for
            // it.
            mergedExtras.putBoolean("android.support.action.showsUserInterface", action.showsUserInterface)
            legacyActionBuilder.addExtras(mergedExtras)
            (cipher as Notification.Builder).addAction(legacyActionBuilder.build())
        }

        // Extras from args are copied into the key bundle, while args.extras itself is later
        // handed to setExtras.
        val extras = args.extras
        if (extras != null) {
            (key as Bundle).putAll(extras)
        }

        (cipher as Notification.Builder).setShowWhen(args.showWhen)
        (cipher as Notification.Builder).setLocalOnly(args.localOnly)
            .setGroup(null)
            .setSortKey(null)
            .setGroupSummary(false)
            .setCategory(null)
            .setColor(args.color)
            .setVisibility(args.visibility)
            .setPublicVersion(null)
            .setSound(n.sound, n.audioAttributes)

        // Starts as args.people and may be replaced by a merged list below API 28.
        var allPeople = people

        // Before API 28, the resolved people are merged in front of the people list
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val resolvedPeople: ArrayList<String>?
            if (personList == null) {
                resolvedPeople = null
            } else {
                resolvedPeople = ArrayList(personList.size)
                val iterator = personList.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    Reporter.prepare()
                    throw NullPointerException()
                }
            }
            // With an empty personList, resolvedPeople is an empty list. allPeople then becomes
            // that empty list when people is null, or a fresh copy of people otherwise.
            if (resolvedPeople != null) {
                if (allPeople == null) {
                    allPeople = resolvedPeople
                } else {
                    // Concat resolved people and people
                    val merged = ArrayList<String>(resolvedPeople.size + allPeople.size)
                    merged.addAll(resolvedPeople)
                    merged.addAll(allPeople)
                    allPeople = ArrayList(merged)
                }
            }
        }

        // Entries are added with addPerson in list order; a null or empty list adds nothing.
        if (allPeople != null && allPeople.isNotEmpty()) {
            for (person in allPeople) {
                (cipher as Notification.Builder).addPerson(person)
            }
        }

        // Invisible actions are not added to the builder. They are serialised into a Bundle under
        // the car extension key, each keyed by its index as a string: "0", "1", and so on.
        if (invisibleActions.size > 0) {
            // args.extras is created if missing because the updated car extras are written back
            // into it.
            if (args.extras == null) {
                args.extras = Bundle()
            }
            var existingCarExtras = args.extras!!.getBundle("android.car.EXTENSIONS")
            if (existingCarExtras == null) {
                existingCarExtras = Bundle()
            }
            // carExtras is the new bundle which we're going to put into the extras of this object
            val carExtras = Bundle(existingCarExtras)
            val invisibleActionsBundle = Bundle()
            for (i in 0 until invisibleActions.size) {
                val action = invisibleActions[i]
                val actionBundle = Bundle()
                if (action.icon == null) {
                    val iconResId = action.iconResId
                    if (iconResId != 0) {
                        action.icon = IconCompat.createWithResource(null, "", iconResId)
                    }
                }
                val icon = action.icon
                val actionExtras = action.extras
                // Only the icon's resource id is kept; an action with no icon stores 0.
                actionBundle.putInt("icon", icon?.resId ?: 0)
                actionBundle.putCharSequence("title", action.title)
                actionBundle.putParcelable("actionIntent", action.actionIntent)
                val extrasCopy = if (actionExtras != null) Bundle(actionExtras) else Bundle()
                extrasCopy.putBoolean("android.support.allowGeneratedReplies", action.allowGeneratedReplies)
                actionBundle.putBundle("extras", extrasCopy)
                // remoteInputs is always written as null.
                actionBundle.putParcelableArray("remoteInputs", null)
                actionBundle.putBoolean("showsUserInterface", action.showsUserInterface)
                actionBundle.putInt("semanticAction", Notification.Action.SEMANTIC_ACTION_NONE)
                invisibleActionsBundle.putBundle(i.toString(), actionBundle)
            }
            // The same invisibleActionsBundle instance goes into both the bundle written back to
            // args.extras and its copy carExtras kept in key, so the two share it.
            existingCarExtras.putBundle("invisible_actions", invisibleActionsBundle)
            carExtras.putBundle("invisible_actions", invisibleActionsBundle)
            if (args.extras == null) {
                args.extras = Bundle()
            }
            args.extras!!.putBundle("android.car.EXTENSIONS", existingCarExtras)
            // finally, add car extras.
            (key as Bundle).putBundle("android.car.EXTENSIONS", carExtras)
        }

        (cipher as Notification.Builder).setExtras(args.extras)
        // Passing a null array clears the history; the cast selects the CharSequence[] overload.
        @Suppress("DEPRECATION")
        (cipher as Notification.Builder).setRemoteInputHistory(null as Array<CharSequence>?)
        // From API 26 the badge icon type, settings text, shortcut id, timeout and group alert
        // behaviour are reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.resetBadgeIconType(cipher as Notification.Builder)
            ChannelHelper.resetSettingsText(cipher as Notification.Builder)
            ChannelHelper.resetShortcutId(cipher as Notification.Builder)
            ChannelHelper.resetTimeout(cipher as Notification.Builder)
            ChannelHelper.resetGroupAlertBehavior(cipher as Notification.Builder)
            if (!TextUtils.isEmpty(args.channelId)) {
                // If a NotificationChannel is set, Notification#sound, #lights, #defaults and
                // #vibrate are ignored
                (cipher as Notification.Builder).setSound(null)
                    .setDefaults(0)
                    .setLights(0, 0, 0)
                    .setVibrate(null)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val iterator = personList!!.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                Reporter.prepare()
                throw NullPointerException()
            }
        }
        // On API 29 and above the args flag for system contextual actions is applied and bubble
        // metadata is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BuilderApi29Helper.setAllowSystemGeneratedContextualActions(
                cipher as Notification.Builder,
                args.allowSystemGeneratedContextualActions
            )
            BuilderApi29Helper.clearBubbleMetadata(cipher as Notification.Builder)
        }
        if (Build.VERSION.SDK_INT >= 36) {
            BuilderApi36Helper.configure(cipher as Notification.Builder)
        }
    }

    /**
     * A non-null cipher must already be initialised: for decryption when a key is stored, for
     * encryption when one is not. It unwraps or wraps the 32-byte AES key kept under KEY; with a
     * null cipher the key is kept as it is.
     */
    @Throws(
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Mode 8 stores its key under KEY, not the AES_KEY entry used by mode 9, and deleteKey removes
     * whichever entry matches the mode.
     */
    constructor(context: Context, cipher: Cipher?, config: StorageConfig) : this(mode = 8, flag = false) {
        val prefsName = config.preferencesName()
        this.service = prefsName
        this.random = SecureRandom()

        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A null result selects generation of a fresh key.
        val keyString = prefs.getString(KEY, null)

        this.key =
            if (keyString != null) {
                // Base64.DEFAULT decoding accepts the line breaks that encodeToString with DEFAULT
                // inserts.
                val keyBytes = Base64.decode(keyString, Base64.DEFAULT).let { cipher?.doFinal(it) ?: it }
                SecretKeySpec(keyBytes, ENCRYPTION_ALGORITHM)
            } else {
                // 32 random bytes make an AES-256 key. The SecretKeySpec holds the plain bytes,
                // while only the cipher's output is persisted.
                val newKey = ByteArray(32)
                (random as SecureRandom).nextBytes(newKey)
                val encryptionKey = SecretKeySpec(newKey, ENCRYPTION_ALGORITHM)
                val encrypted = cipher?.doFinal(newKey) ?: newKey
                val editor = prefs.edit()
                editor.putString(KEY, Base64.encodeToString(encrypted, Base64.DEFAULT))
                editor.apply()
                encryptionKey
            }
        // This data Cipher is separate from the wrapping cipher argument and is re-initialised for
        // each encrypt or decrypt call.
        this.cipher = Cipher.getInstance(TRANSFORMATION)
    }

    /**
     * Mode 3 supplies the StateHolder, Mutex, ChannelState and initialiser list that ensureLoaded
     * and emitState read.
     */
    constructor(stateHolder: StateHolder, initialisers: List<*>) : this(mode = 3, flag = false) {
        this.key = stateHolder
        this.service = Mutex()
        this.cipher =
            ChannelState(true).also {
                it.initParent(null)
            }
        // toList copies, so later changes to the caller's list are not seen here.
        this.random = initialisers.toList()
    }

    /**
     * Mode 6 creates two LibraryLoaders and an empty HashSet. Every other mode, including the 0
     * used by getInstance, leaves three slots null and puts an empty ArrayDeque in key.
     */
    constructor(mode: Int) : this(mode = mode, flag = false) {
        when (mode) {
            6 -> {
                val loader = LibraryLoader()
                val fallbackLoader = LibraryLoader()
                this.service = HashSet<Any>()
                this.cipher = loader
                this.random = fallbackLoader
            }

            else -> {
                this.service = null
                this.cipher = null
                this.random = null
                this.key = ArrayDeque<Any>()
            }
        }
    }

    /**
     * Mode 4 serves as the migration callback: the manager, backend and algorithm name are kept
     * for onFailure, and the ResultCallback receives the outcome.
     */
    constructor(manager: StorageManager, callback: ResultCallback, backend: StorageBackend, algorithm: String) : this(mode = 4, flag = false) {
        this.cipher = callback
        this.random = backend
        this.service = algorithm
        this.key = manager
    }

    /**
     * Mode 10 holds the text, span entries, URL and locale tag that buildSpannable reads.
     */
    constructor(text: String, spans: List<SpanEntry>, url: String, locale: String) : this(mode = 10, flag = false) {
        this.service = text
        this.cipher = spans
        this.key = url
        this.random = locale
    }

    /**
     * Resolves the four provided dependencies at call time and returns a new mode-11 instance
     * holding them, so each call builds a fresh object.
     */
    override fun get(): Any? {
        val executor = (service as LazyProvider<*>).get() as Executor
        val repository = (cipher as LazyProvider<*>).get() as Repository
        val callback = (random as ResultCallback).get() as ResultCallback
        val controlService = (key as LazyProvider<*>).get() as Repository
        return SecureStorage(
            executor,
            repository,
            callback,
            controlService,
            11,
        )
    }

    /**
     * The permission is checked once and the Boolean is cached in random, so random must be null
     * or a Boolean. While the cached value is false, the debug message is logged on every call
     * whenever DEBUG is loggable for the tag.
     */
    fun hasAccessNetworkStatePermission(context: Context): Boolean {
        if (random == null) {
            val hasPermission =
                context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") ==
                    PackageManager.PERMISSION_GRANTED
            random = hasPermission
        }
        if (random == false && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest")
        }

        return random as Boolean
    }

    /**
     * Same caching pattern as the network-state check, using cipher as the cache.
     */
    fun hasWakeLockPermission(context: Context): Boolean {
        if (cipher == null) {
            cipher = (context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED)
        }
        if (cipher == false && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Missing Permission: android.permission.WAKE_LOCK this should normally be included by the manifest merger, but may needed to be manually added to your manifest")
        }
        return cipher as Boolean
    }

    /**
     * With resetOnError set, all data is deleted through the manager and the callback is passed on
     * to deleteAll. Otherwise the callback receives a new Exception that wraps the cause and names
     * the algorithm held in service.
     */
    override fun onFailure(exception: Exception) {
        val callback = cipher as ResultCallback
        Log.e("FlutterSecureStorage", "Data migration failed: ${exception.message}", exception)
        val manager = key as StorageManager
        if (manager.options.resetOnError) {
            Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
            // random may be null here; the nullable cast allows that.
            manager.deleteAll(random as StorageBackend?, callback)
        } else {
            Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
            val error =
                Exception(
                    "Migration failed after algorithm change (${service as String?}). Enable resetOnError=true or call deleteAll().",
                    exception,
                )
            callback.onFailure(error)
        }
    }

    /**
     * Success is passed downstream as null, whatever result arrived.
     */
    override fun onSuccess(result: Any?) {
        Log.i("FlutterSecureStorage", "Data migration completed successfully!")
        (cipher as ResultCallback).onSuccess(null)
    }

    /**
     * On Android, mapLibraryName("flutter") gives libflutter.so, placed in the app's private lib
     * directory, which getDir creates if needed. The cast throws unless cipher holds a
     * LibraryLoader.
     */
    fun libraryFile(context: Context): File {
        cipher as LibraryLoader
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), libraryName)
    }

    /**
     * A non-empty initialiser list runs a StateTask through the holder's runner; a null or empty
     * list falls back to StateHolder.load with false. Either result is written through
     * state.update.
     */
    suspend fun emitState() {
        val stateHolder = key as StateHolder
        val items = random as List<*>?
        val result =
            if (items != null && !items.isEmpty()) {
                stateHolder.runner().run(StateTask(stateHolder, this, null))
            } else {
                StateHolder.load(stateHolder, false)
            }
        (key as StateHolder).state.update(result)
    }

    // Runs emitState() once under the mutex and then completes the pending state
    suspend fun ensureLoaded() {
        // Fast path: once the ChannelState is no longer pending, the mutex is never taken.
        if (ResourceRegistry.state.get(cipher as ChannelState) !is PendingState) {
            return
        }
        val mutex = service as Mutex
        mutex.lock()
        try {
            // Rechecked under the lock because another coroutine may have finished loading between
            // the first check and lock(); without this recheck emitState would run twice.
            if (ResourceRegistry.state.get(cipher as ChannelState) is PendingState) {
                emitState()
                (cipher as ChannelState).complete(Unit)
            }
        } finally {
            // The finally block releases the mutex even when emitState throws; complete is then
            // skipped, so the state stays pending for the next caller.
            mutex.unlock(null)
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
    )
    /**
     * Expects the layout encrypt produces: a 12-byte IV, then ciphertext ending in a 16-byte tag.
     * For example, a 5-byte plaintext gives 33 bytes, split into bytes 0 to 11 as the IV and bytes
     * 12 to 32 as ciphertext. Input under 12 bytes throws from arraycopy, and a wrong key or
     * altered byte fails tag verification. Mode 8 casts key to SecretKeySpec and other modes cast
     * it to Key.
     */
    fun decrypt(data: ByteArray): ByteArray {
        when (mode) {
            8 -> {
                val iv = ByteArray(12)
                System.arraycopy(data, 0, iv, 0, 12)

                // 128 is the tag length in bits and must match the value used in encrypt.
                val paramSpec = GCMParameterSpec(128, iv)
                (cipher as Cipher).init(Cipher.DECRYPT_MODE, key as SecretKeySpec, paramSpec)

                val encrypted = ByteArray(data.size - 12)
                System.arraycopy(data, 12, encrypted, 0, encrypted.size)

                // doFinal decrypts and verifies the tag together, returning nothing unless the
                // whole input authenticates.
                return (cipher as Cipher).doFinal(encrypted)
            }

            else -> {
                val iv = ByteArray(12)
                System.arraycopy(data, 0, iv, 0, 12)

                val spec = GCMParameterSpec(128, iv)

                val encrypted = ByteArray(data.size - 12)
                System.arraycopy(data, 12, encrypted, 0, encrypted.size)

                (cipher as Cipher).init(Cipher.DECRYPT_MODE, key as Key, spec)
                return (cipher as Cipher).doFinal(encrypted)
            }
        }
    }

    /**
     * Removes the persisted wrapped key for this preferences name: KEY in mode 8, AES_KEY
     * otherwise. The in-memory key field is left set.
     */
    fun deleteKey(context: Context) {
        when (mode) {
            8 -> {
                context.getSharedPreferences(service as String?, Context.MODE_PRIVATE).edit().remove(KEY).apply()
            }

            else -> {
                context.getSharedPreferences(service as String?, Context.MODE_PRIVATE).edit().remove(AES_KEY).apply()
            }
        }
    }

    /**
     * Locale.US keeps digits and separators independent of the device locale. The formatted text
     * is passed on only when key is non-null.
     */
    fun log(message: String, vararg params: Any?) {
        val formatted = String.format(Locale.US, message, *params)
        if (key as Reporter? != null) FlutterJNI.a(formatted)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
    )
    /**
     * A fresh random 12-byte IV is drawn on every call, since GCM must never reuse an IV with the
     * same key. The output is IV plus ciphertext plus tag, so an empty input yields 28 bytes (12 +
     * 0 + 16).
     */
    fun encrypt(data: ByteArray): ByteArray {
        when (mode) {
            8 -> {
                val iv = ByteArray(12)
                (random as SecureRandom).nextBytes(iv)

                val paramSpec = GCMParameterSpec(128, iv)

                (cipher as Cipher).init(Cipher.ENCRYPT_MODE, key as SecretKeySpec, paramSpec)
                val encrypted = (cipher as Cipher).doFinal(data)

                // The IV sits in clear at the front because decrypt reads it back from there.
                val result = ByteArray(12 + encrypted.size)
                System.arraycopy(iv, 0, result, 0, 12)
                System.arraycopy(encrypted, 0, result, 12, encrypted.size)

                return result
            }

            else -> {
                val iv = ByteArray(12)
                (random as SecureRandom).nextBytes(iv)

                val paramSpec = GCMParameterSpec(128, iv)

                (cipher as Cipher).init(Cipher.ENCRYPT_MODE, key as Key, paramSpec)
                val encrypted = (cipher as Cipher).doFinal(data)

                val result = ByteArray(12 + encrypted.size)
                System.arraycopy(iv, 0, result, 0, 12)
                System.arraycopy(encrypted, 0, result, 12, encrypted.size)

                return result
            }
        }
    }

    /**
     * Returns null when service holds no text. A non-empty URL in key and a non-empty locale tag
     * in random each span the whole text; for "abc" that is 0 to 3.
     */
    fun buildSpannable(): SpannableString? {
        if (service as String? == null) {
            return null
        }

        val text = service as String

        val result = SpannableString(text)

        @Suppress("UNCHECKED_CAST")
        (cipher as List<SpanEntry>?)?.forEach { spanEntry ->
            when (spanEntry.type.ordinal) {
                1 -> {
                    // Entries with ordinal 1 must be LanguageSpanEntry, or this cast throws.
                    val languageSpanEntry = spanEntry as LanguageSpanEntry
                    val localeSpan =
                        LocaleSpan(Locale.forLanguageTag(languageSpanEntry.languageTag))
                    result.setSpan(localeSpan, spanEntry.start, spanEntry.end, 0)
                }

                0 -> {
                    // The verbatim type asks TTS engines to read the text character by character.
                    val ttsSpan = TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build()
                    result.setSpan(ttsSpan, spanEntry.start, spanEntry.end, 0)
                }

                else -> {}
            }
        }

        // Applied after the per-entry spans, covering the whole text on top of them.
        if (!(key as String?).isNullOrEmpty()) {
            val urlSpan = URLSpan(key as String?)
            result.setSpan(urlSpan, 0, text.length, 0)
        }

        if (!(random as String?).isNullOrEmpty()) {
            val localeSpan = LocaleSpan(Locale.forLanguageTag(random as String))
            result.setSpan(localeSpan, 0, text.length, 0)
        }

        return result
    }

    companion object {
        /**
         * GCM needs no padding, so the ciphertext is as long as the plaintext plus the tag.
         */
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        /**
         * Preference name for the mode-8 stored key.
         */
        private const val KEY = "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK"

        /**
         * Preference name for the mode-9 wrapped key. It is a separate entry, so both schemes can
         * sit in the same preferences file.
         */
        private const val AES_KEY = "AESDZgkzaYdzoJ3yWDkl7Y6XOJldtPyQLXnQ3FzSOCoqF5sZBcyDZDGKeOQHWsV"

        private const val ENCRYPTION_ALGORITHM = "AES"

        @JvmField
        var instance: SecureStorage? = null

        /**
         * Synchronized so concurrent first calls create only one instance. The singleton is built
         * in mode 0, with null slots and an empty ArrayDeque in key.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): SecureStorage {
            return instance ?: SecureStorage(0).also { instance = it }
        }
    }
}
