/*
 * Orders File objects by name, ignoring case, by comparing lowercased names.
 */
package com.caldaria.rivalpair

import java.io.File

class FileNameComparator<T> : Comparator<T> {
    override fun compare(o: T?, o1: T?): Int {
        return compareValues((o as File).name.lowercase(), (o1 as File).name.lowercase())
    }
}
