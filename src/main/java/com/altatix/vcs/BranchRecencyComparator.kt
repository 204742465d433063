/*
 * Orders branch responses so that larger timeMillis values, the most recently updated branches,
 * come first.
 */
package com.altatix.vcs

import com.altatix.client.response.vcs.VcsBranchResponse

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Most-recently-updated branches first. */
class BranchRecencyComparator : Comparator<VcsBranchResponse> {
    /**
     * The arguments are swapped, so a later b sorts ahead of a.
     */
    override fun compare(a: VcsBranchResponse, b: VcsBranchResponse): Int =
        compareValues(b.timeMillis, a.timeMillis)
}
