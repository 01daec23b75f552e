/*
 * Turns order-screen node texts into address entries and merges them with the saved list. extract
 * walks the texts in order. A text that starts with a known label takes its value from the rest of
 * that text, or from the next node when that rest is empty. Any other text must pass the
 * isAddressLine heuristics. Every candidate goes through extractAdd, and survivors are sorted by
 * `order` and rendered as 【label】value. parseSaved splits the stored "|||"-joined string, merge
 * combines saved and new entries, and labelOf and valueOf take an entry apart again.
 */
package com.garnolia.dassist.core

/**
 * 受注画面のノードテキストから住所情報を抽出する。
 *
 * 抽出形式は「【ラベル】値」。ラベルの無い住所行はラベル無しのまま扱う。
 */
object AddressExtractor {

    /**
     * Only merge applies this cap; extract returns every accepted entry.
     */
    const val MAX_ENTRIES = 5

    // ノードテキストの先頭ラベル → 保存時のラベル。画面の表記揺れを一元吸収する。
    private val labels: LinkedHashMap<String, String> = linkedMapOf(
        "建物タイプ" to "建物タイプ",
        "建物名" to "建物名",
        "会社名" to "建物名",
        "部屋番号" to "部屋番号",
        "階数" to "階数",
        "配達の指示" to "指示",
        "お届けの指示" to "指示",
        "配達メモ" to "指示",
        "注文番号" to "注文番号",
    )

    // 並び順（保存時のラベルで比較する）
    private val order = listOf("", "建物名", "部屋番号", "階数", "建物タイプ", "指示", "注文番号")

    // 住所・指示として扱わない UI の定型文言
    private val uiWords = setOf("玄関先に置く", "手渡し", "玄関先で受け渡し", "ロビーで待ち合わせ", "未入力", "なし")

    /**
     * Anchored at the start, so "神奈川県横浜市" matches through the ".{2,3}県" branch, but a prefecture
     * in mid-text does not.
     */
    private val prefectureRegex = Regex("^(北海道|東京都|大阪府|京都府|.{2,3}県)")
    private val chomeRegex = Regex("[0-9０-９一二三四五六七八九十]+丁目")
    private val streetRegex = Regex("[0-9０-９]+[-−－‐ー][0-9０-９]+")
    /**
     * Used with matches(), so the whole value must be digits, spaces or dashes, e.g. "12-3".
     */
    private val streetOnlyRegex = Regex("[0-9０-９\\s\\-−－‐ー]+")
    /**
     * A text containing something like "03-1234-5678" is never treated as an address line.
     */
    private val phoneRegex = Regex("0[0-9]{1,4}[-−－][0-9]{1,4}[-−－][0-9]{3,4}")
    private val buildingWords = listOf(
        "マンション", "ビル", "アパート", "ハイツ", "コーポ", "レジデンス", "荘", "号室",
    )
    /**
     * The lookarounds require a standalone floor token: "3F" matches, "B3F" and "3FA" do not.
     */
    private val floorRegex = Regex("(?<![0-9A-Za-z])[0-9]+F(?![0-9A-Za-z])")
    private val labelPrefixRegex = Regex("^【([^】]*)】")

