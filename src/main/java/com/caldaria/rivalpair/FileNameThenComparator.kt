/*
 * Orders File objects by a supplied comparator first, falling back to case-insensitive name order
 * only when it reports a tie.
 */
package com.caldaria.rivalpair

import java.io.File

class FileNameThenComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val result = comparator.compare(o, o1)
        if (result != 0) {
            return result
        }
        return compareValues((o as File).name.lowercase(), (o1 as File).name.lowercase())
    }
}
