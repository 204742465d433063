/*
 * Wraps one JGit repository for a version-control panel and maps between the panel's folder paths
 * and repository paths using the `pathPrefix` and `outerPath` that `open` chooses. A status
 * request runs `git.status()` through `buildStatus`, which sorts entries in `classifyChanges`,
 * adds line counts through `fileResponse` and hashes the result in `digestState`. `commit`
 * re-reads the status, validates the request and stages checked files whole with add or rm. It
 * builds selected-line contents with `committedBytes` and writes them through
 * `stageFiles`/`restoreIndex`, and it can set other staged entries aside with `snapshotStaged`
 * until a `finally` block restores them. Branch, undo, abort and rebase actions first check
 * `repositoryState`, and refusals surface as `GitException` with a code, a message and often a
 * numeric status.
 */
package com.altatix.vcs

import app.git.ConflictMerger
import app.git.GitException
import app.git.GitExceptionFactory
import app.git.LineDiffer
import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.vcs.VcsBranchResponse
import com.altatix.client.response.vcs.VcsBranchesResponse
import com.altatix.client.response.vcs.VcsCommitLineResponse
import com.altatix.client.response.vcs.VcsConflictFileResponse
import com.altatix.client.response.vcs.VcsDiffResponse
import com.altatix.client.response.vcs.VcsFileResponse
import com.altatix.client.response.vcs.VcsStatusResponse
import com.altatix.git.LineEdit
import org.eclipse.jgit.api.CreateBranchCommand
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.RebaseCommand
import org.eclipse.jgit.api.ResetCommand
import org.eclipse.jgit.api.Status
import org.eclipse.jgit.api.errors.AbortedByHookException
import org.eclipse.jgit.api.errors.CheckoutConflictException
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.api.errors.RefAlreadyExistsException
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.dircache.DirCacheEditor
import org.eclipse.jgit.dircache.DirCacheEntry
import org.eclipse.jgit.lib.BranchTrackingStatus
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Constants.R_HEADS
import org.eclipse.jgit.lib.Constants.R_REMOTES
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.IndexDiff
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.ObjectLoader
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.URIish
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.TreeFilter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.HexFormat
import java.util.Locale

/**
 * Git access for the version-control panel: opens the repository of a
 * folder and converts between folder paths and repository paths, which
 * differ when the folder is not the repository root.
 */
