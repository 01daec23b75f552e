/*
 * Shows a floating register calculator over other apps: it sums billed amounts, takes a received
 * amount and shows the change. show() inflates the layout, centres it and wires every control
 * through setupUI, while hide() removes the window and clears the calculation. Both methods, and
 * setTemporarilyVisible, post their work to the main looper, so callers on any thread can use
 * them. The calculation lives in four fields that the buttons change and the local updateDisplay
 * renders. Background opacity comes from shared preferences and is reapplied live through a
 * listener that is registered only after the window is added.
 */
package com.garnolia.dassist.ui

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.garnolia.dassist.R
import com.garnolia.dassist.core.DAssistPreferences
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 電卓オーバーレイマネージャー。
 * - 入力: 数値ボタン / 金額読取 / + =
 * - Accessibility コンテキストにも対応
 */
class CalculatorOverlayManager(
    private val context: Context,
    private val amountReader: (() -> List<Int>)? = null,
) {
    /**
     * Used to add, move, resize and remove the overlay window; it is internal, so other code in
     * the module can reach the same manager.
     */
    internal val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    /**
     * All view and window work is posted here because Android views must be touched on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null means no overlay exists; a non-null view with no parent is a leftover that show()
     * discards and rebuilds.
     */
    private var overlayView: View? = null

    /**
     * Committed amounts of the bill; currentInput holds the digits still being typed, as text.
     */
    private val billedItems = mutableListOf<Int>()
    private var currentInput = ""
    /**
     * Set only by updateDisplay while isEnteringReceived is true, from the digits typed after "=";
     * every reset sets it back to 0.
     */
    private var receivedAmount = 0
    private var isEnteringReceived = false

    /**
     * Time in milliseconds of the last accepted amount read; used for the 1200 ms guard on the
     * read button.
     */
    private var lastAmountReadTime = 0L

    /**
     * Kept as a field so the same instance can be unregistered in hide(); only the calc_opacity
     * key repaints the backgrounds.
     */
    private val opacityListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "calc_opacity") {
            mainHandler.post { overlayView?.let { applyBackground(it) } }
        }
    }

    /**
     * If the window is already attached, show() only returns it to expanded mode and refreshes the
     * background, keeping the current calculation.
     */
    fun show() {
        mainHandler.post {
            if (overlayView != null) {
                if (overlayView?.parent != null) {
                    overlayView?.findViewById<View>(R.id.minimizedView)?.visibility = View.GONE
                    overlayView?.findViewById<View>(R.id.mainView)?.visibility = View.VISIBLE
                    applyBackground(overlayView!!)
                    return@post
                } else {
                    // A detached leftover is removed if possible, and any failure is ignored; it
                    // is then forgotten so a fresh view is inflated below.
                    try { windowManager.removeView(overlayView) } catch (_: Exception) {}
                    overlayView = null
                }
            }

            // An accessibility-service context can use the accessibility overlay type without the
            // draw-over permission. Any other context without that permission opens the system
            // settings screen instead, and nothing is shown until show() is called again.
            if (!Settings.canDrawOverlays(context) && context !is AccessibilityService) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return@post
            }

            // A newly inflated view always starts with an empty calculation.
            resetState()
            overlayView = LayoutInflater.from(context).inflate(R.layout.layout_calculator, null)

            val dm = context.resources.displayMetrics
            val screenW = dm.widthPixels
            val screenH = dm.heightPixels

            val layoutType = if (context is AccessibilityService)
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

            // Not focusable, so keys and back presses stay with the app underneath. Not
            // touch-modal, so touches outside the window pass through to it.
            val layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
            )
            layoutParams.gravity = Gravity.TOP or Gravity.START

            // Centres a 230×350 dp box. At density 2 on a 1080 px wide screen: overlayW = 460 and
            // x = (1080 − 460) / 2 = 310.
            val overlayW = (230 * dm.density).toInt()
            val overlayH = (350 * dm.density).toInt()
            layoutParams.x = (screenW - overlayW) / 2
            layoutParams.y = (screenH - overlayH) / 2

            // Backgrounds and listeners are set before addView. setupUI captures layoutParams, so
            // drags and mode switches all update this one object.
            applyBackground(overlayView!!)
            setupUI(overlayView!!, layoutParams)

            // If addView throws, overlayView is cleared so a later show() retries; the preference
            // listener is registered only on success.
            try {
                windowManager.addView(overlayView, layoutParams)
                DAssistPreferences.prefs(context)
                    .registerOnSharedPreferenceChangeListener(opacityListener)
            } catch (_: Exception) { overlayView = null }
        }
    }

    /**
     * Converts a 0–100 percentage to alpha: 75 → 0.75 × 255 = 191.25 → 191. coerceIn caps stored
     * values outside the range, e.g. 120 → 306 → 255. Both panels get white at that alpha, with 24
     * dp and 12 dp corners.
     */
    private fun applyBackground(view: View) {
        val opacity = DAssistPreferences.prefs(context)
            .getInt("calc_opacity", DAssistPreferences.DEFAULT_OPACITY)
        val alpha = (opacity / 100f * 255).roundToInt().coerceIn(0, 255)

        view.findViewById<View>(R.id.mainView).background = GradientDrawable().apply {
            setColor(Color.argb(alpha, 255, 255, 255))
            cornerRadius = 24f * context.resources.displayMetrics.density
        }
        view.findViewById<View>(R.id.minimizedView).background = GradientDrawable().apply {
            setColor(Color.argb(alpha, 255, 255, 255))
            cornerRadius = 12f * context.resources.displayMetrics.density
        }
    }

    /**
     * Because resetState runs here, the next show() always begins with an empty bill.
     */
    fun hide() {
        mainHandler.post {
            DAssistPreferences.prefs(context)
                .unregisterOnSharedPreferenceChangeListener(opacityListener)
            overlayView?.let {
                if (it.parent != null) {
                    try { windowManager.removeView(it) } catch (_: Exception) {}
                }
                overlayView = null
            }
            resetState()
        }
    }

    fun setTemporarilyVisible(visible: Boolean) {
        mainHandler.post {
            // INVISIBLE keeps the window and its size in place, and the calculation is kept.
            overlayView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun resetState() {
        billedItems.clear(); currentInput = ""; receivedAmount = 0; isEnteringReceived = false
    }

    internal fun vibrate() {
        // A 15 ms tick shared by every button as touch feedback.
        vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun setupUI(view: View, params: WindowManager.LayoutParams) {
        val mainView     = view.findViewById<View>(R.id.mainView)
        val minimizedView = view.findViewById<View>(R.id.minimizedView)
        val textFormula  = view.findViewById<TextView>(R.id.textFormula)
        val textBilled   = view.findViewById<TextView>(R.id.textBilled)
        val textReceived = view.findViewById<TextView>(R.id.textReceived)
        val textChange   = view.findViewById<TextView>(R.id.textChange)

        // Rebuilds the formula, the billed and received totals and the change from the fields.
        // Example: billedItems [1200, 300] in the received phase with "2000" typed gives "1200 +
        // 300 =", billed ¥1500, received ¥2000 and change ¥500.
        fun updateDisplay() {
            val prefix = billedItems.joinToString(" + ")
            if (isEnteringReceived) {
                textFormula.text = if (prefix.isEmpty()) "" else "$prefix ="
                receivedAmount = currentInput.toIntOrNull() ?: 0
            } else {
                textFormula.text = if (currentInput.isNotEmpty())
                    if (prefix.isEmpty()) currentInput else "$prefix + $currentInput"
                else prefix
            }
            // In the received phase currentInput holds the received digits, so it must not count
            // toward the billed total.
            val parsedCurrent = if (isEnteringReceived) 0 else currentInput.toIntOrNull() ?: 0
            val totalBilled = billedItems.sum() + parsedCurrent
            textBilled.text   = "¥$totalBilled"
            textReceived.text = "¥$receivedAmount"
            // Goes negative when too little is received: billed 1500 and received 1000 gives
            // ¥-500.
            val change = receivedAmount - totalBilled
            textChange.text = "¥$change"
            // Full alpha marks whichever total the digit keys are currently editing.
            if (isEnteringReceived) {
                textReceived.alpha = 1.0f; textBilled.alpha = 0.5f
            } else {
                textBilled.alpha = 1.0f; textReceived.alpha = 0.5f
            }
        }

        view.findViewById<ImageButton>(R.id.buttonClose).setOnClickListener {
            vibrate(); hide()
        }

        // The same params are passed again so the WRAP_CONTENT window is re-measured to the small
        // minimized panel.
        view.findViewById<ImageButton>(R.id.buttonMinimize).setOnClickListener {
            vibrate()
            mainView.visibility = View.GONE
            minimizedView.visibility = View.VISIBLE
            windowManager.updateViewLayout(view, params)
        }

        // Position is the down-time window position plus the finger's raw offset, so the window
        // follows the finger. A release that never became a drag counts as a tap and expands the
        // panel again.
        minimizedView.setOnTouchListener(object : View.OnTouchListener {
            private var initialX = 0; private var initialY = 0
            private var initialTX = 0f; private var initialTY = 0f
            private var isDragged = false
            override fun onTouch(v: View, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = params.x; initialY = params.y
                        initialTX = e.rawX; initialTY = e.rawY
                        isDragged = false; return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = e.rawX - initialTX; val dy = e.rawY - initialTY
                        // Movement must exceed 10 px on an axis, so the small jitter of a tap
                        // neither moves the window nor blocks expansion.
                        if (abs(dx) > 10f || abs(dy) > 10f) {
                            isDragged = true
                            params.x = (initialX + dx).toInt(); params.y = (initialY + dy).toInt()
                            windowManager.updateViewLayout(view, params)
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (!isDragged) {
                            vibrate()
                            mainView.visibility = View.VISIBLE
                            minimizedView.visibility = View.GONE
                            windowManager.updateViewLayout(view, params)
                        }
                        return true
                    }
                }
                return false
            }
        })

        val digitMap = mapOf(
            R.id.btn0 to "0", R.id.btn1 to "1", R.id.btn2 to "2",
            R.id.btn3 to "3", R.id.btn4 to "4", R.id.btn5 to "5",
            R.id.btn6 to "6", R.id.btn7 to "7", R.id.btn8 to "8",
            R.id.btn9 to "9", R.id.btn00 to "00"
        )
        digitMap.forEach { (id, digit) ->
            view.findViewById<Button>(id).setOnClickListener {
                vibrate()
                // A lone "0" is replaced by the next digit ("0" then "5" gives "5"). "00" is still
                // appended, so "0" then "00" gives "000", which parses to 0.
                if (currentInput == "0" && digit != "00") currentInput = ""
                // Length is not limited. Text beyond Int range makes toIntOrNull return null, so
                // it counts as 0 on screen and when committed.
                currentInput += digit
                updateDisplay()
            }
        }

        val btnReadAmount    = view.findViewById<Button>(R.id.btnReadAmount)
        val candidateScroll  = view.findViewById<View>(R.id.candidateScroll)
        val candidateContainer = view.findViewById<LinearLayout>(R.id.candidateContainer)

        // Without a reader the read button is hidden and the candidate list is never filled.
        if (amountReader == null) {
            btnReadAmount.visibility = View.GONE
        } else {
            btnReadAmount.setOnClickListener {
                // 連打による重複読取を防ぐ
                val now = System.currentTimeMillis()
                if (now - lastAmountReadTime < 1200L) return@setOnClickListener
                lastAmountReadTime = now
                vibrate()

                // An exception from the reader is treated the same as finding no amounts.
                val amounts = try { amountReader.invoke() } catch (_: Exception) { emptyList() }

                if (amounts.isEmpty()) {
                    candidateScroll.visibility = View.GONE
                    Toast.makeText(context, "画面に金額が見つかりません", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // A single amount is added directly, with no picker.
                if (amounts.size == 1) {
                    addBilledAmount(candidateScroll, ::updateDisplay, amounts[0])
                    return@setOnClickListener
                }

                // Candidate chips are rebuilt on each read and shown with grouping in the default
                // locale, e.g. 12345 → ¥12,345. Tapping one adds it and hides the list.
                candidateContainer.removeAllViews()
                amounts.forEach { amount ->
                    val chipBtn = Button(context).apply {
                        text = "¥%,d".format(amount)
                        textSize = 12f
                        minWidth = 0; minimumWidth = 0
                        minHeight = 0; minimumHeight = 0
                        // Padding is in raw pixels, not dp.
                        setPadding(24, 8, 24, 8)
                        setOnClickListener {
                            vibrate()
                            addBilledAmount(candidateScroll, ::updateDisplay, amount)
                        }
                    }
                    candidateContainer.addView(chipBtn)
                }
                candidateScroll.visibility = View.VISIBLE
            }
        }

        // Backspace steps back one level at a time. First it deletes a typed digit. With nothing
        // typed in the received phase, it leaves that phase. Otherwise it reopens the last billed
        // item for editing, e.g. [100, 250] becomes [100] with "250" typed.
        view.findViewById<Button>(R.id.btnBS).setOnClickListener {
            vibrate()
            if (currentInput.isNotEmpty()) {
                currentInput = currentInput.dropLast(1)
            } else if (isEnteringReceived) {
                isEnteringReceived = false; receivedAmount = 0
            } else if (billedItems.isNotEmpty()) {
                currentInput = billedItems.removeAt(billedItems.size - 1).toString()
            }
            updateDisplay()
        }

        // Returns the calculation to its initial state, the same as resetState, then redraws.
        view.findViewById<Button>(R.id.btnC).setOnClickListener {
            vibrate()
            currentInput = ""; receivedAmount = 0; isEnteringReceived = false
            billedItems.clear(); updateDisplay()
        }

        // Ignored after "=". With empty input it does nothing, so repeated presses never add zero
        // items.
        view.findViewById<Button>(R.id.btnPlus).setOnClickListener {
            vibrate()
            if (isEnteringReceived) return@setOnClickListener
            if (currentInput.isNotEmpty()) {
                billedItems.add(currentInput.toIntOrNull() ?: 0); currentInput = ""; updateDisplay()
            }
        }

        // Commits any typed digits, then enters the received phase only if something is billed;
        // with an empty bill it only clears the input. Pressing it again in the received phase is
        // ignored, so the received digits are never billed.
        view.findViewById<Button>(R.id.btnEqual).setOnClickListener {
            vibrate()
            if (isEnteringReceived) return@setOnClickListener
            if (currentInput.isNotEmpty()) billedItems.add(currentInput.toIntOrNull() ?: 0)
            if (billedItems.isNotEmpty()) isEnteringReceived = true
            currentInput = ""; updateDisplay()
        }

        // The drag handle moves the window with no threshold and consumes every event, so it
        // always keeps the whole gesture.
        view.findViewById<View>(R.id.dragHandle).setOnTouchListener(object : View.OnTouchListener {
            private var initialX = 0; private var initialY = 0
            private var initialTX = 0f; private var initialTY = 0f
            override fun onTouch(v: View, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = params.x; initialY = params.y
                        initialTX = e.rawX; initialTY = e.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        params.x = (initialX + (e.rawX - initialTX)).toInt()
                        params.y = (initialY + (e.rawY - initialTY)).toInt()
                        windowManager.updateViewLayout(view, params)
                    }
                }
                return true
            }
        })

        // First render: an empty formula and ¥0 in all three totals.
        updateDisplay()
    }

    /**
     * Adds a read amount to the bill. From the received phase it leaves that phase and drops the
     * received digits, keeping the bill. Otherwise it first commits typed digits so they are not
     * lost: [500] with "2" typed and a read of 800 gives [500, 2, 800].
     */
    private fun addBilledAmount(
        candidateScroll: View,
        updateDisplay: () -> Unit,
        amount: Int,
    ) {
        if (isEnteringReceived) {
            isEnteringReceived = false; receivedAmount = 0; currentInput = ""
        } else if (currentInput.isNotEmpty()) {
            billedItems.add(currentInput.toIntOrNull() ?: 0); currentInput = ""
        }
        billedItems.add(amount)
        candidateScroll.visibility = View.GONE
        updateDisplay()
    }
}
