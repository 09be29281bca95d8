/*
 * Orders File objects by name, ignoring case, by comparing lowercased names.
 */
package com.caldaria.rivalpair

import java.io.File

class FileNameComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        return compareValues(first.name.lowercase(), second.name.lowercase())
    }
}
