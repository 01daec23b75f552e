/*
 * Robolectric tests that drive the calculator overlay through the accessibility service, one fresh
 * service per test. open() must run first: it starts the service, broadcasts the show action and
 * keeps the single overlay view that the other helpers read and touch. The tests tap buttons and
 * compare the four display texts. They also dispatch raw touch events to the minimize view and
 * drag handle, and feed fake screen texts before tapping the read button. The cases cover bill and
 * received sums with change, phase steps on plus, equals and backspace, window handling, and
 * amounts taken from the screen.
 */
package com.garnolia.dassist.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garnolia.dassist.R
import com.garnolia.dassist.core.DAssistPreferences.KEY_CALC_OPACITY
import com.garnolia.dassist.service.DAssistAccessibilityService
import com.garnolia.dassist.service.DAssistAccessibilityService.Companion.ACTION_SHOW_CALCULATOR
import com.garnolia.dassist.service.broadcast
import com.garnolia.dassist.service.idle
import com.garnolia.dassist.service.overlays
import com.garnolia.dassist.service.put
import com.garnolia.dassist.service.screen
import com.garnolia.dassist.service.settings
import com.garnolia.dassist.service.startService
import com.garnolia.dassist.service.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalculatorOverlayManagerTest {

    private lateinit var service: DAssistAccessibilityService
    private lateinit var calc: View

    private fun open() {
        service = startService()
        service.broadcast(ACTION_SHOW_CALCULATOR)
        // single() fails the test if the broadcast added no overlay or more than one.
        calc = service.overlays.single()
    }

    /** formula, billed, received, change */
    private fun shown() = listOf(R.id.textFormula, R.id.textBilled, R.id.textReceived, R.id.textChange)
        .map { calc.findViewById<TextView>(it).text.toString() }

    /**
     * Coordinates are local to the view; the drag test only depends on the difference between the
     * down and move points.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        idle()
    }

    private fun read() {
        idle(2)
        calc.tap(R.id.btnReadAmount)
    }

    @Test
    fun sumsBillsShowsChangeAndHandlesItsWindow() {
        open()
        // 1, 2 and 00 build 1200, plus starts a second term of 300, and equals ends the bill, so
        // the next digits go to the received amount: 2000 received gives 2000 - 1500 = 500 change.
        calc.tap(R.id.btn1, R.id.btn2, R.id.btn00, R.id.btnPlus, R.id.btn3, R.id.btn0, R.id.btn0, R.id.btnEqual)
        calc.tap(R.id.btn2, R.id.btn0, R.id.btn00)
        assertEquals(listOf("1200 + 300 =", "¥1500", "¥2000", "¥500"), shown())
        calc.tap(R.id.btnC)
        assertEquals(listOf("", "¥0", "¥0", "¥0"), shown())

        calc.tap(R.id.buttonMinimize)
        assertEquals(View.GONE, calc.findViewById<View>(R.id.mainView).visibility)
        val minimized = calc.findViewById<View>(R.id.minimizedView)
        touch(minimized, MotionEvent.ACTION_DOWN, 5f, 5f)
        // A one-pixel move between down and up still counts as a tap, as the next assertion
        // checks.
        touch(minimized, MotionEvent.ACTION_UP, 6f, 6f)
        assertEquals(View.VISIBLE, calc.findViewById<View>(R.id.mainView).visibility)

        val params = calc.layoutParams as WindowManager.LayoutParams
        val (x, y) = params.x to params.y
        val handle = calc.findViewById<View>(R.id.dragHandle)
        touch(handle, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(handle, MotionEvent.ACTION_MOVE, 60f, 90f)
        // The drag moves the window by the pointer's delta: 60 - 10 = 50 on x and 90 - 10 = 80 on
        // y.
        assertEquals(x + 50 to y + 80, params.x to params.y)

        service.settings.put(KEY_CALC_OPACITY to 40)
        val background = calc.findViewById<View>(R.id.mainView).background as GradientDrawable
        // Opacity 40 percent of an alpha of 255 gives 102.
        assertEquals(102, Color.alpha(background.color!!.defaultColor))

        calc.tap(R.id.buttonClose)
        assertTrue(service.overlays.isEmpty())
    }

    @Test
    fun plusEqualsAndBackspaceStepThroughThePhases() {
        open()
        calc.tap(R.id.btnPlus, R.id.btnEqual)
        // With no bill digits yet, plus and equals leave every field unchanged.
        assertEquals(listOf("", "¥0", "¥0", "¥0"), shown())
        calc.tap(R.id.btn1, R.id.btn0, R.id.btn0, R.id.btnPlus, R.id.btn2, R.id.btn5, R.id.btn0, R.id.btnEqual, R.id.btn5)
        // Change is received minus billed, so it goes negative when too little is received: 5 -
        // 350 = -345.
        assertEquals(listOf("100 + 250 =", "¥350", "¥5", "¥-345"), shown())
        // + and = are ignored while the received amount is typed.
        calc.tap(R.id.btnPlus, R.id.btnEqual)
        assertEquals(listOf("100 + 250 =", "¥350", "¥5", "¥-345"), shown())
        calc.tap(R.id.btnBS)
        // Backspace on the single received digit leaves 0, and the change becomes -350.
        assertEquals(listOf("100 + 250 =", "¥350", "¥0", "¥-350"), shown())
        calc.tap(R.id.btnBS)
        // Full alpha on the billed text is checked here after a backspace on the empty received
        // amount.
        assertEquals(1.0f, calc.findViewById<View>(R.id.textBilled).alpha)
        calc.tap(R.id.btnBS, R.id.btn0)
        // The 0 extends the last bill term, so 250 becomes 2500 and the total 100 + 2500 = 2600.
        assertEquals(listOf("100 + 2500", "¥2600", "¥0", "¥-2600"), shown())
        // A lone 0 gives way to the next digit.
        calc.tap(R.id.btnC, R.id.btn0, R.id.btn7)
        assertEquals("7", shown()[0])
    }

    @Test
    fun readTakesTheDriverScreensAmounts() {
        open()
        service.screen("お支払い", "¥1,200")
        read()
        // The comma in ¥1,200 is dropped, and the amount becomes the first bill term.
        assertEquals(listOf("1200", "¥1200"), shown().take(2))

        service.screen("¥500", "300円", "合計 ¥500")
        read()
        val chips = calc.findViewById<LinearLayout>(R.id.candidateContainer)
        // Three screen texts give two chips, and 300円 is shown as ¥300.
        assertEquals(listOf("¥500", "¥300"), (0 until chips.childCount).map { (chips.getChildAt(it) as Button).text.toString() })
        assertEquals(View.VISIBLE, calc.findViewById<View>(R.id.candidateScroll).visibility)
        chips.getChildAt(1).performClick()
        idle()
        // Picking a chip adds it as a new bill term and hides the chip row.
        assertEquals(listOf("1200 + 300", "¥1500"), shown().take(2))
        assertEquals(View.GONE, calc.findViewById<View>(R.id.candidateScroll).visibility)

        // From the received phase a read goes back to the bill.
        calc.tap(R.id.btnEqual, R.id.btn2, R.id.btn0, R.id.btn0, R.id.btn0)
        service.screen("¥700")
        read()
        // The read appends 700 to the bill and resets the received amount to 0, so the change
        // becomes -2200.
        assertEquals(listOf("1200 + 300 + 700", "¥2200", "¥0", "¥-2200"), shown())

        service.screen("現金")
        read()
        // A screen with no amount gives a toast saying no amount was found on the screen.
        assertEquals("画面に金額が見つかりません", ShadowToast.getTextOfLatestToast())
    }
}
