package com.garnolia.dassist.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.garnolia.dassist.core.DAssistPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.Locale

/** The host's side of the tests: Robolectric plays the phone that starts the service and shows it screens. */
const val DRIVER = "com.ubercab.driver"

/** ¥2,180 for 80 minutes and 74.7 km, two deliveries: ¥1,635 an hour, ¥29 a km, ¥27 a minute. */
val OFFER = arrayOf("配達 (2)", "¥2,180", "1時間20分", "74.7km", "サービス料を含む", "承諾")

fun SharedPreferences.put(vararg values: Pair<String, Any>) {
    val editor = edit()
    values.forEach { (key, value) ->
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
    }
    editor.commit()
    idle()
}

/** Starts the service as Android does once it is enabled under Settings › Accessibility. */
fun startService(vararg settings: Pair<String, Any>): DAssistAccessibilityService {
    ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN)
    DAssistPreferences.prefs(RuntimeEnvironment.getApplication()).put(*settings)
    val service = Robolectric.setupService(DAssistAccessibilityService::class.java)
    DAssistAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        .apply { isAccessible = true }.invoke(service)
    // The speech engine reports ready, as on a phone with Japanese voice data.
    tts().onInitListener.onInit(TextToSpeech.SUCCESS)
    idle()
    return service
}

fun idle(seconds: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

fun tts(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

val DAssistAccessibilityService.settings: SharedPreferences get() = DAssistPreferences.prefs(this)

val DAssistAccessibilityService.overlays: List<View>
    get() = Shadow.extract<ShadowWindowManagerImpl>(getSystemService(WindowManager::class.java)).views

/** The driver app shows these texts, and Android reports its window's change. */
fun DAssistAccessibilityService.screen(vararg texts: String) {
    val root = AccessibilityNodeInfo.obtain().apply { packageName = DRIVER }
    texts.forEach { t -> shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = t; packageName = DRIVER }) }
    val window = AccessibilityWindowInfo.obtain()
    shadowOf(window).setRoot(root)
    shadowOf(this as AccessibilityService).setWindows(listOf(window))
    onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = DRIVER })
    idle()
}

fun DAssistAccessibilityService.broadcast(action: String) {
    sendBroadcast(Intent(action).setPackage(packageName))
    idle()
}

fun View.tap(vararg ids: Int) {
    ids.forEach { findViewById<View>(it).performClick() }
    idle()
}
