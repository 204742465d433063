package com.altatix.vcs

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Map entries ordered by their string key. */
class EntryKeyComparator : Comparator<Map.Entry<String, *>> {
    /**
     * Values are ignored, so entries with equal keys compare as equal.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key, b.key)
}
