package com.garnolia.dassist.service

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.widget.TextView
import com.garnolia.dassist.BuildConfig
import com.garnolia.dassist.automation.AutoClicker
import com.garnolia.dassist.core.DAssistPreferences.KEY_ADDRESS_NOTIFICATION_ENABLED
import com.garnolia.dassist.core.DAssistPreferences.KEY_CASH_TRIGGER_WORDS
import com.garnolia.dassist.core.DAssistPreferences.KEY_CURRENT_LOG_FILE
import com.garnolia.dassist.core.DAssistPreferences.KEY_DISPLAY_DURATION_SEC
import com.garnolia.dassist.core.DAssistPreferences.KEY_EXTRACTED_ADDRESSES
import com.garnolia.dassist.core.DAssistPreferences.KEY_FLOATING_CALCULATOR_ENABLED
import com.garnolia.dassist.core.DAssistPreferences.KEY_IMAGE_DECLINE_ENABLED
import com.garnolia.dassist.core.DAssistPreferences.KEY_IS_LOGGING
import com.garnolia.dassist.core.DAssistPreferences.KEY_MASTER_ENABLED
import com.garnolia.dassist.core.DAssistPreferences.KEY_OFFER_ANALYSIS_ENABLED
import com.garnolia.dassist.core.DAssistPreferences.KEY_OFFER_MODE
import com.garnolia.dassist.core.DAssistPreferences.KEY_PRICE_OPACITY
import com.garnolia.dassist.core.DAssistPreferences.KEY_PRICE_UI_THEME
import com.garnolia.dassist.core.DAssistPreferences.KEY_SCREENSHOT_OVERLAY_ENABLED
import com.garnolia.dassist.core.DAssistPreferences.KEY_TTS_VOLUME
import com.garnolia.dassist.core.DAssistPreferences.KEY_WARNING_ENABLED
import com.garnolia.dassist.core.DAssistPreferences.KEY_WARNING_WORDS
import com.garnolia.dassist.core.DAssistPreferences.THEME_AUTO
import com.garnolia.dassist.core.DAssistPreferences.THEME_AUTO_REVERSE
import com.garnolia.dassist.core.DAssistPreferences.THEME_DARK
import com.garnolia.dassist.service.DAssistAccessibilityService.Companion.ACTION_CLEAR_TEMPLATE_CACHE
import com.garnolia.dassist.service.DAssistAccessibilityService.Companion.ACTION_SHOW_CALCULATOR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DAssistAccessibilityServiceTest {

    private fun DAssistAccessibilityService.price() = (overlays.single() as TextView)

    @Test
    fun startMigratesTheCashWordsSetsTheFlagsAndRegisters() {
        val s = startService(KEY_CASH_TRIGGER_WORDS to " お支払い,現金 ")
        assertEquals(BuildConfig.APPLICATION_ID, s.packageName)
        assertEquals("現金を受け取る", s.settings.getString(KEY_CASH_TRIGGER_WORDS, null))
        val wanted = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS or
            AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        val info = ReflectionHelpers.getField<AccessibilityServiceInfo>(s, "mInfo")
        assertEquals(wanted, info.flags and wanted)
        assertTrue(s.overlays.isEmpty())
        val actions = shadowOf(s.application).registeredReceivers.flatMap { it.intentFilter.actionsIterator().asSequence().toList() }
        assertTrue(actions.containsAll(listOf(ACTION_SHOW_CALCULATOR, ACTION_CLEAR_TEMPLATE_CACHE)))
    }

    @Test
    fun offerShowsThePriceWindowUntilTheDisplayTimeEnds() {
        val s = startService(KEY_DISPLAY_DURATION_SEC to 5)
        s.screen(*OFFER)
        assertEquals("時給 ¥1,635\nkm単価 ¥29\n分単価 ¥27", s.price().text.toString())
        assertEquals(Color.BLACK, s.price().currentTextColor)
        idle(4)
        assertEquals(1, s.overlays.size)
        idle(1)
        assertTrue(s.overlays.isEmpty())
    }

    @Test
    fun theSameOfferShowsOnceIn10SecondsAndIsReadOnceIn30() {
        val s = startService(KEY_DISPLAY_DURATION_SEC to 1)
        s.screen(*OFFER)
        idle(1)
        s.screen(*OFFER)
        assertTrue(s.overlays.isEmpty())
        assertEquals(1, tts().spokenTextList.size)
        idle(10)
        s.screen(*OFFER)
        assertEquals(1, s.overlays.size)
        assertEquals(1, tts().spokenTextList.size)
        idle(20)
        s.screen(*OFFER)
        assertEquals(2, tts().spokenTextList.size)
        // Another offer is read at once.
        s.screen("配達", "¥900", "30分", "3km", "サービス料")
        assertEquals(3, tts().spokenTextList.size)
    }

    @Test
    fun priceWindowFollowsOfferModeThemeAndOpacity() {
        val s = startService(KEY_OFFER_MODE to "hourly_only", KEY_PRICE_UI_THEME to THEME_DARK, KEY_PRICE_OPACITY to 40)
        s.screen(*OFFER)
        assertEquals("時給 ¥1,635\n分単価 ¥27", s.price().text.toString())
        assertEquals(Color.WHITE, s.price().currentTextColor)
        assertEquals(102, Color.alpha((s.price().background as GradientDrawable).color!!.defaultColor))
        s.settings.put(KEY_OFFER_MODE to "distance_only", KEY_PRICE_UI_THEME to THEME_AUTO)
        s.screen("配達", "¥900", "30分", "3km", "サービス料")
        assertEquals("km単価 ¥300\n分単価 ¥30", s.price().text.toString())
        assertEquals(Color.BLACK, s.price().currentTextColor)
        s.settings.put(KEY_PRICE_UI_THEME to THEME_AUTO_REVERSE)
        s.screen(*OFFER)
        assertEquals(Color.WHITE, s.price().currentTextColor)
    }

    @Test
    @Config(qualifiers = "night")
    fun autoThemeIsDarkAtNight() {
        val s = startService(KEY_PRICE_UI_THEME to THEME_AUTO)
        s.screen(*OFFER)
        assertEquals(Color.WHITE, s.price().currentTextColor)
    }

    @Test
    fun offerIsReadAsOfferModeSays() {
        val s = startService(KEY_WARNING_ENABLED to true, KEY_WARNING_WORDS to " 階段 ,ペット", KEY_TTS_VOLUME to 15)
        s.screen(*OFFER, "ペット可")
        assertEquals("ワード検知。ダブル。74.7キロ。時間、1635円。距離、29円。", tts().lastSpokenText)
        assertEquals(1f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f)
        for ((mode, said) in listOf(
            "hourly_only" to "時間、3600円。", "distance_only" to "距離、600円。",
            "both_read_hourly" to "時間、3600円。", "both_read_distance" to "距離、600円。",
        )) {
            idle(31)
            s.settings.put(KEY_OFFER_MODE to mode, KEY_WARNING_ENABLED to false)
            s.screen("シングル", "¥1,200", "20分", "2km", "サービス契約")
            assertEquals("シングル。2.0キロ。$said", tts().lastSpokenText)
        }
    }

    @Test
    fun addressesAreExtractedMergedAndSaved() {
        val s = startService(KEY_EXTRACTED_ADDRESSES to "東京都渋谷区神南1-2-3|||【部屋番号】305")
        s.screen("建物名：グランハイツ", "東京都渋谷区神南1-2-3", "¥500")
        assertEquals(
            "東京都渋谷区神南1-2-3|||【建物名】グランハイツ|||【部屋番号】305",
            s.settings.getString(KEY_EXTRACTED_ADDRESSES, null)
        )
    }

    @Test
    fun savedAddressesArePostedAndTheSwitchCancelsAndRestoresThem() {
        val s = startService(KEY_ADDRESS_NOTIFICATION_ENABLED to true)
        val manager = shadowOf(s.getSystemService(NotificationManager::class.java))
        fun posted() = manager.allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        s.screen("大阪府大阪市北区梅田1-1-1", "グランハイツ 201号室")
        assertEquals("大阪府大阪市北区梅田1-1-1\nグランハイツ 201号室", posted())
        s.settings.put(KEY_ADDRESS_NOTIFICATION_ENABLED to false)
        assertNull(posted())
        s.settings.put(KEY_ADDRESS_NOTIFICATION_ENABLED to true)
        assertEquals("大阪府大阪市北区梅田1-1-1\nグランハイツ 201号室", posted())
    }

    @Test
    fun cashScreenPopsTheCalculatorOnceAndTheSwitchHidesIt() {
        val s = startService(KEY_FLOATING_CALCULATOR_ENABLED to true)
        s.screen("現金を受け取る", "¥1,200")
        s.overlays.single().tap(com.garnolia.dassist.R.id.buttonClose)
        assertTrue(s.overlays.isEmpty())
        s.screen("現金を受け取る", "¥1,200")
        assertTrue(s.overlays.isEmpty())
        s.settings.put(KEY_FLOATING_CALCULATOR_ENABLED to false)
        s.settings.put(KEY_FLOATING_CALCULATOR_ENABLED to true)
        s.screen("現金を受け取る")
        assertEquals(1, s.overlays.size)
        s.settings.put(KEY_FLOATING_CALCULATOR_ENABLED to false)
        assertTrue(s.overlays.isEmpty())
    }

    @Test
    fun broadcastsShowTheCalculatorAndClearTheTemplateCache() {
        val s = startService()
        s.broadcast(ACTION_SHOW_CALCULATOR)
        assertNotNull(s.overlays.single().findViewById(com.garnolia.dassist.R.id.mainView))

        File(s.filesDir, AutoClicker.TEMPLATE_FILE_NAME).outputStream().use {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        DAssistAccessibilityService::class.java.getDeclaredMethod("runAutoClickFlowStep")
            .apply { isAccessible = true }.invoke(s)
        idle()
        val clicker = ReflectionHelpers.getField<AutoClicker>(s, "autoClicker")
        assertNotNull(ReflectionHelpers.getField<Bitmap>(clicker, "template"))
        s.broadcast(ACTION_CLEAR_TEMPLATE_CACHE)
        assertNull(ReflectionHelpers.getField<Bitmap>(clicker, "template"))
    }

    @Test
    fun debugLogGetsScreenTextsCashHitsAndAmountReads() {
        val s = startService(KEY_IS_LOGGING to true, KEY_CURRENT_LOG_FILE to "drive.txt", KEY_FLOATING_CALCULATOR_ENABLED to true)
        s.screen("現金を受け取る", "¥1,200")
        idle(2)
        s.overlays.single().tap(com.garnolia.dassist.R.id.btnReadAmount)
        val log = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "drive.txt").readLines()
        val stamp = "\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}] "
        listOf("現金画面を検知: \\[現金を受け取る]", "画面テキスト: 現金を受け取る, ¥1,200", "金額読込: 候補=\\[1200]")
            .zip(log).forEach { (line, logged) -> assertTrue(logged, logged.matches(Regex(stamp + line))) }
        assertEquals(3, log.size)
    }

    @Test
    fun destroyTurnsOffAndReleasesEverything() {
        val s = startService(KEY_EXTRACTED_ADDRESSES to "東京都渋谷区神南1-2-3")
        s.broadcast(ACTION_SHOW_CALCULATOR)
        s.onDestroy()
        idle()
        listOf(KEY_MASTER_ENABLED, KEY_OFFER_ANALYSIS_ENABLED, KEY_SCREENSHOT_OVERLAY_ENABLED)
            .forEach { assertFalse(it, s.settings.getBoolean(it, true)) }
        assertTrue(s.overlays.isEmpty())
        assertTrue(tts().isShutdown)
        s.broadcast(ACTION_SHOW_CALCULATOR)
        s.settings.put(KEY_ADDRESS_NOTIFICATION_ENABLED to true)
        assertTrue(s.overlays.isEmpty())
        assertTrue(shadowOf(s.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun cameraOverlayStaysHiddenWhateverTheSwitches() {
        val s = startService()
        s.settings.put(KEY_IMAGE_DECLINE_ENABLED to true, KEY_SCREENSHOT_OVERLAY_ENABLED to true, KEY_MASTER_ENABLED to true)
        assertTrue(s.overlays.isEmpty())
    }
}
