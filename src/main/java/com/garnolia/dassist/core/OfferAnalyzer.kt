/*
 * Reads the visible text of an accessibility node tree, recognizes a delivery offer screen by
 * keywords, and pulls out the reward, duration, distance and delivery count, then derives yen per
 * hour and yen per km. The text list from extractTexts feeds parseOfferInput, whose OfferInput
 * feeds calculateMetrics; no state is shared between calls.
 */
package com.garnolia.dassist.core

import android.view.accessibility.AccessibilityNodeInfo

class OfferAnalyzer {

    data class OfferInput(
        val rewardYen: Int,
        val minutes: Int,
        val distanceKm: Double,
        val tripCount: Int = 0 // 配達件数
    )

    data class OfferMetrics(
        val hourlyYen: Int,
        val yenPerKm: Int
    )

    /**
     * AccessibilityNodeInfo からテキストを安全にスクレイピングする
     */
    fun extractTexts(node: AccessibilityNodeInfo?): List<String> {
        val list = mutableListOf<String>()
        if (node == null) return list

        /**
         * Each node adds its text before its contentDescription, then its children follow in
         * pre-order; blank strings are skipped and the rest trimmed.
         */
        node.text?.toString()?.takeIf { it.isNotBlank() }?.let { list.add(it.trim()) }
        node.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let { list.add(it.trim()) }

        for (i in 0 until node.childCount) {
            list.addAll(extractTexts(node.getChild(i)))
        }
        return list
    }

    /** 取得したテキストに「サービス料」または「サービス契約」が含まれるかでオファー画面かを判定する */
    private fun isValidOfferScreen(texts: List<String>): Boolean {
        val offerKeywords = listOf("サービス料", "サービス契約")
        for (text in texts) {
            if (offerKeywords.any { text.contains(it) }) {
                return true
            }
        }
        return false
    }

    /** UI文字列から金額・合計分表記を正確に抽出する
     * 例: "¥  2,180", "74.7km", "1時間20分", "20分"
     */
    fun parseOfferInput(texts: List<String>): OfferInput? {
        if (!isValidOfferScreen(texts)) return null

        // "配達" または "お支払い" から始まる箇所を探す
        val startIndex = texts.indexOfFirst { it.contains("配達") || it.contains("お支払い") }.let { if (it < 0) 0 else it }
        // "承諾" などを含む最後の位置を探す（見つからない・開始位置以前なら末尾まで）
        val endIndex = texts.indexOfLast { it.contains("承諾") || it.contains("タップ") || it.contains("X") || it.contains("申込み") }.let { if (it < 0 || it <= startIndex) texts.size - 1 else it }

        // Regexes search only this window, joined with spaces: from the first "配達"/"お支払い" entry to
        // the last terminator entry. If there is no terminator after the start, the window runs to
        // the end of the list.
        val sliced = texts.subList(startIndex, endIndex + 1)
        val joined = sliced.joinToString(" ")

        // ---- パース処理 ----
        // 報酬: "¥2,180" / "￥ 2,180" / "¥ 2,180"
        val rewardRegex = Regex("[¥￥]\\s*([\\d,]+)")
        // 拘束時間: "1時間20分" / "1時間 20分" / "20分"
        val minuteRegex = Regex("(?:([0-9０-９]+)\\s*時間\\s*)?([0-9０-９]+)\\s*(?:分|min)")
        // 距離: "74.7km" / "74.7 km"
        val distRegex = Regex("(\\d+(?:[.,]\\d+)?)\\s*km")

        // Only the first match counts. Commas are thousands separators in the price but decimal
        // marks in the distance, so "¥ 2,180" gives 2180 and "74,7 km" gives 74.7.
        val rawPrice = rewardRegex.find(joined)?.groupValues?.get(1)?.replace(",", "")
        val rawDist = distRegex.find(joined)?.groupValues?.get(1)?.replace(",", ".")

        // 時間のパース: "1時間20分" -> 80分
        val minuteMatch = minuteRegex.find(joined)
        val rawHours = minuteMatch?.groupValues?.get(1)
        val rawMins = minuteMatch?.groupValues?.get(2)

        val reward = rawPrice?.toIntOrNull() ?: 0
        // "1時間20分" gives 1*60+20 = 80. In "20分" the hour group is unmatched and empty, so it
        // counts as 0.
        val mins = (rawHours?.toHalfWidthInt() ?: 0) * 60 + (rawMins?.toHalfWidthInt() ?: 0)
        val dist = rawDist?.toDoubleOrNull() ?: 0.0

        // ---- 何件配達かを取得する ----
        // "配達 (2)" / "トリプル" / "ダブル" / "シングル" / "2件"
        var tripCount = 0
        val tripParenRegex = Regex("配達\\s*\\((\\d+)\\)") // 配達 (2) 形式
        val tripKenRegex = Regex("([1-9])\\s*件(?!の配達)") // 「の配達」が続かない 1〜9件 表記
        
        if (texts.any { tripParenRegex.containsMatchIn(it) }) {
            // The delivery count searches all texts, not the window, in this priority: "配達 (n)",
            // トリプル, ダブル, シングル, then "n件" not followed by "の配達". It stays 0 if nothing matches.
            tripCount = texts.firstNotNullOfOrNull { t -> tripParenRegex.find(t)?.groupValues?.get(1)?.toIntOrNull() } ?: 1
        } else if (texts.any { it.contains("トリプル") }) {
            tripCount = 3
        } else if (texts.any { it.contains("ダブル") }) {
            tripCount = 2
        } else if (texts.any { it.contains("シングル") }) {
            tripCount = 1
        } else {
            texts.firstNotNullOfOrNull { t -> tripKenRegex.find(t)?.groupValues?.get(1)?.toIntOrNull() }?.let { tripCount = it }
        }

        // A missing distance still yields an offer with 0.0 km, but reward and minutes must both
        // be positive.
        return if (reward > 0 && mins > 0) OfferInput(reward, mins, dist, tripCount) else null
    }

    /**
     * Full-width digits are shifted to ASCII by offset and other characters are kept. A result
     * that does not parse becomes 0.
     */
    private fun String?.toHalfWidthInt(): Int {
        if (isNullOrEmpty()) return 0
        val sb = StringBuilder()
        for (c in this) {
            if (c in '０'..'９') {
                sb.append('0' + (c - '０'))
            } else {
                sb.append(c)
            }
        }
        return sb.toString().toIntOrNull() ?: 0
    }

    /** 1時間あたりの報酬、1kmあたりの報酬を計算する */
    fun calculateMetrics(input: OfferInput): OfferMetrics {
        // For 2180 yen over 80 minutes this gives 2180/80*60 = 1635. For 74.7 km, 2180/74.7 ≈
        // 29.18 truncates to 29. A zero divisor gives 0.
        val hourly = if (input.minutes > 0) ((input.rewardYen.toDouble() / input.minutes) * 60).toInt() else 0
        val yenPerKm = if (input.distanceKm > 0.0) (input.rewardYen / input.distanceKm).toInt() else 0
        return OfferMetrics(hourly, yenPerKm)
    }
}
