package com.example.audio

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * A null generator from failed creation or from release() turns every play call into a silent
 * no-op.
 */
class KdsSoundManager {
    private var toneGenerator: ToneGenerator? = null

    var isChimeEnabled: Boolean = true

    init {
        try {
            // 80% volume on the notification stream
            toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        } catch (e: Throwable) {
            // Some devices/emulators can't create a ToneGenerator; run without sound
            toneGenerator = null
        }
    }

    /**
     * Plays a short, distinct chime sound for new incoming KDS tickets.
     */
    fun playNewTicketChime() {
        // The flag is read on every call, so toggling it takes effect from the next tone.
        if (!isChimeEnabled) return
        try {
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP2, 220)
        } catch (e: Throwable) {
            // Swallow audio configuration errors
        }
    }

    /**
     * Plays a short feedback tone for bump events.
     */
    fun playBumpFeedback() {
        if (!isChimeEnabled) return
        try {
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 100)
        } catch (e: Throwable) {
            // Swallow audio configuration errors
        }
    }

    /**
     * Releases the tone generator.
     */
    fun release() {
        try {
            toneGenerator?.release()
            // Cleared so later play calls and repeat release() calls do nothing.
            toneGenerator = null
        } catch (e: Throwable) {
            // Swallow release errors
        }
    }
}
