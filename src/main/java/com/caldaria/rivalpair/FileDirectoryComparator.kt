/*
 * Orders File objects so directories come before plain files, because false sorts before true.
 */
package com.caldaria.rivalpair

import java.io.File

class FileDirectoryComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        return compareValues(!first.isDirectory, !second.isDirectory)
    }
}
