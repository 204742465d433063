/*
 * Orders conflicted-file responses by path in ascending natural order.
 */
package com.altatix.vcs

import com.altatix.client.response.vcs.VcsConflictFileResponse

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Conflicted files ordered by path. */
class ConflictPathComparator : Comparator<VcsConflictFileResponse> {
    /**
     * Equal paths compare as zero, which leaves their relative order to the sort.
     */
    override fun compare(a: VcsConflictFileResponse, b: VcsConflictFileResponse): Int =
        compareValues(a.path, b.path)
}
