package com.example.noti.notifications

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle

import kotlin.collections.ArrayDeque
import kotlin.math.abs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NotificationRepository {
    /**
     * 2 * 60 * 1000 = 120 000 ms. Equal content further apart than this counts as a new
     * notification.
     */
    private const val DUPLICATE_WINDOW_MILLIS = 2 * 60 * 1000L
    private const val SENT_REPLY_IGNORE_WINDOW_MILLIS = 60 * 1000L
    private const val MAX_ITEMS = 200
    private val itemsDeque = ArrayDeque<NotificationItem>()
    private val replyById = linkedMapOf<String, ReplyAction>()
    /**
     * The day is taken at first use of the object. The first item from a later day clears whatever
     * was kept before.
     */
    private var currentDayEpoch: Long = NotificationHistoryStore.dayEpochForMillis(System.currentTimeMillis())

    private data class SentReply(
        val packageName: String,
        val normalizedVariants: List<String>,
        val atMillis: Long
    )

    private val sentReplies = ArrayDeque<SentReply>()

    private val _items = MutableStateFlow<List<NotificationItem>>(emptyList())
    val items: StateFlow<List<NotificationItem>> = _items.asStateFlow()

    private fun publish() {
        // Publishes a copied list, so collectors never see the deque change under them.
        _items.value = itemsDeque.toList()
    }

    /**
     * Si acabamos de enviar una respuesta desde el listener, WhatsApp/mensajería publica una
     * notificación reflejando lo que enviaste. Eso no debe duplicarse como "nueva".
     */
    fun shouldIgnoreIncoming(packageName: String, text: String?, postedAtMillis: Long): Boolean {
        val normalizedIncomingVariants = computeIncomingVariants(text)
        // Blank text yields no variants, so such notifications are never ignored.
        if (normalizedIncomingVariants.isEmpty()) return false
        // This one lock guards itemsDeque, replyById and sentReplies together. Every read or write
        // of them must hold it.
        synchronized(itemsDeque) {
            pruneSentReplies(postedAtMillis)
            return sentReplies.any { sent ->
                sent.packageName == packageName &&
                    abs(sent.atMillis - postedAtMillis) <= SENT_REPLY_IGNORE_WINDOW_MILLIS &&
                    isVariantMatch(sent.normalizedVariants, normalizedIncomingVariants)
            }
        }
    }

    fun append(item: NotificationItem): String {
        synchronized(itemsDeque) {
            // Uses the item's own timestamp, so an item from a new day clears the previous day's
            // list before it is stored; a late item from an earlier day clears nothing.
            ensureCurrentDay(item.postedAtMillis)
            // Reemplazo por key (misma notificación viva). Fusiona datos para no perder detalles
            // (ej.: primero llega redacted, luego con nombre+mensaje).
            val exact = itemsDeque.firstOrNull { it.key == item.key }
            if (exact != null && shouldCoalesce(exact, item)) {
                val merged = merge(exact, item)
                itemsDeque.remove(exact)
                // merge copies the existing item, so the merged id is always the existing one.
                // Actions registered under the incoming id would otherwise be orphaned.
                if (item.id != merged.id) {
                    replyById.remove(item.id)
                    OpenActionRepository.remove(item.id)
                }
                itemsDeque.addFirst(merged)
                trimToMax()
                // A merge can turn canReply false only if both versions were false. Then no reply
                // action may stay for this id.
                if (!merged.canReply) replyById.remove(merged.id)
                publish()
                NotificationHistoryStore.upsertAsync(merged)
                return merged.id
            }

            // Evitar duplicados: mismo contenido reciente con diferentes keys. Dedupe por contenido,
            // MANTENIENDO la mejor (más completa) en vez de “la primera”.
            val recentDuplicates = itemsDeque
                .filter { existing -> isNearDuplicate(existing, item) }

            if (recentDuplicates.isNotEmpty()) {
                // On a score tie, maxBy keeps the first one found, which is the newest, since new
                // items go to the head.
                val best = recentDuplicates.maxBy { qualityScore(it) }

                // Si una existente es mejor que la nueva, eliminamos las demás duplicadas y la conservamos.
                if (qualityScore(item) < qualityScore(best)) {
                    recentDuplicates.forEach {
                        if (it != best) {
                            itemsDeque.remove(it)
                            replyById.remove(it.id)
                            OpenActionRepository.remove(it.id)
                        }
                    }
                    publish()
                    NotificationHistoryStore.upsertAsync(best)
                    return best.id
                }

                // Si la nueva es igual o mejor, removemos todas las duplicadas y agregamos la nueva.
                recentDuplicates.forEach {
                    itemsDeque.remove(it)
                    replyById.remove(it.id)
                    OpenActionRepository.remove(it.id)
                }
            }

            itemsDeque.addFirst(item)
            // Keeps at most 200 items. The oldest ones at the tail are dropped, along with their
            // reply and open actions.
            while (itemsDeque.size > MAX_ITEMS) {
                val removed = itemsDeque.removeLast()
                replyById.remove(removed.id)
                OpenActionRepository.remove(removed.id)
            }
            if (!item.canReply) replyById.remove(item.id)
            publish()
            NotificationHistoryStore.upsertAsync(item)
            return item.id
        }
    }

        /**
         * The caller must hold the itemsDeque lock. When a later day begins, every in-memory
         * collection is wiped, not only the items; an earlier day never moves the day back.
         */
        private fun ensureCurrentDay(nowMillis: Long) {
            val nowDay = NotificationHistoryStore.dayEpochForMillis(nowMillis)
            if (nowDay <= currentDayEpoch) return
            currentDayEpoch = nowDay
            // Requisito: cada día el historial debe empezar limpio.
            itemsDeque.clear()
            replyById.clear()
            sentReplies.clear()
            OpenActionRepository.clear()
            publish()
        }

        fun clearForNewDay() {
            synchronized(itemsDeque) {
                ensureCurrentDay(System.currentTimeMillis())
            }
        }

        private fun trimToMax() {
            while (itemsDeque.size > MAX_ITEMS) {
                val removed = itemsDeque.removeLast()
                replyById.remove(removed.id)
                OpenActionRepository.remove(removed.id)
            }
        }

        private fun pruneSentReplies(nowMillis: Long) {
            // Replies are added with addFirst, so the tail holds the oldest entry. Pruning stops
            // at the first one still inside the window, because everything nearer the head is
            // newer.
            while (sentReplies.isNotEmpty() && abs(nowMillis - sentReplies.last().atMillis) > SENT_REPLY_IGNORE_WINDOW_MILLIS) {
                sentReplies.removeLast()
            }
        }

        private fun shouldCoalesce(existing: NotificationItem, incoming: NotificationItem): Boolean {
            // Only notifications with the same key are merged. Different keys go through content
            // deduplication instead.
            if (existing.key != incoming.key) return false
            // Si una versión es redacted y la otra no, es casi seguro que se refiere a la misma notificación.
            if (existing.isRedacted && !incoming.isRedacted) return true
            if (!existing.isRedacted && incoming.isRedacted) return true
            // Si no es redacted en ninguna, solo se fusiona si el contenido es el mismo.
            return isContentDuplicate(existing, incoming)
        }

        private fun isNearDuplicate(a: NotificationItem, b: NotificationItem): Boolean {
            if (!isContentDuplicate(a, b)) return false
            return abs(a.postedAtMillis - b.postedAtMillis) <= DUPLICATE_WINDOW_MILLIS
        }

        private fun isContentDuplicate(a: NotificationItem, b: NotificationItem): Boolean {
            if (a.packageName != b.packageName) return false
            // NO comparar userReplies: es metadata del usuario, no del contenido de la notificación.
            return normalize(a.title) == normalize(b.title) &&
                normalize(a.sender) == normalize(b.sender) &&
                normalize(a.text) == normalize(b.text) &&
                normalize(a.mediaMimeType) == normalize(b.mediaMimeType) &&
                normalize(a.mediaUri) == normalize(b.mediaUri)
        }

        private fun merge(existing: NotificationItem, incoming: NotificationItem): NotificationItem {
            val mergedTitle = if (incoming.title.isNullOrBlank()) existing.title else incoming.title
            val mergedSender = if (incoming.sender.isNullOrBlank()) existing.sender else incoming.sender
            val mergedText = if (incoming.text.isNullOrBlank()) existing.text else incoming.text

            return existing.copy(
                title = mergedTitle,
                sender = mergedSender,
                text = mergedText,
                avatarPng = incoming.avatarPng ?: existing.avatarPng,
                previewImagePng = incoming.previewImagePng ?: existing.previewImagePng,
                mediaMimeType = incoming.mediaMimeType ?: existing.mediaMimeType,
                mediaUri = incoming.mediaUri ?: existing.mediaUri,
                canReply = existing.canReply || incoming.canReply,
                isRedacted = existing.isRedacted && incoming.isRedacted,
                postedAtMillis = maxOf(existing.postedAtMillis, incoming.postedAtMillis),
                userReplies = if (incoming.userReplies.isNotEmpty()) {
                    // Si el incoming tiene replies, preferir el que tiene MÁS replies
                    if (incoming.userReplies.size >= existing.userReplies.size) incoming.userReplies
                    else existing.userReplies
                } else existing.userReplies
            )
        }

        private fun normalize(value: String?): String {
            // null and blank both normalize to the empty string, so a missing field equals an
            // empty one when comparing content.
            return (value ?: "").trim().replace(Regex("\\s+"), " ")
        }

        private fun computeIncomingVariants(text: String?): List<String> {
            val base = normalize(text)
            if (base.isBlank()) return emptyList()

            val withoutLeadingSender = stripLeadingSenderPrefix(base)
            val withoutResp = stripRespPrefix(withoutLeadingSender)

            val candidates = listOf(base, withoutLeadingSender, withoutResp)
            val variants = mutableSetOf<String>()
            candidates.forEach { c ->
                val t = c.trim()
                if (t.isNotBlank()) {
                    variants.add(t)
                    // The space-free form lets "ok  gracias" match "okgracias" when the incoming
                    // text is spaced differently.
                    val compact = t.replace(" ", "")
                    if (compact.isNotBlank()) variants.add(compact)
                }
            }
            return variants.toList()
        }

        private fun computeSentReplyVariants(message: String): List<String> {
            val raw = normalize(message)
            if (raw.isBlank()) return emptyList()

            // Quoted lines are removed from the raw message. normalize turns newlines into single
            // spaces, so after normalizing, the "> " lines could no longer be told apart.
            val withoutQuotedLines = normalize(removeQuotedLines(message))
            val withoutSender = stripLeadingSenderPrefix(withoutQuotedLines)
            val withoutResp = stripRespPrefix(withoutSender)

            val candidates = listOf(
                raw,
                stripLeadingSenderPrefix(raw),
                stripRespPrefix(stripLeadingSenderPrefix(raw)),
                withoutQuotedLines,
                withoutSender,
                withoutResp
            )

            val variants = mutableSetOf<String>()
            candidates.forEach { c ->
                val t = c.trim()
                if (t.isNotBlank()) {
                    variants.add(t)
                    val compact = t.replace(" ", "")
                    if (compact.isNotBlank()) variants.add(compact)
                }
            }
            return variants.toList()
        }

        private fun removeQuotedLines(text: String): String {
            return text
                .lines()
                .filter { line -> !line.trimStart().startsWith(">") }
                .joinToString("\n")
                .trim()
        }

        private fun stripRespPrefix(value: String): String {
            val v = value.trim()
            if (v.isBlank()) return v
            val regex = Regex("^(resp|res|respuesta)\\s*:\\s*", RegexOption.IGNORE_CASE)
            return regex.replace(v, "").trim()
        }

        private fun stripLeadingSenderPrefix(value: String): String {
            // Caso típico WhatsApp (reflejo): "Ana Ruiz: ok" / "Ana Ruiz: jaja ok".
            // Solo strippeamos cuando parece un prefijo corto (evita romper mensajes normales).
            val regex = Regex("^([^:]{1,40}):\\s+(.+)$", RegexOption.DOT_MATCHES_ALL)
            val m = regex.find(value) ?: return value
            val rest = m.groupValues.getOrNull(2)?.trim().orEmpty()
            // If nothing follows the prefix, the input is returned unchanged, so the result is
            // never blank when the input was not.
            return if (rest.isBlank()) value else rest
        }

        private fun isVariantMatch(sentVariants: List<String>, incomingVariants: List<String>): Boolean {
            // Matching más flexible para detectar reflejos de WhatsApp.
            // Casos comunes: usuario envía "ok" pero recibe "Ana Ruiz: ok" o "ok Ana Ruiz".
            for (s in sentVariants) {
                val sTrim = s.trim()
                if (sTrim.isBlank()) continue
                for (i in incomingVariants) {
                    val iTrim = i.trim()
                    if (iTrim.isBlank()) continue
                    // Coincidencia exacta.
                    if (sTrim == iTrim) return true
                    // Uno contenido dentro del otro (sin distinguir mayúsculas).
                    if (sTrim.length >= 4 && iTrim.length >= 4) {
                        if (sTrim.contains(iTrim, ignoreCase = true)) return true
                        if (iTrim.contains(sTrim, ignoreCase = true)) return true
                    }
                }
            }
            return false
        }

        /**
         * Readable text weighs most (10), then reply (4), preview (3), avatar (2), media (1). A
         * readable item with reply scores 14 and beats a redacted one with preview and avatar,
         * which scores 5.
         */
        private fun qualityScore(item: NotificationItem): Int {
            var score = 0
            if (!item.isRedacted && !item.text.isNullOrBlank()) score += 10
            if (item.canReply) score += 4
            if (item.previewImagePng != null) score += 3
            if (item.avatarPng != null) score += 2
            if (!item.mediaMimeType.isNullOrBlank() || !item.mediaUri.isNullOrBlank()) score += 1
            return score
        }

    fun setReplyAction(itemId: String, replyAction: ReplyAction?) {
        synchronized(itemsDeque) {
            if (replyAction == null) {
                replyById.remove(itemId)
            } else {
                replyById[itemId] = replyAction
            }
        }
    }

    fun setOpenAction(itemId: String, pendingIntent: PendingIntent?) {
        OpenActionRepository.set(itemId, pendingIntent)
    }

    fun open(context: Context, itemId: String): Boolean {
        val pkg = synchronized(itemsDeque) {
            itemsDeque.firstOrNull { it.id == itemId }?.packageName
        }
        return OpenActionRepository.open(context, itemId, pkg)
    }

    fun reply(context: Context, itemId: String, message: String): Boolean {
        // The action and package are read under the lock, but the intent is sent outside it, so a
        // slow send does not block append.
        val (action, packageName) = synchronized(itemsDeque) {
            replyById[itemId] to itemsDeque.firstOrNull { it.id == itemId }?.packageName
        }
        if (action == null) return false
        // Any failure while sending, including a cancelled PendingIntent, returns false. In that
        // case the reply is neither recorded nor remembered for matching.
        return try {
            val fillInIntent = Intent()
            val resultsBundle = Bundle()
            action.remoteInputs.forEach { input ->
                if (input.allowFreeFormInput) {
                    resultsBundle.putCharSequence(input.resultKey, message)
                }
            }
            RemoteInput.addResultsToIntent(action.remoteInputs, fillInIntent, resultsBundle)
            action.actionIntent.send(context, 0, fillInIntent)
            val atMillis = System.currentTimeMillis()
            synchronized(itemsDeque) {
                // Si cambió el día, limpiar antes de registrar el mensaje.
                ensureCurrentDay(atMillis)
                // Registrar la respuesta del usuario en el item.
                markUserReplied(itemId, message, atMillis)

                // Without a known package, no sent reply is recorded, so a reposted copy of this
                // reply will not be ignored.
                if (!packageName.isNullOrBlank()) {
                    pruneSentReplies(atMillis)
                    // Guardar las variantes del mensaje para evitar duplicados cuando WhatsApp re-postea.
                    sentReplies.addFirst(
                        SentReply(
                            packageName = packageName,
                            normalizedVariants = computeSentReplyVariants(message),
                            atMillis = atMillis
                        )
                    )
                }
                publish()

                // Guardar en el día correcto (UI actual y SQLite por día).
                itemsDeque.firstOrNull { it.id == itemId }?.let { NotificationHistoryStore.upsertAsync(it) }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun markUserReplied(itemId: String, message: String, atMillis: Long) {
        val index = itemsDeque.indexOfFirst { it.id == itemId }
        if (index >= 0) {
            val cleanMessage = message.trim()
            if (cleanMessage.isNotBlank()) {
                val item = itemsDeque[index]
                // Rebuilds the deque with the one element replaced, keeping the original order and
                // position.
                val updated = itemsDeque.toMutableList()
                updated[index] = item.copy(
                    userReplies = item.userReplies + UserReply(cleanMessage, atMillis)
                )
                itemsDeque.clear()
                itemsDeque.addAll(updated)
            }
        }
    }

    fun clear() {
        synchronized(itemsDeque) {
            itemsDeque.clear()
            replyById.clear()
            sentReplies.clear()
            OpenActionRepository.clear()
            publish()
        }
    }
}