    /**
     * ノードテキストから住所エントリを抽出する。
     */
    fun extract(texts: List<String>): List<String> {
        // Blank texts are removed before indexing, so the fallback's "next node" is the next
        // non-blank text.
        val trimmed = texts.map { it.trim() }.filter { it.isNotEmpty() }
        val entries = mutableListOf<Pair<String, String>>()
        var i = 0
        while (i < trimmed.size) {
            val text = trimmed[i]
            // Keys are tried in insertion order and the first prefix match wins.
            val prefix = labels.keys.firstOrNull { text.startsWith(it) }
            if (prefix != null) {
                // 同一テキストから値を抽出。(必須)表記と先頭の区切り記号を除去する
                val value = text
                    .removePrefix(prefix)
                    .replace("(必須)", "")
                    .replace("（必須）", "")
                    .trim()
                    .trimStart(':', '：')
                    .trim()
                if (value.isNotEmpty()) {
                    extractAdd(entries, labels.getValue(prefix), value)
                } else {
                    // フォールバック：値が空のとき、直後のノードが別ラベルでなければ値とみなす
                    val next = trimmed.getOrNull(i + 1)
                    // If the next text starts with a label, it is left for the next iteration;
                    // otherwise i++ consumes it so it is not checked again as an address line.
                    if (next != null && labels.keys.none { next.startsWith(it) }) {
                        extractAdd(entries, labels.getValue(prefix), next)
                        i++
                    }
                }
            } else if (isAddressLine(text)) {
                // ラベル無し住所はラベル無しのまま追加する
                extractAdd(entries, "", text)
            }
            i++
        }
        // sortedBy is stable, so entries sharing a label keep their discovery order; unlabeled
        // entries (index 0) come first.
        return entries
            .sortedBy { order.indexOf(it.first) }
            .map { (label, value) -> format(label, value) }
    }

    // 値を検証してエントリ追加（非可読／UI語／空は除外、同値重複は回避）
    private fun extractAdd(entries: MutableList<Pair<String, String>>, label: String, raw: String) {
        val value = raw.trim()
        // ラベル無しで番地記号だけではない値に限り、日本語を含むことも要求する
        val unlabeledAddressNode = label.isEmpty() && !streetOnlyRegex.matches(value)
        if (value.isEmpty() || value in uiWords || AddressText.isUnreadable(value, unlabeledAddressNode)) return
        // Duplicates are detected by value alone, so the first label seen for a value wins.
        if (entries.any { it.second == value }) return
        entries.add(label to value)
    }

    /**
     * 既存保存値と新規抽出値をマージする。
     * 新規のラベル無し住所があり、そのどれも保存値に含まれない場合は保存値を破棄して新規値で置き換える。
     */
    fun merge(saved: List<String>, found: List<String>): List<String> {
        val unlabeled = found.filter { labelOf(it).isEmpty() }
        // Example: saved ["東京都A"] and found ["大阪府B"] gives [大阪府B]; if found has no unlabeled
        // entry, saved is always kept.
        val existing = if (unlabeled.isNotEmpty() && unlabeled.none { it in saved }) {
            emptyList()
        } else {
            saved
        }
        return (existing + found)
            .distinct()
            .sortedBy { order.indexOf(labelOf(it)) }
            .take(MAX_ENTRIES)
    }

    // ---- 保存値の分割・整形ユーティリティ ----

    fun parseSaved(raw: String?): List<String> =
        (raw ?: "").split("|||")
            .filter { it.isNotEmpty() && !AddressText.isUnreadable(it, false) } // 非可読な保存値は除外

    /**
     * Only a leading 【…】 is removed; brackets later in the text stay.
     */
    fun valueOf(entry: String): String = entry.replace(labelPrefixRegex, "")

    fun labelOf(entry: String): String =
        labelPrefixRegex.find(entry)?.groupValues?.get(1) ?: ""

    private fun format(label: String, value: String): String =
        if (label.isNotEmpty()) "【$label】$value" else value

    /**
     * テキストが配達先住所のように見えるかを判定する。
     */
    private fun isAddressLine(text: String): Boolean {
        // The rejection checks run before the positive ones, so "東京都 03-1234-5678" is rejected
        // despite its prefecture.
        if (text.length > 60) return false
        if (text.contains('¥') || text.contains('￥')) return false
        if (phoneRegex.containsMatchIn(text)) return false
        if (text.startsWith("日本") || text.startsWith("〒")) return true
        if (prefectureRegex.containsMatchIn(text) ||
            chomeRegex.containsMatchIn(text) ||
            streetRegex.containsMatchIn(text)
        ) return true
        if (buildingWords.any { text.contains(it) }) return true
        if (floorRegex.containsMatchIn(text)) return true
        return false
    }
}
