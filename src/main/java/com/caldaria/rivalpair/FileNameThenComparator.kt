/*
 * Orders File objects by a supplied comparator first, falling back to case-insensitive name order
 * only when it reports a tie.
 */
package com.caldaria.rivalpair

import java.io.File

class FileNameThenComparator(private val comparator: Comparator<File>) : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        val result = comparator.compare(first, second)
        if (result != 0) {
            return result
        }
        return compareValues(first.name.lowercase(), second.name.lowercase())
    }
}
