/*
 * Turns each posted notification into a NotificationItem, then stores it, speaks it, or both, as
 * moderation decides. onNotificationPosted drives the flow. It first drops group summaries from a
 * fixed set of messaging packages. It then extracts title, text, sender, images, media info and a
 * reply action, and runs the repository's ignore check. Next comes the startup dedup filter, then
 * redaction detection, sound events and moderation. The startup filter is the only mutable state
 * the service owns, and startupLock guards all of it. onListenerConnected arms the filter, and the
 * first posted notification then opens a timed window. onCreate initialises every store before any
 * callback uses it.
 */
package com.example.noti.notifications

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.io.ByteArrayOutputStream
import kotlin.math.max

class NotiNotificationListenerService : NotificationListenerService() {

    /**
     * Initialises the shared stores with the service context before any notification callback can
     * read them. TtsSettingsStore is initialised before NotificationTtsSpeaker.
     */
    override fun onCreate() {
        super.onCreate()
        AppFilterStore.init(this)
        NotificationHistoryStore.init(this)
        NotificationPremiumSettingsStore.init(this)
        SoundEventSettingsStore.init(this)
        TtsSettingsStore.init(this)
        NotificationTtsSpeaker.init(this)
        DeveloperSyncStore.init(this)
        DeveloperSyncStatusStore.init(this)
    }

    override fun onDestroy() {
        // Marks the listener disconnected and releases the speaker before the platform tears the
        // service down.
        NotificationAccess.markListenerDisconnected()
        NotificationTtsSpeaker.shutdown()
        super.onDestroy()
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        NotificationAccess.markListenerConnected()
        synchronized(startupLock) {
            // The startup filter is armed only when nothing has been stored yet. Clearing the
            // dedup state means the next posted notification opens a fresh window instead of
            // reusing a stale one.
            startupFilterAvailable = NotificationRepository.items.value.isEmpty()
            clearStartupDedupLocked()
        }
    }

    override fun onListenerDisconnected() {
        NotificationAccess.markListenerDisconnected()
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val notification = sbn.notification
        // Runs before any extraction, so ignored group summaries cost nothing.
        if (shouldIgnoreNotification(sbn.packageName, notification)) {
            return
        }
        val extras = notification.extras
        // Prefers the expanded title and falls back to the normal title.
        val rawTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString()
            ?: extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val rawText = extractFullText(extras)
        val rawSender = extractSender(extras)

        // Infers a sender from "Name: message" text only when no explicit sender was found. In
        // that case the text is also stripped of the prefix.
        val (senderInferred, textClean) = applySenderHeuristics(
            packageName = sbn.packageName,
            title = rawTitle,
            sender = rawSender,
            text = rawText
        )

        val avatar = extractAvatarPng(notification)
        val mediaPreviewImagePng = extractMediaPreviewImagePng(extras)
        val (mediaType, mediaUri) = extractMediaInfo(extras)
        val replyAction = findReplyAction(notification)
        // Needs the cleaned text, so the extraction above must come first.
        if (NotificationRepository.shouldIgnoreIncoming(
                packageName = sbn.packageName,
                text = textClean,
                postedAtMillis = sbn.postTime
            )
        ) return
        // Runs after the repository check, so a notification the repository ignores does not take
        // its package's single startup slot.
        if (!shouldProcessStartupNotification(sbn)) return

        // A recognised system placeholder means the real content is hidden. The item then keeps no
        // text and is flagged as redacted instead.
        val isSensitive = isSystemRedactedText(textClean)

        val item = NotificationItem(
            id = "${sbn.key}:${sbn.postTime}",
            key = sbn.key,
            packageName = sbn.packageName,
            title = rawTitle,
            sender = senderInferred ?: rawTitle,
            text = if (isSensitive) null else textClean,
            avatarPng = avatar,
            previewImagePng = mediaPreviewImagePng,
            mediaMimeType = mediaType,
            mediaUri = mediaUri,
            canReply = replyAction != null,
            isRedacted = isSensitive,
            postedAtMillis = sbn.postTime
        )

        // Called before moderation, so sound events fire even for items moderation later drops.
        SoundEventSettingsStore.handleNotification(this, item)

        val moderationDecision = NotificationModeration.evaluate(
            context = this,
            item = item
        )

        // Speech uses only the latest message, while the stored text joins every message. A
        // missing sender or text falls back to the item's own value.
        val speechPayload = extractLatestSpeechPayload(extras)
        val speechItem = item.copy(
            sender = speechPayload.first ?: item.sender,
            text = speechPayload.second ?: item.text
        )

        // There are four outcomes: store and speak, store only, speak only, or neither. Reply and
        // open actions are attached to the id returned by append, so they exist only for stored
        // items.
        if (moderationDecision.allowStorage) {
            val storedId = NotificationRepository.append(item)
            if (replyAction != null) {
                NotificationRepository.setReplyAction(storedId, replyAction)
            }
            NotificationRepository.setOpenAction(storedId, notification.contentIntent)
            if (moderationDecision.allowTts) {
                NotificationTtsSpeaker.enqueue(this, speechItem)
            }
        } else if (moderationDecision.allowTts) {
            NotificationTtsSpeaker.enqueue(this, speechItem)
        }
    }

