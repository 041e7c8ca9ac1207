/*
 * Counts and truncates strings by user-perceived characters (grapheme clusters from ICU's
 * BreakIterator), not by UTF-16 chars.
 */
package com.mireto.realtimekit.utils

import android.icu.text.BreakIterator

object TextUtils {

    val String.userPerceivedLength: Int
        get() {
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(this)
            var count = 0
            // An emoji with a skin-tone modifier is one cluster but four chars, so it adds 1.
            while (iterator.next() != BreakIterator.DONE) {
                count++
            }
            return count
        }

    fun String.truncateToUserPerceivedLength(maxLength: Int): String {
        if (maxLength <= 0) return ""
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(this)
        var count = 0
        var end = 0
        while (iterator.next() != BreakIterator.DONE) {
            count++
            if (count > maxLength) break
            // end is the char offset after the last kept cluster, so substring never splits one.
            end = iterator.current()
        }
        return substring(0, end)
    }
}
