/*
 * Orders JGit refs in ascending order of their full ref name.
 */
package com.altatix.vcs

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.eclipse.jgit.lib.Ref

/** Orders refs by ref name. */
class RefNameComparator : Comparator<Ref> {
    /**
     * Compares the String names case-sensitively.
     */
    override fun compare(a: Ref, b: Ref): Int = compareValues(a.name, b.name)
}