    /**
     * For a short window after the listener connects with an empty repository,
     * accepts only the latest active notification of each package.
     */
    private fun shouldProcessStartupNotification(sbn: StatusBarNotification): Boolean {
        synchronized(startupLock) {
            // When the filter is not armed, every notification passes.
            if (!startupFilterAvailable) return true

            // The first call after arming opens the window. If items reached the repository in the
            // meantime, the filter is dropped instead.
            if (!startupDedupEnabled) {
                if (NotificationRepository.items.value.isNotEmpty()) {
                    startupFilterAvailable = false
                    clearStartupDedupLocked()
                    return true
                }
                startupDedupEnabled = true
                // The window starts at the first posted notification after connecting, not at the
                // connect itself.
                startupDedupUntilMillis = System.currentTimeMillis() + INITIAL_STARTUP_DEDUP_WINDOW_MILLIS
                startupAcceptedPackages.clear()
            }

            // Once the window expires, the filter stays off until the next connect re-arms it.
            if (System.currentTimeMillis() > startupDedupUntilMillis) {
                startupFilterAvailable = false
                clearStartupDedupLocked()
                return true
            }

            // Older notifications from a package that has a newer active one are rejected. For
            // example, with A at 100 and B at 200 active, A is dropped.
            if (!isLatestActiveNotificationForPackage(sbn)) {
                return false
            }

            // Accepts at most one notification per package during the window. Later ones from the
            // same package are rejected even if they are the latest.
            if (startupAcceptedPackages.contains(sbn.packageName)) {
                return false
            }

            startupAcceptedPackages.add(sbn.packageName)
            return true
        }
    }

    /**
     * The "Locked" suffix marks that callers must already hold startupLock. Both callers do.
     */
    private fun clearStartupDedupLocked() {
        startupDedupEnabled = false
        startupDedupUntilMillis = Long.MIN_VALUE
        startupAcceptedPackages.clear()
    }

    private fun isLatestActiveNotificationForPackage(sbn: StatusBarNotification): Boolean {
        return try {
            // Ignored group summaries are filtered out so a summary never counts as the package's
            // latest notification.
            val packageNotifications = activeNotifications
                ?.asSequence()
                .orEmpty()
                .filter { it.packageName == sbn.packageName }
                .filterNot { shouldIgnoreNotification(it.packageName, it.notification) }

            // Orders by post time, breaking ties by key. If no matching active notification
            // remains, the notification is accepted.
            val latest = packageNotifications.maxWithOrNull(
                compareBy<StatusBarNotification> { it.postTime }.thenBy { it.key }
            ) ?: return true

            // Accepts when this notification is the latest one or is at least as new. With the
            // latest at 200, a notification posted at 250 passes and one posted at 150 does not.
            latest.key == sbn.key || latest.postTime <= sbn.postTime
        } catch (_: Exception) {
            // If reading the active notifications fails, the notification is accepted rather than
            // dropped.
            true
        }
    }

