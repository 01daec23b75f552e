package com.garnolia.dassist.core

/**
 * 住所テキストの可読判定。
 *
 * 位置情報由来の非可読表現を住所/建物名として表示・記録しないために使う。
 */
object AddressText {

    private val japaneseRegex = Regex("[ぁ-んァ-ヶ一-龯]")
    private val floorOnlyRegex = Regex("[0-9]+F")
    // URL エンコードの痕跡
    private val percentEncodedRegex = Regex("%[0-9A-Fa-f]{2}")
    // Plus Code 風（英数字2-8字 + "+" + 英数字2-3字）。文字集合は Open Location Code のもの
    private val plusCodeRegex = Regex("[23456789CFGHJMPQRVWX]{2,8}\\+[23456789CFGHJMPQRVWX]{2,3}")

    /**
     * 非可読な疑いのある住所テキストなら true。
     *
     * @param requireJapanese true なら日本語（漢字/かな）も階表記（例“3F”）も含まない値を拒否する。
     *
     * Plus Code は requireJapanese にかかわらず常に弾く。
     */
    fun isUnreadable(text: String, requireJapanese: Boolean = true): Boolean = when {
        // Text over 100 characters is always unreadable, whatever requireJapanese is.
        text.length > 100 -> true
        text.contains("://") || percentEncodedRegex.containsMatchIn(text) -> true // URL/URLエンコード混入＝非可読
        text.contains('?') && text.contains('=') -> true // クエリ断片
        plusCodeRegex.containsMatchIn(text) -> true // Plus Code 風の位置ID
        // With requireJapanese false, only the four structural checks above apply.
        !requireJapanese -> false
        else -> !(text.contains(japaneseRegex) || floorOnlyRegex.matches(text))
    }
}
