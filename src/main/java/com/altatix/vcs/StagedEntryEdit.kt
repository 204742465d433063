package com.altatix.vcs

import java.time.Instant

import org.eclipse.jgit.dircache.DirCacheEditor
import org.eclipse.jgit.dircache.DirCacheEntry

/**
 * Index edit that gives the entry at a path the staged object's mode, id and
 * length, with a fixed modification time.
 */
class StagedEntryEdit internal constructor(
    path: String,
    private val staged: VcsRepository.Staged,
) : DirCacheEditor.PathEdit(path) {

    override fun apply(entry: DirCacheEntry) {
        entry.fileMode = staged.mode
        entry.setObjectId(staged.id)
        entry.length = staged.length
        // A fixed epoch time keeps the entry independent of the clock, so staging the same object
        // twice writes identical entries.
        entry.setLastModified(Instant.EPOCH)
    }
}