    /**
     * Removals are not acted upon, so stored items stay in the repository.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
    }

    /**
     * Returns the first non-blank value in this priority order: text lines joined, conversation
     * messages, big text, text, then sub text. Every value is trimmed.
     */
    private fun extractFullText(extras: Bundle): String? {
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.mapNotNull { it?.toString()?.trim()?.takeIf { text -> text.isNotBlank() } }
            ?.takeIf { it.isNotEmpty() }
        // Lines are joined with single spaces, so a multi-line inbox style becomes one line.
        val linesText = lines?.joinToString(" ")?.trim()?.takeIf { it.isNotBlank() }

        // Prefer the combined lines when EXTRA_BIG_TEXT equals them with the spaces stripped.
        if (
            bigText != null &&
            linesText != null &&
            !bigText.any { it.isWhitespace() } &&
            (lines?.size ?: 0) > 1 &&
            linesText.replace(" ", "") == bigText
        ) {
            // For example, lines ["Hi","there"] with big text "Hithere" return "Hi there". This
            // needs more than one line and a big text without any whitespace.
            return linesText
        }

        if (linesText != null) return linesText

        val messages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelableArray(Notification.EXTRA_MESSAGES, Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        }

        // Each message becomes "sender: text", or just the text when it has no sender. Messages
        // without text are skipped, and the results are joined by newlines.
        val messageLines = messages?.mapNotNull { parcelable ->
            val b = parcelable as? Bundle ?: return@mapNotNull null
            val text = b.getCharSequence("text")?.toString()?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val sender = b.getCharSequence("sender")?.toString()?.trim()?.takeIf { it.isNotBlank() }
            if (sender != null) "$sender: $text" else text
        }?.takeIf { it.isNotEmpty() }
        if (messageLines != null) return messageLines.joinToString("\n")

        if (bigText != null) return bigText
        val normalText = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim()?.takeIf { it.isNotBlank() }
        if (normalText != null) return normalText
        return extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()?.trim()?.takeIf { it.isNotBlank() }
    }

    private fun extractSender(extras: Bundle): String? {
        val messages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelableArray(Notification.EXTRA_MESSAGES, Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        }

        // Takes the first message whose sender is present. If that trimmed sender is blank, it
        // falls through to the conversation title and does not look at later messages.
        val fromMessages = messages
            ?.firstNotNullOfOrNull {
                (it as? Bundle)
                    ?.getCharSequence("sender")
                    ?.toString()
                    ?.trim()
            }
            ?.takeIf { it.isNotBlank() }
        if (fromMessages != null) return fromMessages

        return extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Best-effort extraction of the latest "speech" unit to feed TTS:
     * returns (sender, text). Either may be null when absent.
     *
     * This is intentionally heuristic and may not match every app.
     */
    private fun extractLatestSpeechPayload(extras: Bundle): Pair<String?, String?> {
        // 1) Prefer EXTRA_MESSAGES: latest message object.
        val messages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelableArray(Notification.EXTRA_MESSAGES, Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        }

        messages?.let { parcelables ->
            for (i in parcelables.indices.reversed()) {
                val b = parcelables[i] as? Bundle ?: continue
                val sender = b.getCharSequence("sender")?.toString()?.trim()?.takeIf { it.isNotBlank() }
                val text = b.getCharSequence("text")?.toString()?.trim()?.takeIf { it.isNotBlank() } ?: continue
                return sender to text
            }
        }

        // 2) Fallback: EXTRA_TEXT_LINES — parse "Sender: message" and return only the last line.
        val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.mapNotNull { it?.toString()?.trim()?.takeIf { s -> s.isNotBlank() } }
            .orEmpty()

        if (lines.isNotEmpty()) {
            val last = lines.last()
            // Split "Sender: message" where the sender has 1 to 40 characters without a colon.
            val m = Regex("^([^:]{1,40}):\\s+(.+)$", RegexOption.DOT_MATCHES_ALL).find(last)
            return if (m != null) {
                val sender = m.groupValues.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
                val text = m.groupValues.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() }
                sender to text
            } else {
                null to last
            }
        }

        // 3) Final fallback: build something speakable from normal fields (best-effort).
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()?.trim()?.takeIf { it.isNotBlank() }
        // The final fallbacks yield no sender. The result can be (null, null) when every field is
        // blank.
        if (bigText != null) return null to bigText

        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim()?.takeIf { it.isNotBlank() }
        if (text != null) return null to text

        val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()?.trim()?.takeIf { it.isNotBlank() }
        return null to subText
    }

