/*
 * Orders File objects so directories come before plain files, because false sorts before true.
 */
package com.caldaria.rivalpair

import java.io.File

class FileDirectoryComparator<T> : Comparator<T> {
    override fun compare(o: T?, o1: T?): Int {
        return compareValues(!(o as File).isDirectory, !(o1 as File).isDirectory)
    }
}
