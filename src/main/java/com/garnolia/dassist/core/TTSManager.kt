/*
 * Wraps a Japanese TextToSpeech engine that speaks on the accessibility stream, reading pitch and
 * rate from preferences at each utterance. The engine initializes asynchronously: onInit sets the
 * ready flag, and speak does nothing until then. Bluetooth state, pitch and rate are cached so the
 * engine is reconfigured only when one of them changes.
 */
package com.garnolia.dassist.core

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.Locale

class TTSManager(private val context: Context) : TextToSpeech.OnInitListener {
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext, this)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val prefs = DAssistPreferences.prefs(context)

    /**
     * This is set only in onInit, and only when init succeeds and Japanese is neither missing data
     * nor unsupported; otherwise every speak call is dropped.
     */
    @Volatile private var ready = false
    @Volatile private var lastBtState: Boolean? = null // Bluetooth接続状態のキャッシュ

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            applyAudioAttributes()
            lastBtState = isBluetoothA2dpConnected()
            val r = tts.setLanguage(Locale.JAPAN)
            ready = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED
        }
    }

    /**
     * Any exception during the query counts as not connected.
     */
    private fun isBluetoothA2dpConnected(): Boolean = try {
        audioManager.isBluetoothA2dpOn
    } catch (e: Exception) { false }

    /**
     * TTS 用の AudioAttributes（アクセシビリティ用途・音声コンテンツ）を設定する。
     */
    private fun applyAudioAttributes() {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        tts.setAudioAttributes(attrs)
    }

    /** @param volumeLevel 0〜15 の直接指定値。-1 の場合は volume パラメータを設定しない（ストリームのシステム音量をそのまま使用）。 */
    fun speak(text: String, utteranceId: String, volumeLevel: Int = -1) {
        if (!ready) return

        // Bluetooth 接続状態が変化したら AudioAttributes を再適用
        val btNow = isBluetoothA2dpConnected()
        if (lastBtState != btNow) {
            applyAudioAttributes()
            lastBtState = btNow
        }

        // Pitch 反映
        val pitchProgress = prefs.getInt("tts_pitch", DAssistPreferences.DEFAULT_TTS_PITCH)
        if (pitchProgress != lastPitchProgress) {
            // A progress of 5 gives 0.5+0.5 = 1.0. Values of 10 and above clamp to 1.5, while the
            // rate below clamps at 2.0.
            val pitch = (0.5f + pitchProgress * 0.1f).coerceIn(0.5f, 1.5f)
            tts.setPitch(pitch)
            lastPitchProgress = pitchProgress
        }

        // SpeechRate 反映
        val rateProgress = prefs.getInt("tts_speech_rate", DAssistPreferences.DEFAULT_TTS_SPEECH_RATE)
        if (rateProgress != lastRateProgress) {
            val rate = (0.5f + rateProgress * 0.1f).coerceIn(0.5f, 2.0f)
            tts.setSpeechRate(rate)
            lastRateProgress = rateProgress
        }

        val params = Bundle()
        // volumeLevel が指定された場合のみ volume パラメータを設定する。
        // -1 の場合は params に volume を含めず、ストリームのシステム音量をそのまま使う。
        if (volumeLevel in 0..15) {
            // Level 9 gives 0.6. Levels outside 0..15 omit the key.
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (volumeLevel / 15.0f).coerceIn(0.0f, 1.0f))
        }
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ACCESSIBILITY)
        // QUEUE_FLUSH discards anything still playing or queued, so the newest announcement
        // replaces the previous one.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId)
    }

    /**
     * The -1 start differs from any non-negative stored progress, so the first speak applies both
     * settings.
     */
    @Volatile private var lastPitchProgress = -1
    @Volatile private var lastRateProgress = -1

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}