    /**
     * Best-effort extraction of the large preview image for media messages from EXTRA_PICTURE.
     */
    private fun extractMediaPreviewImagePng(extras: Bundle): ByteArray? {
        // Both branches differ only in how the bitmap is read. The image is scaled so its longer
        // side is at most 900 px, encoded as PNG, and discarded above 300,000 bytes; 1800x1200
        // becomes 900x600.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val picture = extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)
            if (picture != null) {
                val scaled = scaleDownTo(picture, maxSizePx = 900)
                return try {
                    val out = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
                    val png = out.toByteArray()
                    if (png.size > 300_000) null else png
                } catch (_: Exception) {
                    null
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val picture = extras.getParcelable<Parcelable>(Notification.EXTRA_PICTURE) as? Bitmap
            if (picture != null) {
                val scaled = scaleDownTo(picture, maxSizePx = 900)
                return try {
                    val out = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
                    val png = out.toByteArray()
                    if (png.size > 300_000) null else png
                } catch (_: Exception) {
                    null
                }
            }
        }

        return null
    }

    /**
     * Best-effort avatar extraction (solo PNG renderizado). No se guardan URIs externas.
     */
    private fun extractAvatarPng(notification: Notification): ByteArray? {
        // The avatar source order is the legacy large-icon bitmap, then the large Icon, then the
        // small icon. Each Icon is rendered through toBitmapSafe.
        val bitmap: Bitmap? = notification.largeIcon
            ?: run {
                val icon = notification.getLargeIcon()
                if (icon != null) toBitmapSafe(icon) else null
            }
            ?: run {
                val small = notification.getSmallIcon()
                if (small != null) toBitmapSafe(small) else null
            }

        if (bitmap == null) return null
        // The avatar is capped at 96 px on its longer side. The PNG is discarded if it exceeds
        // 120,000 bytes.
        val scaled = scaleDownTo(bitmap, maxSizePx = 96)
        return try {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
            val png = out.toByteArray()
            if (png.size > 120_000) null else png
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Scales so the longer side equals maxSizePx and keeps the aspect ratio. 1000x250 with max 96
     * gives scale 0.096, so 96x24. max(1, …) stops thin images collapsing: 5000x10 gives 96x1.
     */
    private fun scaleDownTo(src: Bitmap, maxSizePx: Int): Bitmap {
        val w = src.width
        val h = src.height
        val maxDim = maxOf(w, h)
        if (maxDim <= maxSizePx) return src
        val scale = maxSizePx.toFloat() / maxDim.toFloat()
        val newW = max(1, (w * scale).toInt())
        val newH = max(1, (h * scale).toInt())
        return try {
            Bitmap.createScaledBitmap(src, newW, newH, true)
        } catch (_: Exception) {
            // If scaling fails, the unscaled original is returned, so callers always get a bitmap.
            src
        }
    }

    /**
     * Best-effort extraction of media metadata (type, uri) from MessagingStyle messages.
     */
    private fun extractMediaInfo(extras: Bundle): Pair<String?, String?> {
        // Searches messages from the last element back and returns the first one carrying a type
        // or a uri. The other half of the pair may be null.
        val messages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelableArray(Notification.EXTRA_MESSAGES, Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        }

        if (messages == null) return null to null

        for (i in messages.indices.reversed()) {
            val b = messages[i] as? Bundle ?: continue
            val type = b.getString("type")?.trim()?.takeIf { it.isNotBlank() }
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                b.getParcelable("uri", Uri::class.java)?.toString()
            } else {
                @Suppress("DEPRECATION")
                (b.getParcelable<Parcelable>("uri") as? Uri)?.toString() ?: b.getString("uri")
            }?.trim()?.takeIf { it.isNotBlank() }

            if (type != null || uri != null) return type to uri
        }

        return null to null
    }

    private fun findReplyAction(notification: Notification): ReplyAction? {
        // Picks the first action that has a pending intent and a remote input allowing free-form
        // text. Choice-only inputs do not count.
        val actions = notification.actions ?: return null
        for (action in actions) {
            val remoteInputs = action.remoteInputs ?: continue
            if (remoteInputs.isNotEmpty() && action.actionIntent != null &&
                remoteInputs.any { it.allowFreeFormInput }
            ) {
                return ReplyAction(action.actionIntent, remoteInputs)
            }
        }
        return null
    }

    private fun toBitmapSafe(icon: Icon): Bitmap? {
        return try {
            val drawable = icon.loadDrawable(this) ?: return null
            drawableToBitmap(drawable)
        } catch (_: Exception) {
            null
        }
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        return try {
            // Drawables without an intrinsic size are rendered at 256x256 instead of failing on a
            // zero-sized bitmap.
            val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 256
            val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 256
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        } catch (_: Exception) {
            null
        }
    }

    private fun applySenderHeuristics(
        packageName: String,
        title: String?,
        sender: String?,
        text: String?
    ): Pair<String?, String?> {
        // The heuristic applies only when text exists and no sender was found. Any explicit sender
        // always wins.
        if (text.isNullOrBlank() || !sender.isNullOrBlank()) {
            return sender to text
        }
        if (!isRelevantMessagingApp(packageName)) {
            return sender to text
        }

        val pattern = Regex("^([^:]{1,40}):\\s+(.+)$", RegexOption.DOT_MATCHES_ALL)
        // Uses the same "Name: message" pattern as the speech payload parser.
        val match = pattern.find(text) ?: return sender to text
        val inferredSender = match.groupValues.getOrNull(1)?.trim().orEmpty()
        val inferredText = match.groupValues.getOrNull(2)?.trim().orEmpty()
        if (inferredSender.isBlank() || inferredText.isBlank()) {
            return sender to text
        }
        // A prefix equal to the title is treated as part of the message, so the input is returned
        // unchanged. With title "Ana", the text "Ana: hi" stays as is; with title "Group", it
        // becomes ("Ana","hi").
        if (title != null && inferredSender.equals(title.trim(), ignoreCase = true)) {
            return sender to text
        }
        return inferredSender to inferredText
    }

    private fun shouldIgnoreNotification(pkg: String, notification: Notification): Boolean {
        // Only group summaries from the listed messaging packages are ignored. Summaries from
        // other packages and every non-summary notification pass.
        val isGroupSummary = notification.flags and Notification.FLAG_GROUP_SUMMARY != 0
        if (!isGroupSummary) return false
        return isRelevantMessagingApp(pkg)
    }

    private fun isRelevantMessagingApp(pkg: String): Boolean {
        // Membership is by exact package name for some entries and by prefix for the rest.
        return pkg == "com.whatsapp" ||
            pkg == "com.whatsapp.w4b" ||
            pkg.startsWith("org.telegram.messenger") ||
            pkg.startsWith("org.telegram.") ||
            pkg == "com.discord" ||
            pkg == "com.facebook.orca" ||
            pkg == "com.facebook.katana"
    }

    private fun isSystemRedactedText(text: String?): Boolean {
        // Blank or null text is never treated as redacted. Otherwise the trimmed text must match
        // one of two fixed placeholder strings exactly, ignoring case.
        val value = text?.trim()?.takeIf { it.isNotBlank() } ?: return false
        return value.equals("Sensitive notification content hidden", ignoreCase = true) ||
            value.equals("Contenido sensible de notificación oculto", ignoreCase = true)
    }

    companion object {
        /**
         * The window length is measured from the first posted notification after the listener
         * connects.
         */
        private const val INITIAL_STARTUP_DEDUP_WINDOW_MILLIS = 10_000L
    }

    /**
     * Guards the startup fields below. They are read and written only inside synchronized blocks
     * on this object.
     */
    private val startupLock = Any()
    private var startupFilterAvailable = false
    private var startupDedupEnabled = false
    /**
     * Long.MIN_VALUE marks that no window is open.
     */
    private var startupDedupUntilMillis = Long.MIN_VALUE
    /**
     * Holds the packages already accepted during the current startup window.
     */
    private val startupAcceptedPackages = mutableSetOf<String>()
}
