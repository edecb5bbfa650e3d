package com.caldevo.caldevo

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Lecture musicale : un décodeur en arrière-plan alimente un anneau d'échantillons par piste,
 * puis tout est mélangé par mix(). Flux 48 kHz mono (remix des canaux, rééchantillonnage linéaire).
 */
class MusicPlayer(private val emit: (Map<String, Any?>) -> Unit) {

    companion object {
        private const val TAG = "MusicPlayer"
        const val RATE = 48000
    }

    inner class Deck(val id: String, val path: String, offsetMs: Long) {
        private val ring = FloatArray(RATE)          // 1 s d'anneau
        private var rRead = 0; private var rWrite = 0; private var rCount = 0
        private val lock = Object()
        @Volatile var alive = true
        @Volatile var seekReq = -1L
        @Volatile var offsetMs = offsetMs
        var target = 1f               // 1 = plein, 0 = s'arrêter
        var step = 1f                 // pas de fondu par échantillon
        @Volatile var eof = false
        @Volatile var failed = false
        var gain = 0f                 // fondu actuel côté lecture
        var stopAtZero = false        // vrai → disparaît quand gain tombe à 0 (crossfade out)
        @Volatile var durationMs = 0L
        @Volatile var played = 0L     // échantillons lus (pour la position)
        private val thread = CrashLog.guard(Thread({ decode() }, "Music-$id"))

        init {
            // The initial offset goes through the seek path, which the decoder thread applies
            // before reading.
            if (offsetMs > 0) seekReq = offsetMs
            thread.start()
        }

        /**
         * Example: offset 5000 ms and 96000 samples played gives 7000 ms.
         */
        val positionMs: Long get() = offsetMs + played * 1000 / RATE

        fun fadeTo(target: Float, ms: Int, stopAtZero: Boolean = false) {
            this.target = target; this.stopAtZero = stopAtZero
            val need = maxOf(1, (ms * RATE) / 1000)
            // Example: 1→0 over 300 ms means 14400 samples, step about 6.9e-5. The floor keeps the
            // step from being zero when gain already equals the target.
            step = maxOf(abs(target - gain) / need, 1e-6f)
        }

        /**
         * Ended only once the decoder reached end of stream and the ring is drained, or the
         * decoder failed.
         */
        val finished: Boolean get() = synchronized(lock) { eof && rCount == 0 } || failed

        private fun decode() {
            val ext = MediaExtractor()
            var codec: MediaCodec? = null
            try {
                ext.setDataSource(path)
                var track = -1
                var inFmt: MediaFormat? = null
                for (i in 0 until ext.trackCount) {
                    val f = ext.getTrackFormat(i)
                    if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) { track = i; inFmt = f; break }
                }
                if (track < 0 || inFmt == null) throw IllegalArgumentException("pas de piste audio")
                ext.selectTrack(track)
                if (inFmt.containsKey(MediaFormat.KEY_DURATION))
                    durationMs = inFmt.getLong(MediaFormat.KEY_DURATION) / 1000
                val mime = inFmt.getString(MediaFormat.KEY_MIME)!!
                codec = MediaCodec.createDecoderByType(mime)
                codec.configure(inFmt, null, null, 0); codec.start()

                var srcRate = inFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var srcCh = inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var srcBuf = FloatArray(4096)   // mono à srcRate pour un lot (+ échantillon reporté)
                var outBuf = FloatArray(8192)   // mono remonté à RATE
                var phase = 0.0                 // position fractionnaire dans srcBuf
                var carry = 0f                  // dernier échantillon du lot précédent
                var havePcm16 = true            // vrai tant que la sortie n'est pas annoncée en float

                while (alive) {
                    val sr = seekReq
                    if (sr >= 0) {
                        ext.seekTo(sr * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                        codec.flush()
                        // Resetting under the lock and notifying wakes a push blocked on a full
                        // ring. Push then sees seekReq cleared and the new position. eof is
                        // cleared in the same step, so the mixer never sees an emptied ring as ended.
                        synchronized(lock) { rRead = 0; rWrite = 0; rCount = 0; offsetMs = sr; played = 0
                            eof = false; seekReq = -1; lock.notifyAll() }
                        inputDone = false; phase = 0.0
                    }
                    if (!inputDone) {
                        val ii = codec.dequeueInputBuffer(10000)
                        if (ii >= 0) {
                            val ib = codec.getInputBuffer(ii)!!
                            val n = ext.readSampleData(ib, 0)
                            if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                            else { codec.queueInputBuffer(ii, 0, n, ext.sampleTime, 0); ext.advance() }
                        }
                    }
                    val oi = codec.dequeueOutputBuffer(info, 10000)
                    when {
                        oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val of = codec.outputFormat
                            srcRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            srcCh = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            // Without the key the output is treated as 16-bit PCM.
                            havePcm16 = !of.containsKey(MediaFormat.KEY_PCM_ENCODING) ||
                                of.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_FLOAT
                        }
                        oi >= 0 -> {
                            val ob = codec.getOutputBuffer(oi)
                            if (ob != null && info.size > 0) {
                                // Confines the view to this buffer's valid bytes. The byte order
                                // must be set before asShortBuffer/asFloatBuffer, which take it at
                                // creation.
                                ob.position(info.offset); ob.limit(info.offset + info.size)
                                ob.order(ByteOrder.LITTLE_ENDIAN)
                                val ch = maxOf(1, srcCh)
                                // convertir tout le lot en mono float (échantillons bruts)
                                val frames = if (havePcm16) info.size / 2 / ch else info.size / 4 / ch
                                if (srcBuf.size < frames + 1) srcBuf = FloatArray(frames + 1)
                                // Slot 0 holds the last sample of the previous batch, so
                                // interpolation across batch boundaries stays continuous. The new
                                // samples fill 1..frames.
                                srcBuf[0] = carry
                                if (havePcm16) {
                                    val sb = ob.asShortBuffer()
                                    for (i in 0 until frames) { var s = 0
                                        for (c in 0 until ch) s += sb.get(i * ch + c)
                                        srcBuf[i + 1] = (s / ch) / 32768f }
                                } else {
                                    val fb = ob.asFloatBuffer()
                                    for (i in 0 until frames) { var s = 0f
                                        for (c in 0 until ch) s += fb.get(i * ch + c)
                                        srcBuf[i + 1] = s / ch }
                                }
                                carry = srcBuf[frames]
                                // rééchantillonnage linéaire srcBuf[0..frames] → outBuf à RATE
                                val step = srcRate.toDouble() / RATE
                                // The +4 margin covers the leftover phase from the previous batch,
                                // which can add one extra output sample.
                                val need = (frames / step).toInt() + 4
                                if (outBuf.size < need) outBuf = FloatArray(need)
                                var n = 0
                                while (phase < frames) {
                                    val idx = phase.toInt()
                                    val frac = (phase - idx).toFloat()
                                    outBuf[n++] = srcBuf[idx] * (1 - frac) + srcBuf[idx + 1] * frac
                                    phase += step
                                }
                                // Keeps only the fractional overshoot. Index 0 of the next batch
                                // is this batch's last sample (carry), so the timing carries over
                                // without a gap.
                                phase -= frames
                                // The samples are already copied into outBuf. Releasing first
                                // means the codec does not wait while push blocks on a full ring.
                                codec.releaseOutputBuffer(oi, false)
                                push(outBuf, n)
                            } else codec.releaseOutputBuffer(oi, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                eof = true
                                // attendre la prochaine action (seek → rejoue, sinon laisser finir)
                                while (alive && seekReq < 0) synchronized(lock) { lock.wait(100) }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "lecture $path", e)
                failed = true
                emit(mapOf(
                    "type" to "music",
                    "error" to "Lecture impossible : ${e.message ?: "fichier illisible"}",
                    "id" to id))
            } finally {
                // runCatching lets release still run if stop throws.
                codec?.let { runCatching { it.stop() }; runCatching { it.release() } }
                ext.release()
            }
        }

        private fun push(buf: FloatArray, n: Int) {
            synchronized(lock) {
                var i = 0
                while (i < n && alive && seekReq < 0) {
                    // The bounded wait lets a close or seek request be noticed even without a
                    // notify. Samples from before a seek are dropped, not written.
                    while (rCount >= ring.size && alive && seekReq < 0) lock.wait(50)
                    if (!alive || seekReq >= 0) return
                    ring[rWrite] = buf[i]; rWrite = (rWrite + 1) % ring.size; rCount++; i++
                }
            }
        }

        /** Lit jusqu'à n échantillons avec fondu appliqué et avance la position. */
        fun pullInto(out: FloatArray, n: Int, vol: Float) {
            var taken = 0
            synchronized(lock) {
                while (taken < n && rCount > 0) {
                    val s = ring[rRead]; rRead = (rRead + 1) % ring.size; rCount--
                    if (gain < target) gain = minOf(target, gain + step)
                    else if (gain > target) gain = maxOf(target, gain - step)
                    out[taken] += s * gain * vol
                    taken++
                }
                lock.notifyAll()
            }
            // The fade keeps advancing for samples the ring could not supply. Otherwise a drained,
            // fading-out deck would never reach gain 0 and never be removed.
            var i = taken
            while (i < n) {
                if (gain < target) gain = minOf(target, gain + step)
                else if (gain > target) gain = maxOf(target, gain - step)
                i++
            }
            // Position counts only delivered samples, so an underrun does not move it forward.
            played += taken   // seuls les échantillons lus avancent la position
        }

        fun close() { alive = false; synchronized(lock) { lock.notifyAll() } }
    }

    private val decksLock = Any()
    private val decks = ArrayList<Deck>()
    private var clipDeck: Deck? = null
    @Volatile private var clipLoop = false
    @Volatile var volume = 0.8f                 // volume musique (0–1)
    @Volatile var duckingOn = true              // baisser auto quand on parle (détection voix)
    @Volatile var duckLevel = 0.25f             // volume de la musique quand on parle
    @Volatile var voiceActive = false           // état "on parle" (poussé dans le statut)
    private var peak = 0f                       // crête lissée de la musique, poussée dans le statut
    private var lastStatusNs = 0L
    private var endedSent: String? = null       // id déjà notifié « fini » (anti-doublon)
    private var noiseFloor = 0.003f             // bruit de fond lissé (mis à jour seulement sur pull externe)
    private var duckHoldUntil = 0L              // anti-pompage : duck maintenu 1,2 s après la fin
    private var duckGain = 1f                   // gain de ducking lissé
    @Volatile private var paused = false        // pause utilisateur
    private var pauseGain = 1f                  // rampe anti-clic pause/reprise
    @Volatile private var clockRunning = false
    private var clock: Thread? = null

    /**
     * The current track is the newest deck that is not fading out.
     */
    private fun current() = synchronized(decksLock) { decks.lastOrNull { !it.stopAtZero } }

    /** Statut émis : lecture, position/durée, niveau, ducking. Limité à ~4/s hors forçage. */
    private fun status(force: Boolean) {
        val now = System.nanoTime()
        // Limits status to one every 250 ms unless forced.
        if (!force && now - lastStatusNs < 250_000_000L) return
        lastStatusNs = now
        val d = current()
        emit(mapOf(
            "type" to "music",
            "id" to d?.id,
            "playing" to (d != null && !paused),
            "paused" to paused,
            "pos" to (d?.positionMs ?: 0L),
            "dur" to (d?.durationMs ?: 0L),
            "level" to peak.toDouble(),
            "ducked" to voiceActive))
    }

    /** Horloge de secours : si aucun pull externe depuis ≥150 ms, on avance les positions
     *  quand même et on émet le « terminé ». S'arrête seule quand il n'y a plus rien à jouer. */
    private fun ensureClock() {
        if (clockRunning) return
        clockRunning = true
        val thread = Thread({
            val tmp = FloatArray(960)
            var idleTicks = 0
            while (clockRunning) {
                try { Thread.sleep(20) } catch (e: InterruptedException) { return@Thread }
                // Runs only when no external pull for 150 ms. 960 samples is 20 ms at 48 kHz,
                // matching the sleep. level 0 with fromPull false leaves the noise floor alone.
                if (System.nanoTime() - lastExternalPullNs >= 150_000_000L) {  // pas de pull externe récent
                    tmp.fill(0f)
                    try { mix(tmp, 960, 0f, fromPull = false) } catch (e: Exception) { Log.w(TAG, "horloge musique", e) }
                }
                // Stops after about 26 idle ticks (at least 0.5 s), sending a final status. The
                // flag is cleared under decksLock, where play and playClip add a deck and call
                // ensureClock, so a play either finds the clock stopped or keeps it running.
                synchronized(decksLock) {
                    idleTicks = if (decks.isEmpty() && clipDeck == null) idleTicks + 1 else 0
                    if (idleTicks > 25) clockRunning = false
                }
                if (idleTicks > 25) status(true)      // rien : on s'arrête
            }
        }, "MusicClock")
        CrashLog.guard(thread).start()
        clock = thread
    }

    @Volatile private var lastExternalPullNs = 0L

    /**
     * Mélange la musique (fondu par crossfade, volume, ducking voix) et le clip dans samples.
     * n échantillons mono à RATE.
     */
    @Synchronized
    fun mix(samples: FloatArray, n: Int, level: Float, fromPull: Boolean) {
        if (fromPull) lastExternalPullNs = System.nanoTime()  // un pull externe fait avancer la position (l'horloge se tait)
        // 1) anti-pompage : le duck est maintenu 1,2 s après le dernier dépassement du seuil
        val now = System.nanoTime()
        // bruit de fond lissé : suit vite à la baisse, lentement à la hausse (encore plus
        // lentement quand la voix est active)
        if (fromPull) {
            // The floor drops fast (0.2) and rises slowly (0.003, or 0.0008 while the voice is
            // active), so speech does not raise it.
            noiseFloor += if (level < noiseFloor) (level - noiseFloor) * 0.2f
                          else (level - noiseFloor) * (if (voiceActive) 0.0008f else 0.003f)
            noiseFloor = noiseFloor.coerceIn(0.0005f, 0.05f)
        }
        // seuil d'armement : ~2,8 × bruit lissé (≥ 0,006)
        if (duckingOn && level > maxOf(0.006f, noiseFloor * 2.8f)) duckHoldUntil = now + 1_200_000_000L
        voiceActive = duckingOn && now < duckHoldUntil
        val duckTarget = if (voiceActive) duckLevel else 1f
        // Ducking attacks fast (0.35 per call) and releases slowly (0.04 per call).
        duckGain += (duckTarget - duckGain) * (if (duckTarget < duckGain) 0.35f else 0.04f)
        // rampe anti-clic de la pause
        pauseGain += ((if (paused) 0f else 1f) - pauseGain) * 0.4f
        // Decks stop being pulled only after the pause ramp is near silent, so pausing fades out
        // without a click. While silent, positions freeze and no cleanup happens.
        val silent = paused && pauseGain < 0.01f
        // 2) musique sous les annonces clip (duck à 0) — rampe douce
        val clipActive = synchronized(decksLock) { clipDeck }
        val clipTarget = if (clipActive == null || clipActive.stopAtZero) 1f else 0f
        musicUnderClip += (clipTarget - musicUnderClip) * 0.2f
        // gain musique = volume × ducking voix × pause × sous-clip
        val gain = volume * duckGain * pauseGain * musicUnderClip
        // Music is mixed into its own buffer so its peak is measured apart from what is already in
        // samples.
        val music = FloatArray(n)
        synchronized(decksLock) {
            if (!silent) for (d in decks) d.pullInto(music, n, gain)
            clipDeck?.let { d ->
                d.pullInto(music, n, 1f)
                // A looping clip restarts from 0 only once it has fully drained. A clip fading out
                // is not restarted.
                if (clipLoop && d.eof && !d.stopAtZero && d.finished) d.seekReq = 0
                else if ((d.stopAtZero && d.gain <= 0f) || (d.finished && !clipLoop)) {
                    d.close(); clipDeck = null
                }
            }
            // nettoyer les morts / crossfade-out terminés
            for (d in if (silent) emptyList<Deck>() else decks.filter { (it.stopAtZero && it.gain <= 0f) || it.finished }) {
                d.close(); decks.remove(d)
                // endedSent stops a repeated "ended" for the same id. play() resets it.
                if (!d.stopAtZero && !d.failed && endedSent != d.id) {      // fin naturelle : une seule fois
                    endedSent = d.id
                    emit(mapOf("type" to "music", "ended" to d.id))
                }
            }
        }
        var peakNow = 0f
        for (i in 0 until n) {
            samples[i] += music[i]
            val a = abs(music[i]); if (a > peakNow) peakNow = a
        }
        // The peak decays by 10% per mix call unless a new peak exceeds it.
        peak = maxOf(peak * 0.9f, peakNow)
        status(false)
    }

    fun play(id: String, path: String, fadeMs: Int, offsetMs: Long) {
        synchronized(decksLock) {
            val wasPlaying = decks.any { !it.stopAtZero }
            // crossfade : le courant s'efface, le nouveau monte
            for (d in decks) d.fadeTo(0f, maxOf(fadeMs, 60), stopAtZero = true)
            val nd = Deck(id, path, offsetMs)
            // Crossfades in when a track was playing, otherwise a 250 ms fade-in.
            nd.fadeTo(1f, if (wasPlaying) maxOf(fadeMs, 60) else 250)
            decks.add(nd)
            paused = false   // un nouveau morceau reprend toujours, même après une pause
            endedSent = null
            ensureClock()
        }
    }

    fun pause() { paused = true; status(true) }

    fun resume() { paused = false; status(true) }

    fun seek(ms: Long) {
        // Only the current deck seeks, and negative values clamp to 0.
        synchronized(decksLock) { decks.lastOrNull { !it.stopAtZero }?.let { it.seekReq = maxOf(0, ms) } }
    }

    fun stop(fadeMs: Int) {
        // fondu court vers 0 (évite le clic) ; la piste est retirée quand le fondu atteint 0
        synchronized(decksLock) { for (d in decks) d.fadeTo(0f, maxOf(fadeMs, 60), stopAtZero = true) }
        paused = false
    }

    /** Gain de la musique sous le clip (rampe vers 0 tant qu'un clip joue). */
    private var musicUnderClip = 1f

    /** Clip joué au-dessus de la musique (en boucle si loop) ; la musique s'efface dessous. */
    fun playClip(path: String, loop: Boolean) {
        synchronized(decksLock) {
            // The previous clip stops immediately, with no fade.
            clipDeck?.close()
            clipLoop = loop
            clipDeck = Deck("clip", path, 0L).also { it.fadeTo(1f, 150) }
            ensureClock()
        }
    }

    fun stopClip() {
        synchronized(decksLock) { clipDeck?.fadeTo(0f, 300, stopAtZero = true) }
    }

    fun dispose() {
        clockRunning = false
        synchronized(decksLock) { for (d in decks) d.close(); decks.clear(); clipDeck?.close(); clipDeck = null }
    }

}
