/*
 * Queues spoken announcements for device notifications and live-stream events, and plays them one
 * at a time through a single shared TextToSpeech engine. The public entry points filter each item
 * against the settings stores and build its text and dedupe keys. addPendingSpeech then drops
 * near-duplicates and posts engine creation, a possible interruption and a queue drain. Engine,
 * audio-focus and drain work runs on the main looper, while the queue, the recent-speech history
 * and the speaking flags are guarded by lock. When an utterance ends or fails, onUtteranceFinished
 * releases audio focus and schedules the next drain after the configured queue delay.
 */
package com.example.noti.notifications

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NotificationTtsSpeaker {
    /**
     * Items with the same dedupe or similarity key started within 15,000 ms of each other count as
     * repeats; the same span bounds how long entries stay in recentSpeeches.
     */
    private const val DUPLICATE_SPEECH_WINDOW_MILLIS = 15_000L
    /**
     * Prioritized items (priority > 0) come before unprioritized ones, ordered by lower priority
     * number, then lower sortOrder, then older sequence. Unprioritized items get constant keys, so
     * they play in arrival order. Example: A (priority 0, seq 5), B (priority 2, seq 9) and C
     * (priority 1, seq 10) play as C, B, A.
     */
    private val pendingSpeechComparator = compareBy<PendingSpeech>(
        { if (it.priority > 0) 0 else 1 },
        { if (it.priority > 0) it.priority else Int.MAX_VALUE },
        { if (it.priority > 0) it.sortOrder else 0 },
        { it.sequence }
    )

    /**
     * Set by init and both enqueue paths; drainQueue does nothing until it is non-null.
     */
    private var applicationContext: Context? = null
    private var textToSpeech: TextToSpeech? = null
    /**
     * isInitializing stops ensureEngine from building a second engine while the first is still
     * connecting; isReady becomes true only once the init callback reports SUCCESS.
     */
    private var isInitializing = false
    private var isReady = false
    /**
     * isSpeaking blocks drainQueue from starting another utterance; it is cleared together with
     * activeSpeech whenever an utterance ends, fails, is interrupted or the queue is stopped.
     */
    private var isSpeaking = false
    /**
     * Read and incremented only under lock; its value is the arrival-order tiebreaker in
     * pendingSpeechComparator.
     */
    private var sequenceCounter = 0L
    private var activeSpeech: PendingSpeech? = null
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Holds the delayed drain so that a newer schedule or a stop can cancel it, keeping at most
     * one delayed drain pending.
     */
    private var scheduledDrain: Runnable? = null
    /**
     * Guards pendingQueue, recentSpeeches, the flags and sequenceCounter, since enqueue calls can
     * come from caller threads while draining runs on the main looper.
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val pendingQueue = mutableListOf<PendingSpeech>()
    /**
     * Newest entries are added at the front and expired ones removed from the back, so the deque
     * stays ordered by time as long as the clock does not move backwards.
     */
    private val recentSpeeches = ArrayDeque<RecentSpeech>()
    /**
     * Republished by publishQueueLocked after every change to the queue or the active item.
     */
    private val _queueState = MutableStateFlow(TtsQueueState())
    val queueState: StateFlow<TtsQueueState> = _queueState.asStateFlow()

    // true mientras el motor está reproduciendo una frase.
    private val _speechState = MutableStateFlow(false)
    val speechState: StateFlow<Boolean> = _speechState.asStateFlow()
    /**
     * Shared by the engine output and the audio-focus request so both describe the same
     * accessibility speech stream.
     */
    private val ttsAudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    /**
     * Focus changes are not acted on, so playback continues whatever the system reports.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }

    /**
     * Loads every store the speaker reads so later calls find initialized state, then starts
     * engine creation asynchronously. Only the application context is kept.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext
        applicationContext = appContext
        audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        AppFilterStore.init(appContext)
        NotificationRuntimeStore.init(appContext)
        NotificationPremiumSettingsStore.init(appContext)
        StreamSpeechSettingsStore.init(appContext)
        TtsSettingsStore.init(appContext)
        StreamDonationsStore.init(appContext)
        SubscriptionStore.init(appContext)
        ensureEngine(appContext)
    }

    /**
     * Speaks a fixed test phrase with the notification voice so the audio-priority settings can be
     * heard. The timestamp in the dedupe key makes each press a distinct item, and the null
     * similarity key skips the similar-message check.
     */
    fun previewAudioPriority(context: Context) {
        val appContext = context.applicationContext
        init(appContext)

        val settings = TtsSettingsStore.state.value
        addPendingSpeech(
            appContext = appContext,
            pendingSpeech = PendingSpeech(
                sequence = nextSequence(),
                source = QueueSource.NOTIFICATION,
                priority = 0,
                dedupeKey = "preview|${System.currentTimeMillis()}",
                similarityKey = null,
                text = "Prueba de prioridad de audio TTS",
                profile = SpeechProfile(
                    voiceName = settings.notificationVoiceName,
                    speechRate = settings.notificationSpeechRate,
                    pitch = settings.notificationPitch
                )
            )
        )
    }

    /**
     * Drops the active and waiting items but keeps the engine and the recent-speech history, so a
     * repeat within the window is still suppressed afterwards. The delayed drain is cancelled
     * first so it cannot restart playback after the clear.
     */
    fun stopQueue() {
        cancelScheduledDrain()
        mainHandler.post {
            synchronized(lock) {
                pendingQueue.clear()
                activeSpeech = null
                isSpeaking = false
                _speechState.value = false
                publishQueueLocked()
            }
            releaseAudioPriority()
            textToSpeech?.stop()
        }
    }

    /**
     * Like stopQueue, but it also forgets the recent-speech history and releases the engine; the
     * nulled textToSpeech and cleared isInitializing let a later ensureEngine build a new one.
     */
    fun shutdown() {
        cancelScheduledDrain()
        mainHandler.post {
            synchronized(lock) {
                pendingQueue.clear()
                recentSpeeches.clear()
                isInitializing = false
                isReady = false
                isSpeaking = false
                activeSpeech = null
                _speechState.value = false
                publishQueueLocked()
            }
            releaseAudioPriority()
            textToSpeech?.stop()
            textToSpeech?.shutdown()
            textToSpeech = null
        }
    }

    /**
     * Returns without queuing when speech is off, the output mode excludes notifications, the app
     * task is marked closed, an ignore rule matches or the formatter yields nothing.
     */
    fun enqueue(context: Context, item: NotificationItem) {
        val appContext = context.applicationContext
        applicationContext = appContext
        AppFilterStore.init(appContext)
        NotificationRuntimeStore.init(appContext)
        NotificationPremiumSettingsStore.init(appContext)
        StreamSpeechSettingsStore.init(appContext)
        TtsSettingsStore.init(appContext)

        val settings = TtsSettingsStore.state.value
        val premiumSettings = NotificationPremiumSettingsStore.state.value
        if (!settings.enabled) return
        if (!settings.outputMode.allowsNotifications()) return
        if (NotificationRuntimeStore.state.value.appTaskClosed) return
        if (NotificationPremiumSettingsStore.findMatchingIgnoreRule(item) != null) return

        val payload = NotificationSpeechFormatter.buildSpeech(appContext, item) ?: return

        // With priorities off every notification gets 0, so all fall back to arrival order in the
        // comparator.
        val priority = if (premiumSettings.applyNotificationPriorities) {
            AppFilterStore.priorityFor(item.packageName)
        } else {
            0
        }

        // In only-prioritized mode an app with priority 0 or below is never read; with priorities
        // off this check never applies.
        if (
            premiumSettings.applyNotificationPriorities &&
            premiumSettings.onlyReadPrioritizedItems &&
            priority <= 0
        ) {
            return
        }

        // Each part is trimmed, lowercased and has whitespace runs collapsed before joining.
        // Example: package "com.chat", sender " Ana ", text "Hola  mundo" gives
        // "notification|com.chat|ana|hola mundo".
        val dedupeKey = listOf(
            "notification",
            item.packageName,
            payload.senderLabel.orEmpty(),
            payload.spokenText
        ).joinToString(separator = "|") { normalizeKey(it) }
        // Falls back to the sender and then the title when the formatter gave no sender label.
        val similarityKey = buildNotificationSimilarityKey(
            packageName = item.packageName,
            senderLabel = payload.senderLabel ?: item.sender ?: item.title,
            spokenText = payload.spokenText
        )

        addPendingSpeech(
            appContext = appContext,
            pendingSpeech = PendingSpeech(
                sequence = nextSequence(),
                source = QueueSource.NOTIFICATION,
                priority = priority,
                dedupeKey = dedupeKey,
                similarityKey = similarityKey,
                text = payload.spokenText,
                profile = SpeechProfile(
                    voiceName = settings.notificationVoiceName,
                    speechRate = settings.notificationSpeechRate,
                    pitch = settings.notificationPitch
                )
            )
        )
    }

    /**
     * The donation is recorded before any filter, so it still counts toward donor access when
     * speech is disabled, muted or moderated away.
     */
    fun enqueueStream(context: Context, item: StreamTtsItem) {
        val appContext = context.applicationContext
        applicationContext = appContext
        NotificationRuntimeStore.init(appContext)
        NotificationPremiumSettingsStore.init(appContext)
        TtsSettingsStore.init(appContext)
        StreamSpeechSettingsStore.init(appContext)
        StreamSilenceStore.init(appContext)
        StreamDonationsStore.init(appContext)
        SubscriptionStore.init(appContext)

        StreamDonationsStore.recordDonation(item)

        val settings = TtsSettingsStore.state.value
        val premiumSettings = NotificationPremiumSettingsStore.state.value
        val canUseStreamExtras = SubscriptionStore.hasFeature(SubscriptionFeature.STREAM_TTS_EXTRAS)
        if (!settings.enabled) return
        if (!settings.outputMode.allowsStreams()) return
        if (NotificationRuntimeStore.state.value.appTaskClosed) return
        // Checks run in this order: global enable, output mode, closed app task, donor mode,
        // per-sender mute, then moderation; any failure drops the item.
        if (!allowsStreamChatForCurrentMode(settings, canUseStreamExtras, item)) return
        if (
            StreamSilenceStore.isMuted(
                context = appContext,
                source = item.source,
                channelKey = item.streamerLabel,
                senderKey = item.senderKey,
                displayName = item.senderLabel
            )
        ) {
            return
        }
        if (!StreamModeration.allowTts(appContext, item)) return

        val spokenText = StreamSpeechFormatter.buildSpeech(appContext, item) ?: return

        val priority = if (premiumSettings.applyNotificationPriorities) {
            StreamSpeechSettingsStore.priorityFor(item.source)
        } else {
            0
        }
        // Gifts get sortOrder 0 and other stream events 1, so among prioritized items of equal
        // priority a gift is read before a chat message.
        val sortOrder = if (item.kind.equals("gift", ignoreCase = true)) 0 else 1
        if (
            premiumSettings.applyNotificationPriorities &&
            premiumSettings.onlyReadPrioritizedItems &&
            priority <= 0
        ) {
            return
        }

        // Stream items carry no similarity key, so only an exact match of source, channel, kind,
        // sender and text counts as a repeat.
        val dedupeKey = listOf(
            "stream",
            item.source.name,
            item.streamerLabel,
            item.kind,
            item.senderLabel,
            spokenText
        ).joinToString(separator = "|") { normalizeKey(it) }

        addPendingSpeech(
            appContext = appContext,
            pendingSpeech = PendingSpeech(
                sequence = nextSequence(),
                source = QueueSource.STREAM,
                priority = priority,
                sortOrder = sortOrder,
                dedupeKey = dedupeKey,
                text = spokenText,
                profile = SpeechProfile(
                    voiceName = settings.streamVoiceName,
                    speechRate = settings.streamSpeechRate,
                    pitch = settings.streamPitch
                )
            )
        )
    }

    /**
     * Skips the item when its dedupe key matches a speech started within the window or anything
     * still queued. A notification with a similarity key is also skipped when that key matches a
     * recent speech or a queued notification. Queued matches have no time limit. After a
     * successful add, engine creation, the interruption check and a drain are posted in that
     * order.
     */
    private fun addPendingSpeech(
        appContext: Context,
        pendingSpeech: PendingSpeech
    ) {
        val now = System.currentTimeMillis()
        val shouldSkip = synchronized(lock) {
            pruneRecentSpeeches(now)
            val duplicate =
                recentSpeeches.any { it.atMillis.isNearDuplicate(now) && it.dedupeKey == pendingSpeech.dedupeKey } ||
                    (
                        pendingSpeech.source == QueueSource.NOTIFICATION &&
                            pendingSpeech.similarityKey != null &&
                            recentSpeeches.any {
                                it.atMillis.isNearDuplicate(now) && it.similarityKey == pendingSpeech.similarityKey
                            }
                        ) ||
                    pendingQueue.any { it.dedupeKey == pendingSpeech.dedupeKey } ||
                    (
                        pendingSpeech.source == QueueSource.NOTIFICATION &&
                            pendingSpeech.similarityKey != null &&
                            pendingQueue.any {
                                it.source == QueueSource.NOTIFICATION && it.similarityKey == pendingSpeech.similarityKey
                            }
                        )
            if (!duplicate) {
                pendingQueue += pendingSpeech
                publishQueueLocked()
            }
            duplicate
        }
        // The following steps run outside the lock because each one only posts work to the main
        // handler.
        if (shouldSkip) return

        ensureEngine(appContext)
        maybeInterruptForHigherPriority()
        drainQueue()
    }

    /**
     * Post-increment returns the current value, so the first item gets 0.
     */
    private fun nextSequence(): Long = synchronized(lock) { sequenceCounter++ }

    /**
     * The field is set right after construction, before the init callback runs. On failure the
     * callback shuts the engine down and clears the field so a later call can retry. On success it
     * drains whatever queued up in the meantime.
     */
    private fun ensureEngine(context: Context) {
        mainHandler.post {
            if (textToSpeech != null || isInitializing) return@post
            isInitializing = true

            val engine = TextToSpeech(context) { status ->
                synchronized(lock) {
                    isInitializing = false
                    isReady = status == TextToSpeech.SUCCESS
                }

                if (status == TextToSpeech.SUCCESS) {
                    drainQueue()
                } else {
                    textToSpeech?.shutdown()
                    textToSpeech = null
                }
            }

            // Completion and both error variants all end in onUtteranceFinished, so the queue
            // advances whether or not speech succeeded.
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit

                override fun onDone(utteranceId: String?) {
                    onUtteranceFinished()
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    onUtteranceFinished()
                }

                override fun onError(utteranceId: String?, errorCode: Int) {
                    onUtteranceFinished()
                }
            })

            textToSpeech = engine
        }
    }

    /**
     * Marks the engine idle and drops audio focus, then waits queueDelayMs before trying the next
     * item; a delay of 0 or less drains at once.
     */
    private fun onUtteranceFinished() {
        cancelScheduledDrain()
        synchronized(lock) {
            isSpeaking = false
            activeSpeech = null
            _speechState.value = false
            publishQueueLocked()
        }
        releaseAudioPriority()
        scheduleDrain(NotificationPremiumSettingsStore.state.value.queueDelayMs.toLong())
    }

    /**
     * Nothing is spoken until the engine is ready and idle. If the app task is closed or speech is
     * disabled, the whole queue is discarded.
     */
    private fun drainQueue() {
        mainHandler.post {
            applicationContext ?: return@post
            val engine = textToSpeech ?: return@post

            val nextSpeech: PendingSpeech? = synchronized(lock) {
                if (!isReady || isSpeaking) {
                    return@synchronized null
                }

                val closed = NotificationRuntimeStore.state.value.appTaskClosed
                if (closed) {
                    pendingQueue.clear()
                    activeSpeech = null
                    publishQueueLocked()
                    return@synchronized null
                }

                val settings = TtsSettingsStore.state.value
                if (!settings.enabled) {
                    pendingQueue.clear()
                    activeSpeech = null
                    publishQueueLocked()
                    return@synchronized null
                }

                // Only items the current output mode allows are candidates; when none are, the
                // remaining items are discarded too.
                val next = pendingQueue
                    .asSequence()
                    .filter { allows(settings.outputMode, it.source) }
                    .sortedWith(pendingSpeechComparator)
                    .firstOrNull()

                if (next == null) {
                    pendingQueue.clear()
                    publishQueueLocked()
                    return@synchronized null
                }

                // The item is marked active and logged in recentSpeeches under the lock before
                // speaking, so an identical enqueue arriving during playback is already caught as
                // a repeat.
                pendingQueue.remove(next)
                isSpeaking = true
                activeSpeech = next
                _speechState.value = true
                recentSpeeches.addFirst(
                    RecentSpeech(
                        dedupeKey = next.dedupeKey,
                        similarityKey = next.similarityKey,
                        atMillis = System.currentTimeMillis()
                    )
                )
                pruneRecentSpeeches(System.currentTimeMillis())
                publishQueueLocked()
                next
            }

            if (nextSpeech == null) return@post

            // Voice and focus are applied per item because notifications and streams can use
            // different voices, rates and pitches.
            applyProfile(nextSpeech.profile)
            val settings = TtsSettingsStore.state.value
            applyAudioPriority(settings)
            // Time plus sequence keeps ids distinct even for two items started in the same
            // millisecond.
            val utteranceId = "tts-${System.currentTimeMillis()}-${nextSpeech.sequence}"
            // QUEUE_FLUSH discards anything the engine itself still holds; order is managed only
            // by pendingQueue.
            val result = engine.speak(
                nextSpeech.text,
                TextToSpeech.QUEUE_FLUSH,
                buildSpeakParams(settings),
                utteranceId
            )

            // When speak reports ERROR, the state is reset here and the next drain is scheduled
            // after the queue delay; the failed item is not requeued.
            if (result == TextToSpeech.ERROR) {
                synchronized(lock) {
                    isSpeaking = false
                    activeSpeech = null
                    _speechState.value = false
                    publishQueueLocked()
                }
                releaseAudioPriority()
                scheduleDrain(NotificationPremiumSettingsStore.state.value.queueDelayMs.toLong())
            }
        }
    }

    /**
     * Runs only when interruption is enabled and stops the active utterance if any queued item
     * sorts ahead of it. Example: a priority 0 notification is playing and a priority 2 item
     * arrives; the comparator ranks the prioritized item first, so playback stops.
     */
    private fun maybeInterruptForHigherPriority() {
        mainHandler.post {
            if (!NotificationPremiumSettingsStore.state.value.interruptForHighPriority) return@post

            val shouldInterrupt = synchronized(lock) {
                val current = activeSpeech ?: return@synchronized false
                if (!isSpeaking) return@synchronized false
                pendingQueue.any { pending ->
                    pendingSpeechComparator.compare(pending, current) < 0
                }
            }

            if (!shouldInterrupt) return@post

            // Rechecked under a second lock because the active item may have changed since the
            // first block. The interrupted item goes back in the queue with a fresh sequence, so
            // it restarts from the beginning after anything of equal rank already waiting.
            val interrupted = synchronized(lock) {
                val current = activeSpeech ?: return@synchronized false
                pendingQueue += current.copy(sequence = sequenceCounter++)
                activeSpeech = null
                isSpeaking = false
                _speechState.value = false
                publishQueueLocked()
                true
            }

            if (!interrupted) return@post

            releaseAudioPriority()
            textToSpeech?.stop()
            // The cleared isSpeaking flag lets the higher-ranked item start on this immediate
            // drain.
            scheduleDrain(0L)
        }
    }

    /**
     * Replaces any earlier delayed drain. A delay of 0 or less runs at once, which still only
     * posts drainQueue to the main handler.
     */
    private fun scheduleDrain(delayMillis: Long) {
        cancelScheduledDrain()
        val runnable = Runnable {
            scheduledDrain = null
            drainQueue()
        }
        scheduledDrain = runnable
        if (delayMillis <= 0L) {
            runnable.run()
        } else {
            mainHandler.postDelayed(runnable, delayMillis)
        }
    }

    private fun cancelScheduledDrain() {
        val pending = scheduledDrain ?: return
        mainHandler.removeCallbacks(pending)
        scheduledDrain = null
    }

    /**
     * Must be called while holding lock. The active item takes slot 1, followed by waiting items
     * in play order. Example: one active notification and two queued stream items give a total of
     * 3 with slots 1 to 3, one notification and two streams.
     */
    private fun publishQueueLocked() {
        val pending = buildList {
            activeSpeech?.let(::add)
            addAll(pendingQueue.sortedWith(pendingSpeechComparator))
        }

        val notifications = pending.filter { it.source == QueueSource.NOTIFICATION }
        val streams = pending.filter { it.source == QueueSource.STREAM }

        _queueState.value = TtsQueueState(
            totalCount = pending.size,
            slots = pending.indices.map { it + 1 },
            notificationTotalCount = notifications.size,
            notificationSlots = notifications.indices.map { it + 1 },
            streamTotalCount = streams.size,
            streamSlots = streams.indices.map { it + 1 }
        )
    }

    /**
     * Attributes, rate and pitch are set each time because the previous item may have used another
     * profile.
     */
    private fun applyProfile(profile: SpeechProfile) {
        val engine = textToSpeech ?: return
        engine.setAudioAttributes(ttsAudioAttributes)

        engine.setSpeechRate(profile.speechRate)
        engine.setPitch(profile.pitch)

        // The voice must match by exact name. If no name is set or the engine does not list it,
        // the device default locale is used instead.
        val targetVoiceName = profile.voiceName
        if (!targetVoiceName.isNullOrBlank()) {
            val matchingVoice = engine.voices
                ?.firstOrNull { voice -> voice.name == targetVoiceName }
            if (matchingVoice != null) {
                engine.voice = matchingVoice
                return
            }
        }

        engine.language = Locale.getDefault()
    }

    /**
     * Removes entries from the oldest end only and stops at the first entry still inside the
     * window.
     */
    private fun pruneRecentSpeeches(nowMillis: Long) {
        while (
            recentSpeeches.isNotEmpty() &&
            recentSpeeches.last().atMillis.isOutsideWindow(nowMillis)
        ) {
            recentSpeeches.removeLast()
        }
    }

    /**
     * Example: "  Hola\n  Mundo " becomes "hola mundo", and null becomes an empty string.
     */
    private fun normalizeKey(value: String?): String {
        return value
            .orEmpty()
            .trim()
            .lowercase(Locale.getDefault())
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Returns null when the store's message normalization yields null, which turns off similarity
     * matching for that item. A blank sender becomes "_" so the key always has four fields.
     */
    private fun buildNotificationSimilarityKey(
        packageName: String,
        senderLabel: String?,
        spokenText: String
    ): String? {
        val normalizedMessage = NotificationPremiumSettingsStore.normalizeMessageKey(
            text = spokenText,
            groupSimilar = true
        ) ?: return null
        val normalizedSender = normalizeKey(senderLabel).ifBlank { "_" }
        return listOf(
            "notification-similar",
            normalizeKey(packageName),
            normalizedSender,
            normalizedMessage
        ).joinToString(separator = "|")
    }

    /**
     * Donor mode restricts only chat. Without the stream-extras feature, or with donor mode off,
     * every item passes, and non-chat events such as gifts always pass. A chat message passes when
     * it starts with the configured command prefix or when the sender has donation access.
     */
    private fun allowsStreamChatForCurrentMode(
        settings: TtsSettingsState,
        canUseStreamExtras: Boolean,
        item: StreamTtsItem
    ): Boolean {
        if (!canUseStreamExtras || !settings.streamDonorModeEnabled) return true
        if (!item.kind.equals("chat", ignoreCase = true)) return true

        val format = StreamSpeechSettingsStore.formatFor(item.source)
        if (
            format.commandActivationEnabled &&
            matchesStreamCommand(format.commandActivationPrefix, item.text)
        ) {
            return true
        }

        return StreamDonationsStore.hasDonationAccess(
            source = item.source,
            channelKey = item.streamerLabel,
            senderKey = item.senderKey,
            displayName = item.senderLabel
        )
    }

    /**
     * Both sides are trimmed and compared without case. Example: prefix " !tts " matches the
     * message "!TTS hola"; a blank prefix or message never matches.
     */
    private fun matchesStreamCommand(command: String, rawText: String?): Boolean {
        val message = rawText?.trim().orEmpty()
        if (message.isBlank()) return false
        val prefix = command.trim()
        if (prefix.isBlank()) return false
        return message.startsWith(prefix, ignoreCase = true)
    }

    /**
     * Uses the absolute difference, so a slightly future timestamp also counts; entries exactly
     * 15,000 ms apart are still duplicates.
     */
    private fun Long.isNearDuplicate(nowMillis: Long): Boolean {
        return kotlin.math.abs(nowMillis - this) <= DUPLICATE_SPEECH_WINDOW_MILLIS
    }

    /**
     * Exact complement of isNearDuplicate.
     */
    private fun Long.isOutsideWindow(nowMillis: Long): Boolean {
        return kotlin.math.abs(nowMillis - this) > DUPLICATE_SPEECH_WINDOW_MILLIS
    }

    /**
     * Example: 35 percent gives 0.35, while 5 percent gives 0.05, which is raised to the 0.1
     * floor; with priority audio off the volume is 1.
     */
    private fun buildSpeakParams(settings: TtsSettingsState): Bundle {
        val volume = if (settings.priorityAudioEnabled) {
            settings.priorityAudioVolumePercent / 100f
        } else {
            1f
        }.coerceIn(0.1f, 1f)

        return Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
        }
    }

    /**
     * Any earlier focus request is abandoned first, so at most one is held. MUTE asks for
     * exclusive transient focus, and DUCK lets other audio keep playing at a lower volume.
     */
    private fun applyAudioPriority(settings: TtsSettingsState) {
        releaseAudioPriority()
        if (!settings.priorityAudioEnabled) return

        val manager = audioManager ?: return
        val focusType = when (settings.priorityAudioMode) {
            TtsAudioPriorityMode.MUTE -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            TtsAudioPriorityMode.DUCK -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        }

        val focusRequest = AudioFocusRequest.Builder(focusType)
            .setAudioAttributes(ttsAudioAttributes)
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(audioFocusChangeListener)
            .build()

        audioFocusRequest = focusRequest
        manager.requestAudioFocus(focusRequest)
    }

    /**
     * Only clears the field when no request is held, so it can be called after every utterance.
     */
    private fun releaseAudioPriority() {
        val manager = audioManager
        val focusRequest = audioFocusRequest
        if (manager != null && focusRequest != null) {
            manager.abandonAudioFocusRequest(focusRequest)
        }
        audioFocusRequest = null
    }

    /**
     * Maps a queue source to the matching output-mode check that drainQueue uses.
     */
    private fun allows(outputMode: TtsOutputMode, source: QueueSource): Boolean {
        return when (source) {
            QueueSource.NOTIFICATION -> outputMode.allowsNotifications()
            QueueSource.STREAM -> outputMode.allowsStreams()
        }
    }

    /**
     * sortOrder defaults to Int.MAX_VALUE, so notifications sort after stream items of the same
     * priority.
     */
    private data class PendingSpeech(
        val sequence: Long,
        val source: QueueSource,
        val priority: Int,
        val sortOrder: Int = Int.MAX_VALUE,
        val dedupeKey: String,
        val similarityKey: String? = null,
        val text: String,
        val profile: SpeechProfile
    )

    private enum class QueueSource {
        NOTIFICATION,
        STREAM
    }

    /**
     * One entry is kept per started utterance, and only for the duplicate window.
     */
    private data class RecentSpeech(
        val dedupeKey: String,
        val similarityKey: String? = null,
        val atMillis: Long
    )

    private data class SpeechProfile(
        val voiceName: String?,
        val speechRate: Float,
        val pitch: Float
    )
}