class VcsRepository private constructor(
    val repository: Repository,
    private val pathPrefix: String, // "" or "sub/" — repository path = prefix + folder path
    private val outerPath: String = "", // prefix of folder paths that lie in this repository
    val dirPath: String = "", // the sub-directory the repository was opened for, or ""
) : AutoCloseable {
    /**
     * Built over the same `Repository`; `close` releases only the repository, which `open` creates
     * fresh for each instance.
     */
    val git: Git = Git.wrap(repository)

    /**
     * Each instance returned by `open` holds its own `Repository`, so callers have to close it,
     * for example with `use`.
     */
    override fun close() {
        repository.close()
    }

    /** Identifies the repository and the folder's place in it. */
    val cacheKey: String
        get() = "${repository.directory.absolutePath}|$pathPrefix|$outerPath"

    /**
     * A fingerprint of HEAD, all refs, the index and config files and the
     * repository state — never of the work tree.
     */
    fun stateDigest(): String {
        // Every field goes in followed by a zero byte, so the field pair "ab","c" hashes
        // differently from "a","bc".
        val digest = MessageDigest.getInstance("SHA-256")
        fun update(text: String) {
            digest.update(text.toByteArray(Charsets.UTF_8))
            digest.update(0)
        }
        // For a symbolic HEAD the target is the branch ref, so switching branches changes the
        // digest. An unborn branch contributes "null" as its id, and a HEAD that cannot be read
        // adds no field.
        runCatching { repository.exactRef(Constants.HEAD) }
            .getOrNull()
            ?.let { update("${it.target.name} ${it.objectId?.name}") }
        // Refs are sorted with `RefNameComparator` before hashing, so the digest follows that
        // order and not the order the ref database happens to return. A failing ref read counts as
        // no refs.
        val refs = runCatching { repository.refDatabase.refs }.getOrDefault(emptyList())
        refs.sortedWith(RefNameComparator()).forEach { update("${it.name} ${it.objectId?.name}") }
        // The index and config files count by size and modification time, not by content.
        listOf(
            runCatching { repository.indexFile }.getOrNull(),
            File(repository.directory, "config"),
        ).forEach { file ->
            val attr = file?.let { runCatching { Files.readAttributes(it.toPath(), BasicFileAttributes::class.java) }.getOrNull() }
            // A missing or unreadable file hashes as "-", so a file appearing or vanishing also
            // changes the digest.
            update(if (attr != null) "${attr.size()} ${attr.lastModifiedTime()}" else "-")
        }
        // Adding the state name makes starting or finishing a merge visible even when every ref
        // stays the same.
        update(repository.repositoryState.name)
        // Only the first 16 of the 32 SHA-256 bytes are kept, giving a 32-character hex string.
        return HexFormat.of().formatHex(digest.digest(), 0, 16)
    }

    /**
     * A detached HEAD has a commit id rather than a `refs/heads/` name, so it yields null, as does
     * a failed read. For example, "refs/heads/main" becomes "main".
     */
    fun currentBranch(): String? = runCatching { repository.fullBranch }
        .getOrNull()
        ?.takeIf { it.startsWith(Constants.R_HEADS) }
        ?.removePrefix(Constants.R_HEADS)

    /** Folder path → repository path (path inside repository). */
    fun toRepoPath(path: String): String {
        // Splitting on '/' exposes empty segments, so "a//b", "dir/" and "/x" are rejected along
        // with any ".." segment.
        if (path.isBlank() || path.startsWith("/") || path.split('/').any { it == ".." || it.isEmpty() }) {
            throw GitException("BAD_PATH", "$path is not a file in the open folder.")
        }
        // With no `outerPath` the folder lies at or below the repository root. With prefix "sub/",
        // "a.txt" maps to "sub/a.txt".
        if (outerPath.isEmpty()) return pathPrefix + path
        // When the repository was opened for a sub-directory, `outerPath` is for example "lib/",
        // so "lib/x.kt" maps to "x.kt" and "other/x.kt" is refused.
        if (!path.startsWith(outerPath)) {
            throw GitException("BAD_PATH", "$path is not in the repository at ${outerPath.trimEnd('/')}.")
        }
        return path.removePrefix(outerPath)
    }

    /** Repository path → folder path, or null when it lies outside this workdir. */
    fun toFolderPath(path: String): String? = when {
        // This is the reverse of `toRepoPath`: with `outerPath` "lib/", every repository path fits
        // inside the folder, so "x.kt" maps to "lib/x.kt".
        outerPath.isNotEmpty() -> outerPath + path
        pathPrefix.isEmpty() -> path
        // With prefix "sub/", "sub/a.txt" maps to "a.txt", while a file such as "top.txt" lies
        // outside the folder and gives null.
        path.startsWith(pathPrefix) -> path.removePrefix(pathPrefix)
        else -> null
    }

    /**
     * By default only the first 400 listed files get added and removed line counts.
     */
    fun status(lineCountCap: Int = 400): VcsStatusResponse = buildStatus(lineCountCap, git.status().call())

    /** The status document over an already finished `git.status()`. */
    fun buildStatus(lineCountCap: Int, status: Status): VcsStatusResponse {
        // Conflicted paths are kept out of `entries`, and tracked changes are kept out of
        // `unversioned`.
        val (conflicts, entries, unversioned) = classifyChanges(status, lineCountCap)
        val branch = currentBranch()
        // Null when HEAD is detached, the branch has no upstream or the lookup fails; ahead and
        // behind then fall back to 0.
        val tracking = branch?.let { runCatching { BranchTrackingStatus.of(repository, it) }.getOrNull() }
        val state = repository.repositoryState
        // Null before the first commit, which leaves `head` empty and feeds a null id into the
        // change digest.
        val headCommit = headCommit()
        // `commitBlocked` depends on the conflict count, so the conflicts must be classified
        // before this point.
        return VcsStatusResponse(
            opened = true,
            branch = branch,
            head = headCommit?.let { toCommitResponse(it, isPushed(it)) },
            state = labelOf(state),
            operationLabel = operationLabel(state),
            changes = entries,
            conflicts = conflicts,
            unversioned = unversioned,
            upstream = tracking?.remoteTrackingBranch?.removePrefix(Constants.R_REMOTES),
            defaultRemote = defaultRemote(),
            ahead = tracking?.aheadCount ?: 0,
            behind = tracking?.behindCount ?: 0,
            userIdentity = userIdentity(),
            commitBlocked = commitBlockReason(conflicts.size),
            // The message Git prepared for the operation, without comment lines.
            operationMessage = if (state == RepositoryState.SAFE) {
                // A normal repository state reports no prepared operation message.
                null
            } else {
                // `readMergeCommitMsg` reads the message Git prepared for the operation. Read
                // failures and a message made only of comments both end as null.
                runCatching { repository.readMergeCommitMsg() }
                    .getOrNull()
                    ?.lineSequence()
                    ?.filterNot { it.startsWith("#") }
                    ?.joinToString("\n")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            },
            changeDigest = digestState(headCommit?.name, state, conflicts, entries, unversioned),
        )
    }

    /**
     * One diff view: the HEAD blob (base) against the disk (head). A file
     * missing from HEAD is "added" when the index tracks it, else
     * "unversioned".
     */
    fun diffFor(path: String): VcsDiffResponse {
        // `toRepoPath` rejects paths outside the folder before anything is read from HEAD or from
        // disk.
        val repoPath = toRepoPath(path)
        // Null both when there is no commit yet and when the path is not in the HEAD tree.
        val headLoader = loaderForPath(repoPath)
        val diskPath = repository.workTree.toPath().resolve(repoPath)
        val exists = Files.isRegularFile(diskPath)
        val headSize = headLoader?.size ?: 0L
        val diskSize = if (exists) Files.size(diskPath) else 0L
        // A file absent from HEAD still counts as tracked when the index has any entry for it.
        val tracked = headLoader != null || isTracked(repoPath)
        val state = when {
            // A path with neither side present is an error, not an empty diff.
            headLoader == null && !exists -> throw GitException("NOT_CHANGED", "$path is neither in HEAD nor on disk.", 404)
            headLoader == null -> if (tracked) "added" else "unversioned"
            !exists -> "deleted"
            else -> "modified"
        }
        // Either side above 1,500,000 bytes returns without reading any content: no texts or
        // edits, the sixth argument false and the seventh true. The binary case below uses the
        // opposite pair.
        if (headSize > 1_500_000L || diskSize > 1_500_000L) {
            return VcsDiffResponse(path, state, null, null, emptyList(), false, true)
        }
        val baseBytes = headLoader?.let { loadBytes(it) }
        val diskBytes = if (exists) Files.readAllBytes(diskPath) else null
        // Binary content gets no line diff.
        if (listOfNotNull(baseBytes, diskBytes).any { RawText.isBinary(it) }) {
            return VcsDiffResponse(path, state, null, null, emptyList(), true, false)
        }
        // A missing side stays null in the response but becomes "" for the diff, so an added file
        // diffs as all new lines.
        val base = baseBytes?.let { String(it, Charsets.UTF_8) }
        val head = diskBytes?.let { String(it, Charsets.UTF_8) }
        // The edits from `LineDiffer.diff` are copied field for field into response objects.
        val edits = LineDiffer.diff(base ?: "", head ?: "").map {
            LineEditResponse(it.baseStart, it.baseLines, it.headStart, it.headLines)
        }
        return VcsDiffResponse(path, state, base, head, edits)
    }

    /**
     * Unlike `readBytes`, this takes a folder path. It returns the HEAD text, or null when the
     * path is not in HEAD.
     */
    fun readText(path: String): String? {
        val bytes = readBytes(toRepoPath(path)) ?: return null
        if (RawText.isBinary(bytes)) {
            throw GitException("BINARY", "$path is binary: roll it back from the terminal.", 409)
        }
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Commits the checked [paths]; a file with [selections] is committed
     * with only the selected edits. With [amend] the last commit is
     * replaced. Returns the new commit's id.
     */
    fun commit(
        paths: List<String>,
        message: String,
        amend: Boolean,
        selections: Map<String, List<LineEdit>>,
    ): String {
        // The checks run against a freshly read status.
        val freshStatus = git.status().call()
        // A cap of 0 skips every line count: only the paths, the head and the block reason are
        // needed here.
        val fresh = buildStatus(0, freshStatus)
        // Covers conflicts, rebases, detached HEAD, missing identity, commit signing and bisects,
        // all read from the current state.
        fresh.commitBlocked?.let { throw GitException("COMMIT_BLOCKED", it, 409) }
        if (message.isBlank()) throw GitException("COMMIT_MESSAGE_EMPTY", "Write a commit message first.")
        // Any non-normal state counts. Rebases and bisects are already refused above, so this
        // mainly covers merges, cherry-picks and reverts.
        val merging = repository.repositoryState != RepositoryState.SAFE
        // Duplicate paths in the request collapse, so a file is staged once.
        val selected = paths.distinct()
        // An empty selection is still allowed when amending, which rewrites only the message, or
        // when concluding a merge.
        if (selected.isEmpty() && !amend && !merging) {
            throw GitException("COMMIT_NOTHING", "Check at least one file to commit.")
        }
        if (amend && fresh.head == null) {
            throw GitException("AMEND_NOTHING", "There is no commit to amend yet.")
        }
        // A pushed commit is not rewritten.
        if (amend && fresh.head?.pushed == true) {
            // `pushed` comes from `isPushed`, that is, the head is reachable from some
            // remote-tracking ref.
            throw GitException(
                "AMEND_PUSHED",
                "The last commit is already pushed. Amending it would rewrite history others may have; make a new commit instead.",
                409,
            )
        }
        // Every checked file must still differ from HEAD.
        val known = (fresh.changes + fresh.unversioned).map { it.path }.toSet()
        // The paths are compared with the fresh status, so a file reverted since the panel last
        // refreshed is refused rather than committed as a no-op.
        selected.firstOrNull { it !in known }?.let {
            throw GitException("COMMIT_STALE", "$it no longer differs from HEAD. Refresh and pick again.", 409)
        }
        // Line selections are only accepted for checked files.
        val checked = selected.toHashSet()
        // An empty selection list is dropped, which means that file is committed whole.
        val requested = selections.filterValues { it.isNotEmpty() }
        // Selections are keyed by folder path, like `paths`, so the keys are compared with the
        // checked set directly.
        requested.keys.firstOrNull { it !in checked }?.let {
            throw GitException("COMMIT_STALE", "$it is not checked to commit. Refresh and pick again.", 409)
        }
        // While an operation is in progress, only whole files are committed.
        if (requested.isNotEmpty() && merging) {
            // Partial content cannot be combined with the merged state Git is tracking, so any
            // selection is refused here.
            throw GitException(
                "COMMIT_PARTIAL_MERGE",
                "During a merge, commit whole files: leave none of a file's changes out.",
                409,
            )
        }
        // Every partial content is computed before anything is staged, so a refusal from
        // `committedBytes` leaves the index as it was.
        val explicit = requested.map { (path, selected) ->
            toRepoPath(path) to committedBytes(path, selected.toSet())
        }
        // `toRepoPath` also re-validates every checked path.
        val toStage = selected.map(::toRepoPath)
        val stageSet = toStage.toHashSet()
        // Files missing on disk are staged as deletions.
        val (present, gone) = toStage.partition { Files.exists(repository.workTree.toPath().resolve(it)) }
        // Partial files are added whole here too; `stageFiles` then overwrites their index entries
        // with the selected content.
        if (present.isNotEmpty()) {
            git.add().also { cmd -> present.forEach(cmd::addFilepattern) }.call()
        }
        if (gone.isNotEmpty()) {
            // Paths that no longer exist on disk are removed from the index only, mirroring `git
            // rm --cached`.
            git.rm().setCached(true).also { cmd -> gone.forEach(cmd::addFilepattern) }.call()
        }
        // This has to run after `add`, or the whole-file add would replace the partial blobs.
        if (explicit.isNotEmpty()) stageFiles(explicit)
        // Entries staged for files that were not checked.
        val leftovers = freshStatus.added + freshStatus.changed + freshStatus.removed
        // `leftovers` comes from the status read before staging, so it lists entries staged
        // outside this request. For example, a.txt staged earlier while only b.txt is checked sets
        // `anyLeftover`.
        val anyLeftover = leftovers.any { it !in stageSet }
        // Amending with nothing checked would silently take in whatever else is staged, so it is
        // refused.
        if (amend && toStage.isEmpty() && anyLeftover) {
            throw GitException(
                "AMEND_STAGED",
                "Other files are staged in Git's index. Check them to amend with them, or unstage them first.",
                409,
            )
        }
        // During a partial commit the other staged entries are set aside and
        // restored afterwards, whatever the outcome.
        val untouched = leftovers.filter { it !in stageSet }
        // With partial content in the index, the other staged paths are reset to HEAD so that only
        // the checked paths differ. `setOnly` cannot be used in that case because JGit's
        // only-paths commit takes the work-tree content.
        val setAside = if (explicit.isNotEmpty() && untouched.isNotEmpty()) {
            snapshotStaged(untouched)
        } else {
            null
        }
        // One buffer collects both hook streams, so the error text keeps their output in order.
        val stream = ByteArrayOutputStream()
        return try {
            // The trimmed message always ends with exactly one newline.
            val command = git.commit().setMessage("${message.trim()}\n").setAmend(amend)
            // With other files staged, only the checked paths are committed.
            if (setAside == null && anyLeftover && !merging && toStage.isNotEmpty()) {
                // Without a snapshot, JGit's only-paths mode keeps other staged entries out of the
                // commit.
                toStage.forEach { command.setOnly(it) }
            }
            // Hook output is captured for the error message.
            command.setHookOutputStream(PrintStream(stream, true))
                .setHookErrorStream(PrintStream(stream, true))
                .call().name
        } catch (e: AbortedByHookException) {
            // The hook's own stderr is preferred; when it is blank, all the captured hook output
            // is used instead.
            throw GitException(
                "COMMIT_HOOK",
                "A Git hook refused the commit: " + e.hookStdErr.ifBlank { stream.toString() }.trim(),
                409,
            )
        } catch (e: GitAPIException) {
            // Other JGit failures are logged through the factory and reported with a generic
            // message.
            throw GitExceptionFactory.logAndCreate("COMMIT_FAILED", "Git could not make the commit. The log has the details.", e)
        } finally {
            // This runs after success and after failure alike. After a successful commit the
            // restored entries differ from the new HEAD again, so they stay staged.
            setAside?.let(::restoreIndex)
        }
    }

    /** `git reset -- <paths>`; does nothing before the first commit. */
    fun resetPaths(paths: List<String>) {
        // Before the first commit there is no HEAD to reset to, so the call returns without doing
        // anything.
        if (paths.isNotEmpty() && headCommit() != null) {
            // A path reset restores the HEAD entry in the index and leaves the work tree alone.
            git.reset().also { cmd -> paths.map(::toRepoPath).forEach(cmd::addPath) }.call()
        }
    }

    /** `git checkout -- <paths>`, all paths in one command. */
    fun checkoutPaths(paths: List<String>) {
        if (paths.isNotEmpty()) {
            val repoPaths = paths.map(::toRepoPath)
            // One checkout command overwrites the work-tree copies of all the paths from the
            // index.
            git.checkout().also { cmd -> repoPaths.forEach(cmd::addPath) }.call()
        }
    }

    /** `git add -- <path>`, or `git rm --cached` for a path that vanished from disk. */
    fun stagePath(path: String) {
        // The existence check decides between staging new content and staging a deletion.
        val repoPath = toRepoPath(path)
        if (Files.exists(repository.workTree.toPath().resolve(repoPath))) {
            git.add().addFilepattern(repoPath).call()
        } else {
            git.rm().setCached(true).addFilepattern(repoPath).call()
        }
    }

    /**
     * The base, ours and theirs index stages of a conflicted path; a
     * missing stage is null.
     */
    fun readStages(path: String): Triple<ByteArray?, ByteArray?, ByteArray?> {
        // The path is validated and converted once; all three stage lookups share it.
        val repoPath = toRepoPath(path)
        // A single index read serves all three lookups, so they describe the same moment.
        val dirCache = repository.readDirCache()
        fun stage(stage: Int): ByteArray? {
            // `findEntry` gives a position in the run of entries for this path, or a negative
            // number when there is none. The loop then walks forward while the path still matches,
            // looking for the requested stage.
            val idx = dirCache.findEntry(repoPath)
            if (idx < 0) return null
            var i = idx
            while (i < dirCache.entryCount && dirCache.getEntry(i).pathString == repoPath) {
                if (dirCache.getEntry(i).stage == stage) {
                    // The blob is loaded directly; when the stage is absent, for example with no
                    // base for both-added, the loop ends and returns null.
                    return repository.open(dirCache.getEntry(i).objectId).bytes
                }
                i++
            }
            return null
        }
        // Stages 1, 2 and 3 are the common ancestor, our side and their side.
        return Triple(stage(DirCacheEntry.STAGE_1), stage(DirCacheEntry.STAGE_2), stage(DirCacheEntry.STAGE_3))
    }

    /** The HEAD bytes of a repository path, or null. */
    fun readBytes(path: String): ByteArray? {
        // Takes a repository path, not a folder path. Both a missing entry and a load failure give
        // null.
        val loader = loaderForPath(path) ?: return null
        return runCatching { loadBytes(loader) }.getOrNull()
    }

    /**
     * Large objects are streamed, because JGit's `getBytes` is meant for objects it considers
     * small.
     */
    private fun loadBytes(loader: ObjectLoader): ByteArray = if (loader.isLarge) {
        loader.openStream().use { it.readAllBytes() }
    } else {
        loader.bytes
    }

    /**
     * Any index entry counts, including conflict stages. A read failure counts as untracked.
     */
    private fun isTracked(path: String): Boolean = runCatching {
        repository.readDirCache().findEntry(path) >= 0
    }.getOrDefault(false)

    /**
     * The bytes a partial commit stages for a file: the HEAD text with only
     * the selected edits of the work tree applied. Refused when the file is
     * not plain text or when the selection no longer matches the diff.
     */
    private fun committedBytes(path: String, selection: Set<LineEdit>): ByteArray {
        // `paths` were checked against `selections` in `commit` before this runs, so the path is
        // one being committed.
        val repoPath = toRepoPath(path)
        val loader = loaderForPath(repoPath)
        val diskPath = repository.workTree.toPath().resolve(repoPath)
        val exists = Files.isRegularFile(diskPath)
        // Both sizes are checked before reading, with the same 1,500,000-byte limit `diffFor`
        // uses.
        if ((loader?.size ?: 0L) > 1_500_000L || (exists && Files.size(diskPath) > 1_500_000L)) {
            throw GitException(
                "COMMIT_PARTIAL_WHOLE",
                "$path can only be committed whole: check all of its changes.",
                409,
            )
        }
        // A side that is missing becomes empty bytes: a new file diffs from nothing, and a deleted
        // file diffs to nothing.
        val headBytes = loader?.let { loadBytes(it) } ?: ByteArray(0)
        val diskBytes = if (exists) Files.readAllBytes(diskPath) else ByteArray(0)
        val headText = String(headBytes, Charsets.UTF_8)
        val diskText = String(diskBytes, Charsets.UTF_8)
        // Decoding and re-encoding must give back the exact bytes. Invalid UTF-8 would come back
        // with replacement characters, and writing that back would corrupt the file.
        val textual = headBytes.size <= 1_500_000 &&
            diskBytes.size <= 1_500_000 &&
            !RawText.isBinary(headBytes) && !RawText.isBinary(diskBytes) &&
            headText.toByteArray(Charsets.UTF_8).contentEquals(headBytes) &&
            diskText.toByteArray(Charsets.UTF_8).contentEquals(diskBytes)
        if (!textual) {
            // Binary or not valid UTF-8: selected lines cannot be applied.
            throw GitException(
                "COMMIT_PARTIAL_WHOLE",
                "$path can only be committed whole: check all of its changes.",
                409,
            )
        }
        // The diff is recomputed from the current HEAD and disk content, not from what the panel
        // showed earlier.
        val edits = LineDiffer.diff(headText, diskText)
        // When `ConflictMerger.everyEditOverlaps` rejects the selection against the current edits,
        // the request is treated as stale.
        if (!ConflictMerger.everyEditOverlaps(selection, edits)) {
            throw GitException(
                "COMMIT_STALE",
                "$path changed since its diff was read. Refresh and pick again.",
                409,
            )
        }
        // `mergeText` applies only the selected edits to the HEAD text.
        val merged = ConflictMerger.mergeText(headText, diskText, edits, selection)
        // A selection that leaves the text unchanged would stage the HEAD content, so the user is
        // asked to uncheck the file.
        if (merged == headText) {
            // Nothing selected would change the file.
            throw GitException(
                "COMMIT_STALE",
                "Every change of $path is left out: uncheck the file instead.",
                409,
            )
        }
        // The result is re-encoded as UTF-8; the round-trip check above makes sure this matches
        // how the sides were read.
        return merged.toByteArray(Charsets.UTF_8)
    }

    /**
     * `length` is the byte size written into the index entry along with the blob id and mode.
     */
    internal data class Staged(val id: ObjectId, val mode: FileMode, val length: Int)

    /** Writes the given path→bytes contents as blobs and puts them into the index. */
    private fun stageFiles(files: List<Pair<String, ByteArray>>) {
        /**
         * The index is read only to keep each path's current mode, such as executable. Paths with
         * no entry get the regular-file mode.
         */
        val dirCache = repository.readDirCache()
        /**
         * The blobs are flushed before the index refers to them; the inserter is closed when the
         * block ends.
         */
        val staged = repository.newObjectInserter().use { inserter ->
            files.associate { (path, bytes) ->
                val id = inserter.insert(Constants.OBJ_BLOB, bytes)
                val mode = dirCache.getEntry(path)?.fileMode ?: FileMode.REGULAR_FILE
                path to Staged(id, mode, bytes.size)
            }.also { inserter.flush() }
        }
        /**
         * The index write itself is shared with the set-aside restore.
         */
        restoreIndex(staged)
    }

    /**
     * Records the index entries of the given paths, then resets them to
     * HEAD; [restoreIndex] puts them back. A path without an entry comes
     * back as absent.
     */
    private fun snapshotStaged(paths: Collection<String>): Map<String, Staged?> {
        // Entries are captured before the reset. A path with no entry maps to null, so
        // `restoreIndex` will remove it again.
        val dirCache = repository.readDirCache()
        val preserved = paths.associateWith { path ->
            dirCache.getEntry(path)?.let { Staged(it.objectId, it.fileMode, it.length) }
        }
        // The path reset puts HEAD's entries, or no entry, in place of the staged ones; the work
        // tree is not touched.
        git.reset().also { cmd -> paths.forEach(cmd::addPath) }.call()
        return preserved
    }

    /** Writes the given entries into the index; null removes the path. */
    private fun restoreIndex(states: Map<String, Staged?>) {
        // The index is locked while it is edited; the `finally` block unlocks it even when the
        // edit fails.
        val dirCache = repository.lockDirCache()
        try {
            val edit = dirCache.editor()
            for ((path, staged) in states) {
                if (staged == null) {
                    // A null snapshot means the path had no index entry, so any entry it now has
                    // is deleted.
                    edit.add(DirCacheEditor.DeletePath(path))
                } else {
                    // Each non-null snapshot is written back through `StagedEntryEdit`.
                    edit.add(StagedEntryEdit(path, staged))
                }
            }
            // All edits of this batch are applied and written in a single commit of the index.
            edit.commit()
        } finally {
            dirCache.unlock()
        }
    }

    /**
     * Loads HEAD's object for a repository path. Null when there is no commit, the path is not in
     * HEAD or the lookup fails.
     */
    private fun loaderForPath(path: String): ObjectLoader? {
        // A repository without commits has no tree to look in.
        val head = headCommit() ?: return null // no commit yet
        return runCatching {
            // `TreeWalk.forPath` gives null for a missing path, and index 0 is the only tree added
            // to the walk.
            TreeWalk.forPath(repository, path, head.tree)?.use { repository.open(it.getObjectId(0)) }
        }.getOrNull()
    }

    /**
     * A fresh `RevWalk` is used per call. An unborn HEAD or a parse failure gives null.
     */
    fun headCommit(): RevCommit? = runCatching {
        repository.resolve(Constants.HEAD)?.let { RevWalk(repository).use { walk -> walk.parseCommit(it) } }
    }.getOrNull()

    /** Subjects of the latest commits, newest first. */
    fun recentMessages(limit: Int = 40): List<String> = runCatching {
        // Walks back from HEAD; any failure, for example with no commit yet, gives an empty list.
        git.log().setMaxCount(limit).call().map { it.shortMessage }
    }.getOrDefault(emptyList())

    /** The latest commits not on the upstream (or, without one, on no remote). */
    fun recentCommits(count: Int = 100): List<VcsCommitLineResponse> = runCatching {
        // With no commit yet, the list is empty.
        val head = repository.resolve(Constants.HEAD) ?: return emptyList()
        val tracking = currentBranch()?.let { runCatching { BranchTrackingStatus.of(repository, it) }.getOrNull() }
        // The log starts at HEAD. Commits reachable from the excluded tips are left out, so a
        // branch 3 commits ahead of its upstream lists those 3.
        val command = git.log().add(head).setMaxCount(count)
        if (tracking != null) {
            // With an upstream, only that remote-tracking tip is excluded.
            repository.resolve(tracking.remoteTrackingBranch)?.let(command::not)
        } else {
            // Without an upstream, every remote-tracking tip is excluded, so the list shows
            // commits not on any remote.
            repository.refDatabase.getRefsByPrefix(Constants.R_REMOTES).mapNotNull(Ref::getObjectId).forEach(command::not)
        }
        // Each commit also carries the folder paths it changed.
        command.call().map { toCommitResponse(it, paths = changedPathsOf(it)) }
    }.getOrDefault(emptyList())

    /**
     * One `RevWalk` parses the tips of both local and remote branches.
     */
    fun listBranches(): VcsBranchesResponse = RevWalk(repository).use { walk ->
        val current = currentBranch()
        VcsBranchesResponse(
            current = current,
            local = listBranchesFor(current, walk, Constants.R_HEADS, remote = false),
            remote = listBranchesFor(current, walk, Constants.R_REMOTES, remote = true),
        )
    }

    /**
     * Refs whose target cannot be parsed as a commit are skipped instead of failing the whole
     * list.
     */
    private fun listBranchesFor(
        current: String?,
        walk: RevWalk,
        prefix: String,
        remote: Boolean,
    ): List<VcsBranchResponse> = repository.refDatabase
        .getRefsByPrefix(prefix)
        .filterNot { it.isSymbolic || it.name.endsWith("/HEAD") }
        .mapNotNull { ref ->
            runCatching { walk.parseCommit(ref.objectId) }.getOrNull()?.let { commit ->
                val short = ref.name.removePrefix(prefix)
                // Only local branches get upstream and ahead/behind figures.
                val tracking = if (remote) {
                    null
                } else {
                    runCatching { BranchTrackingStatus.of(repository, short) }.getOrNull()
                }
                // Remote branches are never marked current, even when their short name matches the
                // current branch.
                VcsBranchResponse(
                    name = short,
                    remote = remote,
                    current = !remote && short == current,
                    upstream = tracking?.remoteTrackingBranch?.removePrefix(Constants.R_REMOTES),
                    ahead = tracking?.aheadCount ?: 0,
                    behind = tracking?.behindCount ?: 0,
                    subject = commit.shortMessage,
                    timeMillis = commit.commitTime * 1000L,
                )
            }
        }.sortedWith(BranchRecencyComparator())

    /**
     * Switches to an existing branch — or, when the name only lives on a
     * remote, creates the local tracking branch and switches to it.
     */
    fun checkoutBranch(name: String) {
        // Refused during any operation, naming it with `labelOf`.
        if (repository.repositoryState != RepositoryState.SAFE) {
            throw GitException("CHECKOUT_BUSY", "Finish or abort the ${labelOf(repository.repositoryState)} first.", 409)
        }
        // A local branch wins; the remote ref is looked up only when no local branch has that
        // exact name.
        val local = repository.exactRef("$R_HEADS$name")
        val remoteRef = if (local == null) repository.exactRef("$R_REMOTES$name") else null
        // A name such as "origin/feature" is found under `refs/remotes/`.
        if (local == null && remoteRef == null) {
            throw GitException("NO_BRANCH", "There is no branch $name.", 404)
        }
        // The first segment is the remote name: "origin/feature/x" becomes the local name
        // "feature/x".
        val localName = if (remoteRef != null) name.substringAfter('/') else name
        try {
            // A tracking branch is created only when no local branch of that name exists yet;
            // otherwise the existing local branch is checked out as is.
            if (remoteRef != null && repository.exactRef("$R_HEADS$localName") == null) {
                git.checkout()
                    .setCreateBranch(true)
                    .setName(localName)
                    .setStartPoint(remoteRef.name)
                    .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
                    .call()
            } else {
                // This also switches to an existing local branch reached through a remote name.
                git.checkout().setName(localName).call()
            }
        } catch (e: CheckoutConflictException) {
            // Conflicting paths outside the folder are dropped from the message.
            val conflicting = e.conflictingPaths.mapNotNull(::toFolderPath)
            throw GitException("CHECKOUT_CONFLICT", "Checking out $localName would overwrite your changes to ${conflicting.joinToString()}. Commit or roll them back first.", 409)
        } catch (e: GitAPIException) {
            // Any other checkout failure is logged and reported generically.
            throw GitExceptionFactory.logAndCreate("CHECKOUT_FAILED", "Git could not check out $localName. The log has the details.", e)
        }
    }

    /**
     * Creates a branch at `startRevision` (HEAD when absent); with
     * `checkout` it is also checked out.
     */
    fun createBranch(name: String, startRevision: String?, checkout: Boolean) {
        // The trimmed name must form a valid ref under `refs/heads/`.
        val branch = name.trim()
        // An empty name or one Git rejects, for example with spaces or "..", is refused before
        // anything is created.
        if (branch.isEmpty() || !Repository.isValidRefName("$R_HEADS$branch")) {
            throw GitException("BAD_BRANCH", "“$name” is not a branch name Git allows.")
        }
        // `^{commit}` peels a tag to its commit. A blank or missing start falls back to HEAD.
        val start = startRevision?.takeIf { it.isNotBlank() }?.let {
            repository.resolve("$it^{commit}")
                ?: throw GitException("NO_REVISION", "There is no revision $it.", 404)
        }
        try {
            if (checkout) {
                // Creating through checkout makes and switches to the branch in one command.
                git.checkout().setCreateBranch(true).setName(branch).also { cmd ->
                    start?.let { cmd.setStartPoint(it.name) }
                }.call()
            } else {
                // Here the branch is only created, and HEAD stays where it is.
                git.branchCreate().setName(branch).also { cmd ->
                    start?.let { cmd.setStartPoint(it.name) }
                }.call()
            }
        } catch (e: RefAlreadyExistsException) {
            // An existing branch of that name gets a specific error.
            throw GitException("BRANCH_EXISTS", "A branch called $branch already exists.", 409)
        } catch (e: GitAPIException) {
            throw GitExceptionFactory.logAndCreate("BRANCH_FAILED", "Git could not make the branch $branch. The log has the details.", e)
        }
    }

    /**
     * Undoes the last commit, `expected`, with a soft reset to its parent,
     * keeping its changes staged. Refused when HEAD moved, the commit has no
     * single parent, is pushed, or an operation is in progress.
     */
    fun undoCommit(expected: String) {
        // The checks run in order: no HEAD, a moved HEAD, a root or merge commit, pushed, then a
        // busy state.
        val head = headCommit() ?: throw GitException("UNDO_NOTHING", "There is no commit to undo.", 409)
        // `expected` guards against undoing a commit other than the one the user saw.
        if (head.name != expected) {
            throw GitException("UNDO_MOVED", "HEAD is no longer that commit; nothing was undone.", 409)
        }
        // A root commit has nothing to reset to, and a merge has more than one parent to choose
        // from.
        if (head.parentCount != 1) {
            throw GitException("UNDO_ROOT", "That commit has ${if (head.parentCount == 0) "no parent" else "more than one parent"}; undo it from the terminal.", 409)
        }
        // `isPushed` treats any remote-tracking ref containing the commit as pushed.
        if (isPushed(head)) {
            throw GitException("UNDO_PUSHED", "That commit is already pushed. Undoing it would rewrite history others may have.", 409)
        }
        // An operation in progress blocks the undo.
        if (repository.repositoryState != RepositoryState.SAFE) {
            throw GitException("UNDO_BUSY", "Finish the ${labelOf(repository.repositoryState)} first.", 409)
        }
        // A soft reset moves only the branch to the parent; the index and work tree keep the
        // undone changes.
        git.reset().setMode(ResetCommand.ResetType.SOFT).setRef(head.getParent(0).name).call()
    }

    /**
     * Aborts a rebase, or any other operation with a hard reset — refused
     * when that reset would lose unstaged changes.
     * A bisect also goes back to where it started.
     */
    fun abortOperation() {
        // The branch depends on the state read before any reset.
        when (repository.repositoryState) {
            // Only these four rebase states use JGit's rebase abort; `APPLY` takes the `else`
            // branch.
            RepositoryState.REBASING, RepositoryState.REBASING_REBASING,
            RepositoryState.REBASING_MERGE, RepositoryState.REBASING_INTERACTIVE ->
                git.rebase().setOperation(RebaseCommand.Operation.ABORT).call()

            // Aborting needs something in progress.
            RepositoryState.SAFE ->
                throw GitException("NOTHING_TO_ABORT", "No merge or rebase is in progress.", 409)

            else -> {
                // Only changes present in the work tree but not recorded in the index would be
                // lost without trace.
                val status = git.status().call()
                val protected = status.conflicting + status.added + status.changed + status.removed
                // For example, a file edited during a merge but never staged is in `modified` and
                // not in `changed`, so the abort is refused.
                val unmarked = (status.modified + status.missing).filterNot { it in protected }
                // Losses outside the folder are not reported.
                val lost = unmarked.mapNotNull(::toFolderPath)
                if (lost.isNotEmpty()) {
                    throw GitException(
                        "ABORT_WOULD_LOSE",
                        "${lost.joinToString()} ${if (lost.size == 1) "has" else "have"} uncommitted changes the abort would lose. " +
                            "Commit or roll them back first.",
                        409,
                    )
                }
                // The hard reset returns index and work tree to HEAD, dropping the operation's
                // staged result.
                git.reset().setMode(ResetCommand.ResetType.HARD).call()
                // A bisect then ends as `git bisect reset` does: back where it started, its state dropped.
                if (repository.repositoryState == RepositoryState.BISECTING) {
                    // BISECT_START holds what to check out to end the bisect. It is read before
                    // the BISECT_ files are deleted below.
                    git.checkout().setName(File(repository.directory, "BISECT_START").readText().trim()).call()
                    // Every ref under `refs/bisect/` is force-deleted.
                    repository.refDatabase.getRefsByPrefix("refs/bisect/").forEach { ref ->
                        repository.updateRef(ref.name).apply { setForceUpdate(true) }.delete()
                    }
                    // The bisect state files go last, after the checkout has used BISECT_START.
                    repository.directory.listFiles { file -> file.name.startsWith("BISECT_") }?.forEach { it.delete() }
                }
            }
        }
    }

    /** Continues a rebase and tells how it went. */
    fun continueRebase(): String {
        // JGit failures while continuing are logged and reported generically.
        val result = try {
            git.rebase().setOperation(RebaseCommand.Operation.CONTINUE).call()
        } catch (e: GitAPIException) {
            throw GitExceptionFactory.logAndCreate("REBASE_FAILED", "The rebase could not go on. The log has the details.", e)
        }
        // A successful status finishes; new conflicts report how many files need resolving; any
        // other status is shown as its lower-cased name.
        return if (result.status.isSuccessful) {
            "Rebase finished"
        } else if (result.conflicts?.isNotEmpty() == true) {
            "The next commit conflicts too: ${result.conflicts.size} file${if (result.conflicts.size == 1) "" else "s"} to resolve"
        } else {
            "The rebase stopped: " + result.status.name.lowercase(Locale.ROOT).replace('_', ' ')
        }
    }

    /**
     * The commit the paused operation is about: the merged head, the
     * cherry-picked or reverted commit, or the commit a rebase stopped at.
     */
    fun operationHead(): ObjectId? = runCatching {
        // Failures of any kind give null.
        when (repository.repositoryState) {
            // Of a merge's heads, only the first is reported.
            RepositoryState.MERGING, RepositoryState.MERGING_RESOLVED ->
                repository.readMergeHeads()?.firstOrNull()

            RepositoryState.CHERRY_PICKING, RepositoryState.CHERRY_PICKING_RESOLVED ->
                repository.readCherryPickHead()

            RepositoryState.REVERTING, RepositoryState.REVERTING_RESOLVED ->
                repository.readRevertHead()

            // REBASE_HEAD is tried first, then the files of the rebase directory.
            RepositoryState.REBASING, RepositoryState.REBASING_REBASING,
            RepositoryState.REBASING_MERGE, RepositoryState.REBASING_INTERACTIVE ->
                repository.resolve("REBASE_HEAD") ?: rebaseStoppedSha()

            else -> null
        }
    }.getOrNull()

    /**
     * The commit a rebase stopped at, read from the rebase directory,
     * `rebase-merge` first.
     */
    private fun rebaseStoppedSha(): ObjectId? {
        // The first of the two files that exists wins, in list order.
        val sha = listOf("rebase-merge/stopped-sha", "rebase-apply/original-commit")
            .map { repository.directory.toPath().resolve(it) }
            .firstOrNull { Files.isRegularFile(it) }
            ?.let { Files.readString(it).trim() }
        // A missing file gives null, and so does content that does not resolve.
        return sha?.let { repository.resolve(it) }
    }

    /** A local or remote branch at the commit, else its short id and subject. */
    fun describeCommit(id: ObjectId): String = branchNameOf(id, R_HEADS)
        ?: branchNameOf(id, R_REMOTES)
        ?: RevWalk(repository).use { walk ->
            "${id.name.take(8)} ${walk.parseCommit(id).shortMessage}"
        }

    /**
     * Lists up to `count` commits reachable from `remoteRef` that touched `path`.
     */
    fun recentCommitsFor(
        remoteRef: ObjectId,
        baseCommit: ObjectId?,
        path: String,
        count: Int = 8,
    ): List<VcsCommitLineResponse> = runCatching {
        // The folder path is converted before the log is limited to it.
        val command = git.log().add(remoteRef).addPath(toRepoPath(path)).setMaxCount(count)
        // Only commits after the merge base with `baseCommit`.
        baseCommit?.let { mergeBase(remoteRef, it) }?.let(command::not)
        command.call().map { toCommitResponse(it) }
    }.getOrDefault(emptyList())

    /**
     * `RevFilter.MERGE_BASE` makes the walk yield common ancestors of the two starts, and only the
     * first is returned. Null when there is none or on failure.
     */
    fun mergeBase(left: ObjectId, right: ObjectId): ObjectId? = runCatching {
        RevWalk(repository).use { walk ->
            walk.revFilter = RevFilter.MERGE_BASE
            walk.markStart(walk.parseCommit(left))
            walk.markStart(walk.parseCommit(right))
            walk.next()?.id
        }
    }.getOrNull()

    /**
     * Returns the first non-symbolic ref under `prefix` at `id`, in lookup order, with the prefix
     * stripped, for example "origin/main".
     */
    private fun branchNameOf(id: ObjectId, prefix: String): String? =
        repository.refDatabase.getRefsByPrefix(prefix)
            .firstOrNull { !it.isSymbolic && it.objectId == id }
            ?.name?.removePrefix(prefix)

    /**
     * A commit counts as pushed when any remote-tracking tip contains it. A tip that fails to
     * parse counts as not containing it.
     */
    fun isPushed(commit: RevCommit): Boolean = runCatching {
        RevWalk(repository).use { walk ->
            val parsed = walk.parseCommit(commit)
            // This runs one reachability check per remote-tracking ref.
            repository.refDatabase.getRefsByPrefix(R_REMOTES).mapNotNull(Ref::getObjectId).any { tip ->
                runCatching { walk.isMergedInto(parsed, walk.parseCommit(tip)) }.getOrDefault(false)
            }
        }
    }.getOrDefault(false)

    /** `user.name <user.email>` from the Git configuration, or null when either is missing. */
    fun userIdentity(): String? {
        // Values come from the repository's configuration view.
        val config = repository.config
        val name = config.getString("user", null, "name")?.trim()
        val email = config.getString("user", null, "email")?.trim()
        // Both values must be non-empty after trimming.
        if (name.isNullOrEmpty() || email.isNullOrEmpty()) return null
        return "$name <$email>"
    }

    /**
     * The remote of the current branch, else a remote called origin, else
     * the first remote that exists.
     */
    fun defaultRemote(): String? {
        // The branch's own remote comes first.
        val config = repository.config
        val branch = currentBranch()
        // A detached HEAD has no branch, so it skips straight to the fallbacks.
        val configured = branch
            ?.let { config.getString("branch", it, "remote") }
            // `remote = .` means the local repository.
            ?.takeIf { it != "." }
        // Falls back to "origin", else the first remote in the set the config returns; null when
        // there are no remotes.
        return configured
            ?: config.getSubsections("remote")
                .let { remotes -> if ("origin" in remotes) "origin" else remotes.firstOrNull() }
    }

    /**
     * The configured URL of that remote, or null when it has none.
     */
    fun remoteUrl(name: String): String? = repository.config.getString("remote", name, "url")

    /** Adds a remote with the given name and URL. */
    fun addRemote(name: String, url: String) {
        // Both inputs are trimmed before checking.
        val remote = name.trim()
        val address = url.trim()
        // A slash is refused outright, even though ref names may contain one.
        if (remote.isEmpty() || remote.contains('/') || !Repository.isValidRefName("$R_REMOTES$remote")) {
            throw GitException("REMOTE_NAME", "“$name” cannot name a remote. Try origin.")
        }
        // An existing remote section of that name is refused.
        if (remote in repository.config.getSubsections("remote")) {
            throw GitException("REMOTE_EXISTS", "There is a remote named $remote already.", 409)
        }
        // Blank URLs and URLs containing whitespace are refused before parsing.
        if (address.isEmpty() || address.any(Char::isWhitespace)) {
            throw GitException(
                "REMOTE_URL",
                "Give the remote's URL, as GitHub shows it: https://github.com/you/repo.git or git@github.com:you/repo.git.",
            )
        }
        // `URIish` also accepts scp-style addresses, not only full URLs.
        val uri = try {
            URIish(address)
        } catch (error: URISyntaxException) {
            throw GitException("REMOTE_URL", "$address is not a URL Git can reach: ${error.reason}.")
        }
        // `remoteAdd` records the name and URI in the repository configuration.
        git.remoteAdd().setName(remote).setUri(uri).call()
    }

    /**
     * The body is everything after the first line, trimmed, so a single-line message gives "".
     * `commitTime` is in seconds, hence the factor of 1000.
     */
    fun toCommitResponse(commit: RevCommit, pushed: Boolean = false, paths: List<String> = emptyList()) = VcsCommitLineResponse(
        id = commit.name,
        shortId = commit.name.take(8),
        title = commit.shortMessage,
        body = commit.fullMessage.substringAfter('\n', "").trim(),
        author = commit.authorIdent?.name ?: "",
        timeMillis = commit.commitTime * 1000L,
        pushed = pushed,
        paths = paths,
    )

    /** The folder paths a commit changed against its parent; empty for merge commits. */
    private fun changedPathsOf(commit: RevCommit): List<String> {
        // Merge commits have no single parent to diff against.
        if (commit.parentCount > 1) return emptyList()
        return runCatching {
            RevWalk(repository).use { walk ->
                TreeWalk(repository).use { diff ->
                    diff.isRecursive = true
                    // A root commit is compared against an empty tree, so all its files count as
                    // changed.
                    if (commit.parentCount == 1) {
                        diff.addTree(walk.parseCommit(commit.getParent(0)).tree)
                    } else {
                        diff.addTree(EmptyTreeIterator())
                    }
                    // `ANY_DIFF` with a recursive walk yields only the files that differ between
                    // the two trees.
                    diff.addTree(commit.tree)
                    diff.filter = TreeFilter.ANY_DIFF
                    buildList {
                        // Changed paths outside the folder are dropped.
                        while (diff.next()) toFolderPath(diff.pathString)?.let(::add)
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /** Why a commit cannot be made now, or null when it can. */
    private fun commitBlockReason(conflicts: Int): String? {
        // The first matching reason wins: conflicts are reported before an ongoing rebase, even
        // during a rebase.
        val state = repository.repositoryState
        return when {
            conflicts > 0 -> "Resolve the $conflicts conflict${if (conflicts == 1) "" else "s"} first."
            // The prefix matches the four REBASING states but not `APPLY`.
            state.name.startsWith("REBASING") ->
                "A rebase is in progress: use Continue rebase once its conflicts are resolved."
            currentBranch() == null ->
                "HEAD is detached. Check out a branch or make one first, so the commit is not left behind."
            userIdentity() == null ->
                "Git has no user.name and user.email. Set them (git config --global user.name …), then refresh."
            // A configured `commit.gpgsign` of true blocks commits made through the app.
            repository.config.getBoolean("commit", null, "gpgsign", false) ->
                "This repository signs its commits (commit.gpgsign). The app cannot sign yet: commit from your terminal."
            state == RepositoryState.BISECTING -> "A bisect is in progress. Finish it first."
            else -> null
        }
    }

    /**
     * Builds a one-line caption of the paused operation; null in a normal state.
     */
    private fun operationLabel(state: RepositoryState): String? {
        val head = operationHead()
        val headLabel = head?.let(::describeCommit)
        // A detached HEAD is named "HEAD".
        val currentBranch = currentBranch() ?: "HEAD"
        // `APPLY` maps to "rebasing" in `labelOf` and so gets the rebase caption.
        return when (labelOf(state)) {
            "merging" -> "Merging ${headLabel ?: "another branch"} into $currentBranch"
            "reverting" -> "Reverting ${headLabel ?: "a commit"}"
            "cherry-picking" -> "Cherry-picking ${headLabel ?: "a commit"}"
            "rebasing" -> "Rebasing" + (headLabel?.let { ": stopped at $it" } ?: "")
            "bisecting" -> "Bisecting"
            else -> null
        }
    }

    /** A short hash over the HEAD id, the state and every listed entry. */
    private fun digestState(head: String?, state: RepositoryState, vararg lists: List<Any>): String {
        // Items are hashed through their `toString` with no separators, so the digest changes
        // whenever that text changes.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("$head $state".toByteArray(Charsets.UTF_8))
        for (list in lists) {
            for (item in list) {
                digest.update(item.toString().toByteArray(Charsets.UTF_8))
            }
        }
        // Only 12 bytes are kept, giving 24 hex characters.
        return HexFormat.of().formatHex(digest.digest(), 0, 12)
    }

    /**
     * Conflicts, changes and untracked files as folder paths. Only the
     * first `budget` files get line counts.
     */
    private fun classifyChanges(
        status: Status,
        budget: Int,
    ): Triple<List<VcsConflictFileResponse>, List<VcsFileResponse>, List<VcsFileResponse>> {
        // Conflicts outside the folder are dropped; the rest are sorted with
        // `ConflictPathComparator`.
        val conflicts = status.conflictingStageState.mapNotNull { (path, state) ->
            toFolderPath(path)?.let { VcsConflictFileResponse(it, conflictLabel(state)) }
        }.sortedWith(ConflictPathComparator())
        // Conflicted paths are excluded from the ordinary change list below.
        val conflictPaths = conflicts.mapTo(HashSet()) { it.path }
        // A linked map preserves insertion order, but the list is re-sorted below anyway.
        val states = linkedMapOf<String, String>()
        // Because `putIfAbsent` keeps the first state, the call order below sets precedence:
        // added, then deleted, then modified.
        fun add(paths: Set<String>, state: String) {
            for (path in paths) {
                val folderPath = toFolderPath(path) ?: continue
                // The first state recorded for a path wins.
                if (folderPath !in conflictPaths) states.putIfAbsent(folderPath, state)
            }
        }
        // A file that is added but missing from disk is left out here, so the next call reports it
        // as deleted.
        add(status.added - status.missing, "added")
        add(status.removed + status.missing, "deleted")
        add(status.changed + status.modified, "modified")
        // One budget is shared by tracked entries first and untracked files next. With 400 and 450
        // files, the last 50 get no counts, and with 0 none do.
        var remaining = budget
        fun file(path: String, state: String): VcsFileResponse =
            if (remaining-- > 0) fileResponse(path, state) else VcsFileResponse(path, state)
        val entries = states.entries.sortedWith(EntryKeyComparator()).map { file(it.key, it.value) }
        // Untracked paths already listed as tracked changes are dropped, and the rest are sorted
        // in natural order.
        val untracked = status.untracked.mapNotNull(::toFolderPath).filterNot(states::containsKey).sorted().map {
            file(it, "unversioned")
        }
        return Triple(conflicts, entries, untracked)
    }

    /**
     * The added and removed line counts of one change; without counts when
     * a side is too large, binary or cannot be read.
     */
    private fun fileResponse(path: String, state: String): VcsFileResponse = runCatching {
        // Any exception, including a rejected path, falls back to a response without counts.
        val repoPath = toRepoPath(path)
        // Added and unversioned files have no HEAD side.
        val loader = if (state == "unversioned" || state == "added") null else loaderForPath(repoPath)
        if ((loader?.size ?: 0L) > 1_500_000L) return VcsFileResponse(path, state)
        val base = loader?.let { loadBytes(it) }
        val diskPath = repository.workTree.toPath().resolve(repoPath)
        // Deleted files are never read from disk.
        val existsDisk = state != "deleted" && Files.isRegularFile(diskPath)
        if (existsDisk && Files.size(diskPath) > 1_500_000L) {
            return VcsFileResponse(path, state)
        }
        val disk = if (existsDisk) Files.readAllBytes(diskPath) else null
        // A binary file on either side gets no counts.
        if (listOfNotNull(base, disk).any { RawText.isBinary(it) }) return VcsFileResponse(path, state)
        val baseText = base?.let { String(it, Charsets.UTF_8) } ?: ""
        val headText = disk?.let { String(it, Charsets.UTF_8) } ?: ""
        val edits = LineDiffer.diff(baseText, headText)
        // The counts are in the order added, then removed. For example, two edits with headLines 3
        // and 1 give 4 added.
        VcsFileResponse(path, state, edits.sumOf { it.headLines }, edits.sumOf { it.baseLines })
    }.getOrDefault(VcsFileResponse(path, state))

    /**
     * The helpers here need no repository, and `open` builds instances.
     */
    companion object {
        // `APPLY` counts as rebasing. `SAFE` and every other state not listed read "normal".
        fun labelOf(state: RepositoryState): String = when (state) {
            RepositoryState.MERGING, RepositoryState.MERGING_RESOLVED -> "merging"
            RepositoryState.REBASING, RepositoryState.REBASING_REBASING,
            RepositoryState.REBASING_MERGE, RepositoryState.REBASING_INTERACTIVE,
            RepositoryState.APPLY -> "rebasing"
            RepositoryState.CHERRY_PICKING, RepositoryState.CHERRY_PICKING_RESOLVED -> "cherry-picking"
            RepositoryState.REVERTING, RepositoryState.REVERTING_RESOLVED -> "reverting"
            RepositoryState.BISECTING -> "bisecting"
            else -> "normal"
        }

        // Covers all seven conflict stage states with no fallback.
        private fun conflictLabel(state: IndexDiff.StageState): String = when (state) {
            IndexDiff.StageState.BOTH_DELETED -> "both-deleted"
            IndexDiff.StageState.ADDED_BY_US -> "added-by-us"
            IndexDiff.StageState.DELETED_BY_THEM -> "deleted-by-them"
            IndexDiff.StageState.ADDED_BY_THEM -> "added-by-them"
            IndexDiff.StageState.DELETED_BY_US -> "deleted-by-us"
            IndexDiff.StageState.BOTH_ADDED -> "both-added"
            IndexDiff.StageState.BOTH_MODIFIED -> "both-modified"
        }

        /**
         * Opens the repository containing `folder` — or, with `dirPath`, the
         * repository whose work tree is exactly that sub-directory of it.
         * Null when there is none, it is bare, or it cannot be read.
         */
        fun open(folder: Path, dirPath: String): VcsRepository? {
            // The real path resolves symbolic links; a missing folder returns null.
            val realRoot = runCatching { folder.toRealPath() }.getOrNull() ?: return null
            // Reject empty, "." and ".." segments.
            if (dirPath.isNotEmpty() && dirPath.split('/').any { it.isEmpty() || it == "." || it == ".." }) return null
            // `dirPath` has already been checked for empty, "." and ".." segments at this point.
            val real = if (dirPath.isEmpty()) {
                realRoot
            } else {
                // A sub-directory that does not exist returns null.
                runCatching { realRoot.resolve(dirPath).toRealPath() }.getOrNull() ?: return null
            }
            // `readEnvironment` honours Git's environment variables, and `findGitDir` searches
            // upward from the directory.
            val builder = FileRepositoryBuilder().readEnvironment().findGitDir(real.toFile())
            // With no repository found, there is nothing to open.
            if (builder.gitDir == null) return null
            // `setMustExist` turns a vanished repository into a failure rather than a new empty
            // one.
            val repository = runCatching { builder.setMustExist(true).build() }.getOrNull() ?: return null
            // A bare repository has no work tree, so the lookup fails and gives null.
            val workTree = runCatching { repository.workTree.toPath().toRealPath() }.getOrNull()
            // With `dirPath`, the work tree must be exactly that directory; a parent repository
            // enclosing it does not count.
            val ours = !repository.isBare && workTree != null &&
                (dirPath.isEmpty() || workTree == real)
            if (!ours) {
                // A rejected repository is closed before returning null.
                repository.close()
                return null
            }
            if (dirPath.isNotEmpty()) {
                // Sub-directory mode maps folder paths through `outerPath`, for example "lib/".
                return VcsRepository(repository, pathPrefix = "", outerPath = "${dirPath.trimEnd('/')}/", dirPath = dirPath)
            }
            // The folder's place under the work tree: folder /r/sub in repository /r gives "sub",
            // and so the prefix "sub/".
            val outer = workTree!!.relativize(realRoot).joinToString("/")
            return VcsRepository(repository, pathPrefix = if (outer.isEmpty()) "" else "$outer/")
        }
    }
}
