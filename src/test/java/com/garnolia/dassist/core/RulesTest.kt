package com.garnolia.dassist.core

import com.garnolia.dassist.core.DAssistPreferences.KEY_CASH_TRIGGER_WORDS
import com.garnolia.dassist.core.OfferAnalyzer.OfferInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the service's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val analyzer = OfferAnalyzer()
    private fun offer(vararg texts: String) = analyzer.parseOfferInput(listOf("サービス料", *texts))

    @Test
    fun offerParsing() {
        assertEquals(OfferInput(2180, 80, 74.7, 0), offer("￥ 2,180", "1時間 20分", "74.7 km"))
        assertEquals(OfferInput(900, 80, 3.5, 0), offer("¥900", "１時間２０分", "3,5km"))
        assertEquals(OfferInput(900, 15, 0.0, 0), offer("¥900", "15 min"))
        // Texts before the first 配達/お支払い are left out of the figures.
        assertEquals(OfferInput(700, 10, 2.0, 0), offer("¥9,999", "お支払い", "¥700", "10分", "2km"))
        assertNull(offer("¥900", "3km"))
        assertNull(offer("¥0", "10分"))
        assertNull(analyzer.parseOfferInput(listOf("¥900", "10分", "3km")))
    }

    @Test
    fun tripCountForms() {
        fun trips(vararg texts: String) = offer(*texts, "¥900", "10分")!!.tripCount
        assertEquals(3, trips("配達 (3)", "ダブル"))
        assertEquals(3, trips("トリプル", "ダブル"))
        assertEquals(2, trips("ダブル", "シングル"))
        assertEquals(1, trips("シングル", "2件"))
        assertEquals(2, trips("2件"))
        assertEquals(0, trips("3件の配達"))
    }

    @Test
    fun metricsAreTruncated() {
        assertEquals(OfferAnalyzer.OfferMetrics(1635, 29), analyzer.calculateMetrics(OfferInput(2180, 80, 74.7)))
        assertEquals(OfferAnalyzer.OfferMetrics(5400, 0), analyzer.calculateMetrics(OfferInput(900, 10, 0.0)))
    }

    @Test
    fun addressExtraction() {
        // A label whose value is empty takes the next node, unless that node is a label too.
        assertEquals(
            listOf("3F", "〒150-0041 神南", "【建物名】グランハイツ", "【部屋番号】305", "【指示】ベルを鳴らす"),
            AddressExtractor.extract(listOf(
                "注文番号", "配達の指示(必須)：ベルを鳴らす", "部屋番号", "305", "階数", "建物名：グランハイツ",
                "会社名 グランハイツ", "3F", "〒150-0041 神南", "建物タイプ", "お届けの指示", "玄関先に置く",
            ))
        )
        // Lines with a price or a phone number, long ones and unreadable ones are no addresses.
        assertEquals(
            listOf("千代田一丁目", "12-3"),
            AddressExtractor.extract(listOf(
                "東京都港区 ¥500", "東京都港区 03-1234-5678", "東京都" + "港".repeat(60), "B2F", "千代田一丁目",
                "12-3", "https://maps.example/東京都", "ビル 8Q7X+2V",
            ))
        )
    }

    @Test
    fun addressMerging() {
        val saved = listOf("東京都港区1-1", "【部屋番号】101")
        assertEquals(listOf("大阪府北区2-2", "【建物名】ハイツ"), AddressExtractor.merge(saved, listOf("大阪府北区2-2", "【建物名】ハイツ")))
        assertEquals(listOf("東京都港区1-1", "【建物名】ハイツ", "【部屋番号】101"), AddressExtractor.merge(saved, listOf("【建物名】ハイツ")))
        assertEquals(
            listOf("東京都港区1-1", "【建物名】A", "【部屋番号】101", "【階数】2F", "【指示】置き配"),
            AddressExtractor.merge(saved, listOf("東京都港区1-1", "【注文番号】9", "【指示】置き配", "【階数】2F", "【建物名】A"))
        )
        assertEquals(listOf("東京都港区1-1", "3F"), AddressExtractor.parseSaved("東京都港区1-1|||a%20b||||||3F"))
        assertEquals("ハイツ" to "建物名", AddressExtractor.valueOf("【建物名】ハイツ") to AddressExtractor.labelOf("【建物名】ハイツ"))
    }

    @Test
    fun unreadableAddressText() {
        listOf("https://x", "a%2Fb", "?id=1", "8Q7X+2V 東京", "東".repeat(101)).forEach {
            assertTrue(it, AddressText.isUnreadable(it, requireJapanese = false))
        }
        assertTrue(AddressText.isUnreadable("Tower B"))
        assertFalse(AddressText.isUnreadable("Tower B", requireJapanese = false))
        assertFalse(AddressText.isUnreadable("12F"))
        assertFalse(AddressText.isUnreadable("タワー"))
    }

    @Test
    fun cashWordMigration() {
        val prefs = DAssistPreferences.prefs(RuntimeEnvironment.getApplication())
        DAssistPreferences.migrateCashTriggerWords(prefs)
        assertFalse(prefs.contains(KEY_CASH_TRIGGER_WORDS))
        for ((stored, migrated) in listOf(
            "  " to "現金を受け取る", "支払いを受け取る" to "現金を受け取る", "現金,お支払い" to "現金,お支払い",
        )) {
            prefs.edit().putString(KEY_CASH_TRIGGER_WORDS, stored).commit()
            DAssistPreferences.migrateCashTriggerWords(prefs)
            assertEquals(migrated, prefs.getString(KEY_CASH_TRIGGER_WORDS, null))
        }
    }
}
