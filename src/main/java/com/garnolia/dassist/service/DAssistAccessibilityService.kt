/*
 * Watches accessibility events from the Uber driver app, gathers every visible text in its
 * windows, and turns a recognized offer into a price overlay and a spoken summary. Events from
 * other packages are used only to reset state once no Uber window remains. Uber events pass
 * through cash-screen detection, address saving, offer parsing and a 10-second duplicate guard
 * before a main-thread post shows the overlay, schedules its hiding and speaks. Offer, reading and
 * cash-screen timestamps are kept in fields across events. onServiceConnected must run first
 * because it sets the lateinit managers, and onDestroy writes the main switches off before
 * releasing listeners.
 */
package com.garnolia.dassist.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.garnolia.dassist.automation.AutoClicker
import com.garnolia.dassist.core.AddressExtractor
import com.garnolia.dassist.core.DAssistPreferences
import com.garnolia.dassist.core.DevLogRecorder
import com.garnolia.dassist.core.OfferAnalyzer
import com.garnolia.dassist.core.TTSManager
import com.garnolia.dassist.ui.AddressNotifier
import com.garnolia.dassist.ui.CalculatorOverlayManager
import com.garnolia.dassist.ui.FloatingOverlayManager
import rikka.shizuku.Shizuku

class DAssistAccessibilityService : AccessibilityService(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        private const val TAG = "DAssist_Service"
        /**
         * These actions reach the receiver registered in onServiceConnected with
         * RECEIVER_NOT_EXPORTED, so broadcasts sent by other apps are not delivered to it.
         */
        const val ACTION_DECLINE_OFFER = "com.garnolia.dassistsimple.ACTION_DECLINE_OFFER"
        const val ACTION_CLEAR_TEMPLATE_CACHE = "com.garnolia.dassistsimple.ACTION_CLEAR_TEMPLATE_CACHE"
        const val ACTION_SHOW_CALCULATOR = "com.garnolia.dassistsimple.ACTION_SHOW_CALCULATOR"
        // Uber Driver のパッケージ名（複数の名前を確認）
        private const val UBER_PACKAGE = "com.ubercab.driver"
        private const val UBER_PACKAGE_ALT = "com.uber.driver"
        /**
         * This class sets it only from the two binder listeners below, and it lives in the
         * companion so other code can read it without a service reference.
         */
        var isShizukuConnected = false
    }

    /**
     * Set in onServiceConnected; touching either overlay manager before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var overlayManager: FloatingOverlayManager
    internal lateinit var calculatorOverlayManager: CalculatorOverlayManager
    private lateinit var autoClicker: AutoClicker
    private lateinit var offerAnalyzer: OfferAnalyzer
    private lateinit var prefs: SharedPreferences
    private lateinit var ttsManager: TTSManager
    private var devLog: DevLogRecorder? = null

    private val shizukuBinderReceivedListener = Shizuku.OnBinderReceivedListener {
        Log.d(TAG, "Shizuku binder received")
        isShizukuConnected = true
    }
    private val shizukuBinderDeadListener = Shizuku.OnBinderDeadListener {
        Log.d(TAG, "Shizuku binder dead")
        isShizukuConnected = false
    }

    /**
     * Matching against event and window package names is an exact string comparison.
     */
    private val targetPackages = setOf(UBER_PACKAGE, UBER_PACKAGE_ALT)

    /** 最後に検知した案件と検知時刻（同一案件の重複処理の防止用） */
    private var lastOfferInput: OfferAnalyzer.OfferInput? = null
    /**
     * Milliseconds; a repeat of lastOfferInput is ignored for 10 000 ms after this, and
     * lastOfferInput is cleared only once more than 3000 ms have passed with no offer or Uber
     * window seen.
     */
    private var lastOfferTime: Long = 0L

    /** 表示処理をメインスレッドで実行（UI操作・Overlay表示用） */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** 案件検知の二重発火防止：最後に TTS で読み上げた内容と時刻（一意性のため） */
    private var lastReadOfferData = ""
    /**
     * lastReadOfferData holds "reward_distance", so offers with equal reward and distance but
     * different minutes count as already read.
     */
    private var lastReadTime = 0L

    // 価格オーバーレイを隠す処理（タイマーをキャンセルできるように保持する）
    private val hidePriceOverlayRunnable = Runnable {
        overlayManager.hidePriceOverlay()
    }

    private val actionReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or an action not listed matches none of the branches.
            if (intent?.action == ACTION_DECLINE_OFFER) {
                // 辞退リクエストでは何もしない
            } else if (intent?.action == ACTION_CLEAR_TEMPLATE_CACHE) {
                autoClicker.clearTemplateCache()
            } else if (intent?.action == ACTION_SHOW_CALCULATOR) {
                calculatorOverlayManager.show()
            }
        }
    }

    /**
     * Order matters: updateCameraOverlay needs overlayManager, and the preference listener and
     * receiver are registered last because their handlers call the managers and autoClicker built
     * above.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        offerAnalyzer = OfferAnalyzer()
        autoClicker = AutoClicker(this)
        prefs = DAssistPreferences.prefs(this)
        DAssistPreferences.migrateCashTriggerWords(prefs)

        // The lambda reads overlayManager when it is invoked, so it relies on this assignment
        // having finished before the overlay calls it.
        overlayManager = FloatingOverlayManager(this) {
            overlayManager.showFlashEffect()
            runAutoClickFlow()
        }

        // The lambda's result is the list from readAmountsOnUberScreen, giving the calculator the
        // amounts currently on the Uber screen.
        calculatorOverlayManager = CalculatorOverlayManager(this) {
            // 画面上の金額候補を読み取る
            readAmountsOnUberScreen()
        }
        ttsManager = TTSManager(this)

        updateServiceInfoFlags()

        Shizuku.addBinderReceivedListener(shizukuBinderReceivedListener)
        Shizuku.addBinderDeadListener(shizukuBinderDeadListener)

        // プロバイダー不要のバインダー取得を試行（例外は無視する）
        try {
            // Any exception is swallowed, so the service keeps running without Shizuku and
            // isShizukuConnected turns true only if a binder later arrives through the listener.
            rikka.shizuku.ShizukuProvider.requestBinderForNonProviderProcess(this)
        } catch (e: Exception) {
        }

        updateCameraOverlay()

        prefs.registerOnSharedPreferenceChangeListener(this)

        val filter = android.content.IntentFilter().apply {
            addAction(ACTION_DECLINE_OFFER)
            addAction(ACTION_CLEAR_TEMPLATE_CACHE)
            addAction(ACTION_SHOW_CALCULATOR)
        }
        androidx.core.content.ContextCompat.registerReceiver(
            this,
            actionReceiver,
            filter,
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
        )

    }

    /** ActiveWindow と全 windows の root を取得（Uber アプリ含む全ウィンドウ対象） */
    private fun getWindowRoots(): List<AccessibilityNodeInfo> {
        val roots = mutableListOf<AccessibilityNodeInfo>()
        // Deduplicates by windowId: the active window usually also appears in windows, and that
        // second copy is recycled so each window is returned once. The caller owns and must
        // recycle the returned roots; an exception mid-enumeration returns whatever was gathered
        // so far.
        val seenIds = mutableSetOf<Int>()
        try {
            rootInActiveWindow?.let { root ->
                roots.add(root)
                seenIds.add(root.windowId)
            }
            windows?.forEach { window ->
                window.root?.let { root ->
                    if (root.windowId !in seenIds) {
                        roots.add(root)
                        seenIds.add(root.windowId)
                    } else {
                        root.recycle()
                    }
                }
            }
        } catch (e: Exception) { }
        return roots
    }

    /** すべてのウィンドウの中から、対象アプリ（Uber）だけが含まれる root を抽出して返す */
    private fun getUberWindowRoots(): List<AccessibilityNodeInfo> {
        val allRoots = getWindowRoots()
        val target = mutableListOf<AccessibilityNodeInfo>()
        
        // Roots of other apps are recycled here; a null package becomes "" and never matches. The
        // caller must recycle the returned roots.
        for (root in allRoots) {
            val pkgName = root.packageName?.toString() ?: ""
            if (pkgName in targetPackages) {
                target.add(root)
            } else {
                root.recycle()
            }
        }
        return target
    }

    /**
     * An exception while walking one root keeps the texts collected before it and moves on to the
     * next root; the roots themselves are not recycled here.
     */
    private fun extractAllTextsFromRoots(roots: List<AccessibilityNodeInfo>): List<String> {
        val texts = mutableListOf<String>()
        for (root in roots) {
            try { extractTextsRecursive(root, texts) } catch (e: Exception) { }
        }
        return texts
    }

    /**
     * Depth-first preorder: the node's text, then its content description, then each child in
     * index order, skipping blank strings. Each child is recycled after its subtree is walked, but
     * the node passed in is left to the caller. A node whose text and description are both "承認"
     * contributes the string twice.
     */
    private fun extractTextsRecursive(node: AccessibilityNodeInfo, out: MutableList<String>) {
        node.text?.toString()?.let { if (it.isNotBlank()) out.add(it) }
        node.contentDescription?.toString()?.let { if (it.isNotBlank()) out.add(it) }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            extractTextsRecursive(child, out)
            try {
                child.recycle()
            } catch (e: Exception) { }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!prefs.getBoolean("master_enabled", true)) return // マスターがOFFなら全ての処理をスキップ

        // A null event or package name becomes "", which takes the non-Uber branch below.
        val eventPkg = event?.packageName?.toString() ?: ""
        
        // Uber以外のイベントでは、画面遷移イベント（TYPE_WINDOW_STATE_CHANGED）の場合のみUberウィンドウの有無を確認する
        if (eventPkg !in targetPackages) {
            // Only window-state changes pay for the window scan. Example: switching to another app
            // with no Uber window left clears an offer older than 3 s and the cash-screen flag, so
            // the same offer is handled anew on return.
            if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                val uberRoots = getUberWindowRoots()
                if (uberRoots.isEmpty()) {
                    val now = System.currentTimeMillis()
                    if (lastOfferInput != null && now - lastOfferTime > 3000) {
                        lastOfferInput = null
                    }
                    if (isCashScreenDetected) {
                        isCashScreenDetected = false
                    }
                }
                for (r in uberRoots) try { r.recycle() } catch (e: Exception) { }
            }
            return
        }

        val offerOn = prefs.getBoolean("offer_analysis_enabled", true)
        val uberRoots = getUberWindowRoots()
        
        // 対象アプリのウィンドウがない場合は状態をリセットして終了
        if (uberRoots.isEmpty()) {
            val now = System.currentTimeMillis()
            if (lastOfferInput != null && now - lastOfferTime > 3000) {
                lastOfferInput = null
            }
            if (isCashScreenDetected) {
                isCashScreenDetected = false
            }
            return
        }

        // 現金支払い画面を監視（電卓の自動表示用）
        if (prefs.getBoolean("floating_calculator_enabled", false)) {
            // Runs before the offer checks, so the calculator can pop up even when offer analysis
            // is off or no offer is parsed.
            detectCashPaymentScreen(uberRoots)
        }

        val allTexts = mutableListOf<String>()
        for (r in uberRoots) {
            // Texts come from OfferAnalyzer.extractTexts, one root at a time; a failure on one
            // root drops only that root's texts.
            try { allTexts.addAll(offerAnalyzer.extractTexts(r)) } catch (e: Exception) { }
        }
        
        if (allTexts.isNotEmpty()) {
            val summary = "画面テキスト: ${allTexts.joinToString(", ")}"
            Log.d("DAssistDebug", summary)
            // The full screen text always goes to logcat, but reaches the file only when
            // is_logging is on.
            writeDebugLog(summary)
        }

        // 住所の抽出・保存
        extractAndSaveAddresses(allTexts)

        // 案件分析がOFFならルートを解放して終了
        if (!offerOn) {
            for (r in uberRoots) try { r.recycle() } catch (e: Exception) { }
            return
        }
        val input = offerAnalyzer.parseOfferInput(allTexts)
        if (input == null) {
            // 案件が読み取れない場合はルートを解放し、古いキャッシュのみクリアする
            for (r in uberRoots) try { r.recycle() } catch (e: Exception) { }
            val now = System.currentTimeMillis()
            if (lastOfferInput != null && now - lastOfferTime > 3000) {
                lastOfferInput = null
            }
            return
        }
        val now = System.currentTimeMillis()
        // 報酬と距離で案件を識別。10秒以内の同一データ重複をガード
        val offerHash = "${input.rewardYen}_${input.distanceKm}"
        // Example: the same offer seen at 0 ms and 4000 ms is dropped at 4000; at 12 000 ms it is
        // handled again. A dropped repeat does not move lastOfferTime, so an offer that stays on
        // screen is shown again about every 10 s.
        if (input == lastOfferInput && now - lastOfferTime < 10_000) {
            for (r in uberRoots) try { r.recycle() } catch (e: Exception) { }
            return
        }
        
        // 新しい案件データを保存
        lastOfferInput = input
        lastOfferTime = now

        val metrics = offerAnalyzer.calculateMetrics(input)
        
        // 全テキストから注意ワードをスキャンする
        var hasWarningWord = false
        val warningEnabled = prefs.getBoolean("warning_enabled", false)
        if (warningEnabled) {
            val warningWordsStr = prefs.getString("warning_words", "") ?: ""
            // Example: " 迎車, ,空港 " gives ["迎車", "空港"]; each screen text is then searched for any
            // word as a case-insensitive substring.
            val warningWords = warningWordsStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (warningWords.isNotEmpty()) {
                // テキスト内にいずれかのワードが含まれているかチェック（部分一致・大文字小文字無視）
                hasWarningWord = allTexts.any { text ->
                    warningWords.any { word -> text.contains(word, ignoreCase = true) }
                }
            }
        }

        // The flag is read again on the main thread, so turning analysis off before the post runs
        // suppresses the display. The post uses only the captured input, metrics, offerHash and
        // now, not the nodes recycled after it.
        mainHandler.post {
            if (!prefs.getBoolean("offer_analysis_enabled", true)) {
                return@post
            }
            // 連続検知やワード検知更新の際は、前のタイマーをキャンセルして表示し直す
            mainHandler.removeCallbacks(hidePriceOverlayRunnable)
            
            // The third value is reward divided by trip minutes, e.g. 900 yen over 15 minutes
            // gives 60.
            overlayManager.showPriceOverlay(
                metrics.hourlyYen,
                metrics.yenPerKm,
                input.rewardYen / input.minutes
            )
            
            // オーバーレイの表示秒数を設定から取得（デフォルト15秒）
            val displaySeconds = prefs.getInt("display_duration_sec", DAssistPreferences.DEFAULT_DISPLAY_DURATION_SEC)
            // Seconds times 1000L as a Long, e.g. 15 gives 15 000 ms; removing the earlier
            // callback above leaves only the latest offer's timer to hide the overlay.
            mainHandler.postDelayed(hidePriceOverlayRunnable, displaySeconds * 1000L)

            // 二重読み上げ防止：内容が異なるか、前回から30秒以上経っている場合のみ読み上げ
            if (offerHash != lastReadOfferData || now - lastReadTime >= 30_000L) {
                // Example: reward 900 and distance 3 make "900_3"; the same pair read 20 s ago is
                // skipped, while after 30 s it is spoken again. The comparison uses now from
                // detection time, not posting time.
                val speech = StringBuilder()
                
                // 注意ワード検知時の警告読み上げ（先頭に付加）
                if (hasWarningWord) {
                    speech.append("ワード検知。")
                }
                
                if (prefs.getBoolean("tts_enabled", true)) {
                    // A null or unknown mode reads the hourly figure; hourly_only and
                    // both_read_hourly produce the same speech.
                    val mode = prefs.getString("offer_mode", "both_read_both")
                    // Trip counts outside 1 to 3 add no label.
                    val tripLabel = when (input.tripCount) {
                        1 -> "シングル。"
                        2 -> "ダブル。"
                        3 -> "トリプル。"
                        else -> ""
                    }
                    // The distance is left out when it is 0 or less.
                    val distPart = if (input.distanceKm > 0) "${input.distanceKm}キロ。" else ""

                    val pricePart = when (mode) {
                        "hourly_only" -> "時間、${metrics.hourlyYen}円。"
                        "distance_only" -> "距離、${metrics.yenPerKm}円。"
                        "both_read_hourly" -> "時間、${metrics.hourlyYen}円。"
                        "both_read_distance" -> "距離、${metrics.yenPerKm}円。"
                        "both_read_both" -> "時間、${metrics.hourlyYen}円。距離、${metrics.yenPerKm}円。"
                        else -> "時間、${metrics.hourlyYen}円。"
                    }
                    speech.append("$tripLabel$distPart$pricePart")
                }

                // With tts_enabled off, only the warning prefix can be spoken; when nothing is
                // spoken the guard fields stay unchanged, so the next detection may still speak.
                if (speech.isNotEmpty()) {
                    val volume = prefs.getInt("tts_volume", DAssistPreferences.DEFAULT_TTS_VOLUME)
                    ttsManager.speak(speech.toString(), "offer_price", volume)
                    lastReadOfferData = offerHash
                    lastReadTime = now
                }
            }
        }
        for (r in uberRoots) try { r.recycle() } catch (e: Exception) { }
    }

    /** 現金支払い画面を検知すると自動で電卓を表示する */
    private fun detectCashPaymentScreen(uberRoots: List<AccessibilityNodeInfo>) {
        if (!prefs.getBoolean("floating_calculator_enabled", false)) return
        val triggerStr = prefs.getString("cash_trigger_words", "現金を受け取る") ?: ""
        val triggers = triggerStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (triggers.isEmpty()) return
        val texts = extractAllTextsFromRoots(uberRoots)
        // Whole-text equality after trimming, unlike the substring match for warning words: "
        // 現金を受け取る " matches, "現金を受け取るボタン" does not.
        val isCash = texts.any { it.trim() in triggers }
        val now = System.currentTimeMillis()

        // isCashScreenDetected makes the calculator open once per appearance. It clears after 3 s
        // without a match, at once when no Uber window is found, or when the calculator setting is
        // turned off, so a flickering screen does not reopen it.
        if (isCash) {
            lastCashScreenSeenTime = now
            if (!isCashScreenDetected) {
                isCashScreenDetected = true
                Log.d(TAG, "現金支払い画面を検知 → 電卓を自動ポップアップ")
                // Lists only the triggers actually present on screen, for the log line.
                val found = triggers.filter { t -> texts.any { it.trim() == t } }
                writeDebugLog("現金画面を検知: $found")
                mainHandler.post { calculatorOverlayManager.show() }
            }
        } else {
            if (isCashScreenDetected && now - lastCashScreenSeenTime > 3_000L) {
                isCashScreenDetected = false
            }
        }
    }

    /**
     * Kotlin initializes these at construction, before any method runs, so their place after the
     * methods that use them does not matter.
     */
    private var lastCashScreenSeenTime = 0L
    private var isCashScreenDetected = false

    /** Uber 画面上の「¥」「￥」付き、または「円」付きの金額をすべて抽出する（重複・0以下を除外） */
    private fun readAmountsOnUberScreen(): List<Int> {
        val uberRoots = getUberWindowRoots()
        
        val texts = extractAllTextsFromRoots(uberRoots)
        // Roots are recycled right after extraction because only the strings are needed.
        for (r in uberRoots) { try { r.recycle() } catch (e: Exception){} }

        // Each match fills only one group. Example: "¥1,250" gives group 1 "1,250" and 1250;
        // "800円" gives group 2 "800". Numbers too large for Int turn null in toIntOrNull and are
        // skipped.
        val amountRegex = Regex("""[¥￥]\s*([0-9,]+)|([0-9,]+)\s*円""")

        val candidates = mutableListOf<Int>()
        for (t in texts) {
            candidates.addAll(
                amountRegex.findAll(t).mapNotNull {
                    val g1 = it.groupValues[1]
                    val g2 = it.groupValues[2]
                    val numStr = if (g1.isNotEmpty()) g1 else g2
                    numStr.replace(",", "").toIntOrNull()
                }.toList()
            )
        }
        // Zero amounts are dropped, and distinct keeps the first occurrence, so results follow
        // screen traversal order.
        val result = candidates.filter { it > 0 }.distinct()
        writeDebugLog("金額読込: 候補=$result")
        return result
    }

    /**
     * The saved list is one string joined by "|||"; preferences are written and the notification
     * refreshed only when the merged string differs, so repeated events on the same screen cause
     * no writes.
     */
    private fun extractAndSaveAddresses(texts: List<String>) {
        val extracted = AddressExtractor.extract(texts)
        if (extracted.isEmpty()) return

        val existingSetStr = prefs.getString("extracted_addresses", "") ?: ""
        val existingList = AddressExtractor.parseSaved(existingSetStr)
        val mergedList = AddressExtractor.merge(existingList, extracted)

        val newSetStr = mergedList.joinToString("|||")
        if (newSetStr != existingSetStr) {
            prefs.edit().putString("extracted_addresses", newSetStr).apply()
            if (prefs.getBoolean("address_notification_enabled", false)) {
                AddressNotifier.show(this, mergedList)
            }
        }
    }

    // 自動クリックは現在何も行わない
    private fun runAutoClickFlow() {
    }

    /** スクリーンショットを照合してタップする（現在は呼び出されない） */
    private fun runAutoClickFlowStep() {
        autoClicker.screenshotMatchAndTap {
            mainHandler.post {
                if (isCameraOverlayWanted()) {
                    overlayManager.setCameraTemporarilyVisible(true)
                }
                calculatorOverlayManager.setTemporarilyVisible(true)
            }
        }
    }

    /** サービス情報に必要なフラグを追加する */
    private fun updateServiceInfoFlags() {
        // Starts from the current serviceInfo and ORs the flags in, keeping those already
        // configured. FLAG_RETRIEVE_INTERACTIVE_WINDOWS is what lets windows in getWindowRoots
        // list other windows, and FLAG_INCLUDE_NOT_IMPORTANT_VIEWS exposes nodes otherwise left
        // out of traversal.
        val info = serviceInfo ?: AccessibilityServiceInfo()
        info.flags = info.flags or
            AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS or
            AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
            AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        serviceInfo = info
    }

    private fun isCameraOverlayWanted(): Boolean {
        // カメラオーバーレイは常に無効
        return false
    }

    /**
     * Called on connection and when master_enabled, image_decline_enabled or
     * screenshot_overlay_enabled changes.
     */
    private fun updateCameraOverlay() {
        if (isCameraOverlayWanted()) overlayManager.show() else overlayManager.hide()
    }

    override fun onInterrupt() {}

    /**
     * Stored false values outrank the true defaults read in onAccessibilityEvent, so after the
     * service is destroyed, event handling stays off until the user turns the switches back on.
     */
    override fun onDestroy() {
        prefs.edit()
            .putBoolean("master_enabled", false)
            .putBoolean("offer_analysis_enabled", false)
            .putBoolean("screenshot_overlay_enabled", false)
            .apply()
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        // unregisterReceiver throws if the receiver was never registered; that exception is
        // swallowed.
        try { unregisterReceiver(actionReceiver) } catch (e: Exception) { }
        overlayManager.hide()
        calculatorOverlayManager.hide()
        devLog?.stop()
        devLog = null
        // Guarded with isInitialized, so shutdown is skipped if the TTS manager was never created.
        if (::ttsManager.isInitialized) {
            ttsManager.shutdown()
        }
        Shizuku.removeBinderReceivedListener(shizukuBinderReceivedListener)
        Shizuku.removeBinderDeadListener(shizukuBinderDeadListener)
        super.onDestroy()
    }

    /**
     * A 100 ms one-shot at default amplitude; devices without a vibrator are skipped and
     * exceptions are swallowed.
     */
    private fun triggerVibration() {
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(100, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (e: Exception) { }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) return
        when (key) {
            "master_enabled", "image_decline_enabled", "screenshot_overlay_enabled" -> {
                updateCameraOverlay()
            }
            "address_notification_enabled" -> {
                // Turning the setting on shows the notification at once from the saved addresses,
                // without waiting for a new extraction.
                if (sharedPreferences.getBoolean(key, false)) {
                    val addresses = AddressExtractor.parseSaved(sharedPreferences.getString("extracted_addresses", ""))
                    AddressNotifier.show(this, addresses)
                } else {
                    AddressNotifier.cancel(this)
                }
            }
            "floating_calculator_enabled" -> {
                // With a default of true, only an explicit false hides the calculator; clearing
                // isCashScreenDetected lets the next cash screen pop it up again.
                if (!sharedPreferences.getBoolean(key, true)) {
                    calculatorOverlayManager.hide()
                    isCashScreenDetected = false
                }
            }
        }
    }

    /**
     * Appends one line per call to the named file in the public Documents directory, e.g.
     * "[14:03:07.512] 金額読込: 候補=[1250, 800]". The timestamp holds time of day only, and write
     * failures are printed, not thrown.
     */
    private fun writeDebugLog(text: String) {
        if (!prefs.getBoolean("is_logging", false)) return
        val fileName = prefs.getString("current_log_file", "dassist_debug.txt") ?: "dassist_debug.txt"
        val dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS)
        val logFile = java.io.File(dir, fileName)

        // タイムスタンプと改行を加えて追記 (ミリ秒まで付与)
        val timestamp = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.getDefault()).format(java.util.Date())
        val logText = "[$timestamp] $text\n"
        try {
            logFile.appendText(logText)
        } catch (e: Exception) { e.printStackTrace() }
    }
}
