/*
 * Collects the preference file name, every key string, the stored value codes and the defaults in
 * one place. prefs opens that file in private mode. migrateCashTriggerWords rewrites a stored
 * cash-trigger value only when it equals one of the old defaults. Because the key strings name
 * data already saved on devices, renaming one would orphan its stored value.
 */
package com.garnolia.dassist.core

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences のファイル名・キー・既定値の集約。
 */
object DAssistPreferences {

    // ---- SharedPreferences ファイル ----
    const val PREF_FILE = "dassist_prefs"

    // ---- キー ----
    const val KEY_MASTER_ENABLED = "master_enabled"

    const val KEY_FLOATING_CALCULATOR_ENABLED = "floating_calculator_enabled"
    const val KEY_CALC_OPACITY = "calc_opacity"

    const val KEY_TTS_ENABLED = "tts_enabled"
    const val KEY_TTS_VOLUME = "tts_volume"
    const val KEY_TTS_SPEECH_RATE = "tts_speech_rate"
    const val KEY_TTS_PITCH = "tts_pitch"
    const val KEY_TTS_READ_DISTANCE = "tts_read_distance"
    const val KEY_VIBRATION_ENABLED = "vibration_enabled"

    const val KEY_PRICE_UI_THEME = "price_ui_theme"
    const val KEY_PRICE_OPACITY = "price_opacity"
    const val KEY_DISPLAY_DURATION_SEC = "display_duration_sec"

    const val KEY_WARNING_ENABLED = "warning_enabled"
    const val KEY_WARNING_WORDS = "warning_words"

    const val KEY_CASH_TRIGGER_WORDS = "cash_trigger_words"

    const val KEY_OFFER_MODE = "offer_mode"
    const val KEY_TRIGGER_KEY_CODE = "trigger_key_code"
    const val KEY_TRIGGER_IS_EXTERNAL = "trigger_is_external"

    const val KEY_ADDRESS_NOTIFICATION_ENABLED = "address_notification_enabled"
    const val KEY_EXTRACTED_ADDRESSES = "extracted_addresses"

    const val KEY_ROI_LEFT = "roi_left"
    const val KEY_ROI_TOP = "roi_top"
    const val KEY_ROI_RIGHT = "roi_right"
    const val KEY_ROI_BOTTOM = "roi_bottom"

    const val KEY_OFFER_ANALYSIS_ENABLED = "offer_analysis_enabled"
    const val KEY_SCREENSHOT_OVERLAY_ENABLED = "screenshot_overlay_enabled"
    const val KEY_DEV_LOG_ENABLED = "dev_log_enabled"
    const val KEY_IS_LOGGING = "is_logging"
    const val KEY_DEV_LOG_LOCATION = "dev_log_location"
    const val KEY_CURRENT_LOG_FILE = "current_log_file"
    const val KEY_DEV_LOG_PACKAGES = "dev_log_packages"
    const val KEY_DEV_LOG_SEEN_PACKAGES = "dev_log_seen_packages"
    const val KEY_IMAGE_DECLINE_ENABLED = "image_decline_enabled"

    // ---- 値の semantics ----
    const val THEME_AUTO_REVERSE = 0
    /**
     * These integers are what gets stored under KEY_PRICE_UI_THEME, with THEME_LIGHT as the
     * default.
     */
    const val THEME_AUTO = 1
    const val THEME_DARK = 2
    const val THEME_LIGHT = 3
    const val DEFAULT_PRICE_UI_THEME = THEME_LIGHT

    /**
     * These strings are stored under KEY_OFFER_MODE; OFFER_MODE_BOTH resolves to the same string
     * as OFFER_MODE_BOTH_READ_BOTH, so both names read and write identical data.
     */
    const val OFFER_MODE_BOTH_READ_BOTH = "both_read_both"
    const val OFFER_MODE_BOTH_READ_DISTANCE = "both_read_distance"
    const val OFFER_MODE_BOTH_READ_HOURLY = "both_read_hourly"
    const val OFFER_MODE_HOURLY_ONLY = "hourly_only"
    const val OFFER_MODE_DISTANCE_ONLY = "distance_only"
    // 後方互換 alias
    const val OFFER_MODE_BOTH = OFFER_MODE_BOTH_READ_BOTH

    // ---- default 値 ----
    const val DEFAULT_DISPLAY_DURATION_SEC = 15
    const val DEFAULT_OPACITY = 75
    const val DEFAULT_TTS_VOLUME = 10
    const val DEFAULT_TTS_SPEECH_RATE = 6
    const val DEFAULT_TTS_PITCH = 4
    const val DEFAULT_TTS_READ_DISTANCE = false
    const val DEFAULT_WARNING_WORDS = ""

    // ---- Legacy migration: 旧既定値は新既定値へ置き換える ----
    private val LEGACY_CASH_TRIGGER_WORDS = setOf(
        "",
        "お支払い,現金",
        "サービス料控除後,技術サービス契約",
        "支払いを受け取る",
    )
    /**
     * The replacement value that migration writes over a legacy value.
     */
    const val DEFAULT_CASH_TRIGGER_WORDS = "現金を受け取る"

    /**
     * MODE_PRIVATE keeps the file readable only by this app's uid.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    /** 過去の既定値で保存されていた現金判定語を新既定値へ置き換える */
    fun migrateCashTriggerWords(prefs: SharedPreferences) {
        // A missing key returns early, so nothing is written for users who never stored a value.
        val current = prefs.getString(KEY_CASH_TRIGGER_WORDS, null) ?: return
        // The value is trimmed before the set lookup, so a legacy value with surrounding spaces
        // still migrates, while any custom wording is left untouched.
        if (current.trim() in LEGACY_CASH_TRIGGER_WORDS) {
            // apply() commits in memory at once and writes to disk asynchronously, without
            // reporting failure.
            prefs.edit().putString(KEY_CASH_TRIGGER_WORDS, DEFAULT_CASH_TRIGGER_WORDS).apply()
        }
    }
}
