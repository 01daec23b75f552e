package com.garnolia.dassist.core

import android.content.Context

/**
 * 開発用ログの記録。この版では生成されず（BuildConfig.HAS_DEV_LOG = false）、サービスは stop() だけを呼ぶ。
 */
class DevLogRecorder(private val context: Context) {

    /** is_logging を OFF にして、デバッグログへの追記を止める */
    fun stop() {
        DAssistPreferences.prefs(context).edit()
            .putBoolean(DAssistPreferences.KEY_IS_LOGGING, false)
            .apply()
    }
}
