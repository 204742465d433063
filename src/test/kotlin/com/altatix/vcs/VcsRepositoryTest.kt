package com.altatix.vcs

import app.git.CommitPrompts
import app.git.GitException
import com.altatix.git.LineEdit
import java.nio.file.Files
import java.nio.file.Path
import java.util.Date
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.MergeResult
import org.eclipse.jgit.api.RebaseResult
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class VcsRepositoryTest {
    @TempDir
    lateinit var dir: Path

    private val git by lazy { newRepo(dir.resolve("w")) }

    @Test
    fun `opens the repository of a folder, of a folder inside it, and of a sub-directory`() {
        git.commitFiles("init", "a.txt" to "a\n", "app/b.txt" to "b\n")
        git.write("a.txt", "a2\n")
        git.write("app/b.txt", "b2\n")
        val inner = VcsRepository.open(dir.resolve("w/app"), "")!!
        assertEquals(listOf("b.txt"), inner.status().changes.map { it.path })
        assertEquals("app/b.txt", inner.toRepoPath("b.txt"))
        val outer = VcsRepository.open(dir, "w")!!
        assertEquals(listOf("w/a.txt", "w/app/b.txt"), outer.status().changes.map { it.path })
        assertEquals("a.txt", outer.toRepoPath("w/a.txt"))
        assertEquals("BAD_PATH", refusal { outer.toRepoPath("x/a.txt") })
        listOf("", "/etc/passwd", "../a", "a//b").forEach { assertEquals("BAD_PATH", refusal { git.open().toRepoPath(it) }) }
        assertNull(VcsRepository.open(dir, ""))
        assertNull(VcsRepository.open(dir.resolve("w"), "app"))
    }

    @Test
    fun `status lists changes with line counts, unversioned files and the block reasons`() {
        git.commitFiles("init", "a.txt" to "1\n2\n3\n", "gone.txt" to "x\ny\n")
        val repo = git.open()
        val clean = repo.status()
        git.write("a.txt", "1\ntwo\n3\n4\n")
        Files.delete(dir.resolve("w/gone.txt"))
        git.write("new.txt", "n\n")
        val status = repo.status()
        assertEquals("main", status.branch)
        assertEquals("init", status.head?.title)
        assertEquals(listOf(2 to 1, 0 to 2), status.changes.map { it.added to it.removed })
        assertEquals(listOf("modified", "deleted"), status.changes.map { it.state })
        assertEquals(listOf("new.txt"), status.unversioned.map { it.path })
        assertNotEquals(clean.changeDigest, status.changeDigest)
        assertNull(status.commitBlocked)
        git.repository.config.apply { setString("user", null, "name", "") }.save()
        assertTrue(repo.status().commitBlocked!!.contains("user.name"))
        git.checkout().setName(git.repository.resolve("HEAD").name).call()
        assertTrue(repo.status().commitBlocked!!.startsWith("HEAD is detached"))
    }

    @Test
    fun `diffFor tells each kind of change, and readText reads HEAD but refuses binary`() {
        git.commitFiles("init", "m.txt" to "a\n", "d.txt" to "d\n", "bin" to "a\u0000b")
        git.write("m.txt", "a\nb\n")
        Files.delete(dir.resolve("w/d.txt"))
        git.write("added.txt", "x\n")
        git.add().addFilepattern("added.txt").call()
        git.write("u.txt", "u\n")
        git.write("big.txt", "x".repeat(1_500_001))
        val repo = git.open()
        val modified = repo.diffFor("m.txt")
        assertEquals(listOf("modified", "a\n", "a\nb\n"), listOf(modified.status, modified.base, modified.head))
        assertEquals(listOf(2 to 1), modified.edits.map { it.headStart to it.headLines })
        assertEquals("deleted", repo.diffFor("d.txt").status)
        assertEquals("added", repo.diffFor("added.txt").status)
        assertEquals("unversioned", repo.diffFor("u.txt").status)
        assertTrue(repo.diffFor("bin").binary)
        assertTrue(repo.diffFor("big.txt").tooLarge)
        assertEquals(404, assertThrows<GitException> { repo.diffFor("none.txt") }.statusCode)
        assertEquals("a\n", repo.readText("m.txt"))
        assertEquals("BINARY", refusal { repo.readText("bin") })
    }

    @Test
    fun `commit takes checked files, leaves out the edits of a selection, and keeps other staged files`() {
        git.commitFiles("init", "a.txt" to "1\n2\n3\n4\n5\n", "s.txt" to "s\n")
        git.write("a.txt", "1\nTWO\n3\n4\nnew\n5\n")
        git.write("s.txt", "staged\n")
        val repo = git.open()
        repo.stagePath("s.txt")
        val id = repo.commit(listOf("a.txt"), "Change two", false, mapOf("a.txt" to listOf(LineEdit(5, 0, 5, 1))))
        assertEquals(id, git.repository.resolve("HEAD").name)
        assertEquals("1\nTWO\n3\n4\n5\n", String(repo.readBytes("a.txt")!!))
        assertEquals("s\n", String(repo.readBytes("s.txt")!!))
        assertEquals(setOf("a.txt"), git.status().call().modified)
        assertEquals(setOf("s.txt"), git.status().call().changed)
        repo.commit(listOf("a.txt"), "Change two, add new", true, emptyMap())
        assertEquals("Change two, add new", git.log().call().first().shortMessage)
        assertEquals("1\nTWO\n3\n4\nnew\n5\n", String(repo.readBytes("a.txt")!!))
        assertEquals("s\n", String(repo.readBytes("s.txt")!!))
    }

    @Test
    fun `a selection inside a larger edit leaves out only its own lines`() {
        git.commitFiles("init", "a.txt" to "1\n2\n3\n4\n5\n")
        git.write("a.txt", "1\nB\nC\nD\n5\n")
        val repo = git.open()
        repo.commit(listOf("a.txt"), "m", false, mapOf("a.txt" to listOf(LineEdit(3, 1, 3, 1))))
        assertEquals("1\nB\n3\nD\n5\n", String(repo.readBytes("a.txt")!!))
    }

    @Test
    fun `commit refuses what it cannot do`() {
        git.commitFiles("init", "a.txt" to "a\n", "b.txt" to "b\n")
        git.write("a.txt", "a2\n")
        val repo = git.open()
        assertEquals("COMMIT_MESSAGE_EMPTY", refusal { repo.commit(listOf("a.txt"), " ", false, emptyMap()) })
        assertEquals("COMMIT_NOTHING", refusal { repo.commit(emptyList(), "m", false, emptyMap()) })
        assertEquals("COMMIT_STALE", refusal { repo.commit(listOf("b.txt"), "m", false, emptyMap()) })
        assertEquals("COMMIT_STALE", refusal { repo.commit(listOf("a.txt"), "m", false, mapOf("a.txt" to listOf(LineEdit(1, 1, 1, 1)))) })
        val hook = dir.resolve("w/.git/hooks/pre-commit")
        Files.createDirectories(hook.parent)
        Files.writeString(hook, "#!/bin/sh\necho no commits today >&2\nexit 1\n")
        hook.toFile().setExecutable(true)
        val hookRefusal = assertThrows<GitException> { repo.commit(listOf("a.txt"), "m", false, emptyMap()) }
        assertEquals("A Git hook refused the commit: no commits today", hookRefusal.message)
    }

    @Test
    fun `resetPaths unstages, checkoutPaths rolls back, stagePath stages a deletion`() {
        git.commitFiles("init", "a.txt" to "a\n", "b.txt" to "b\n")
        val repo = git.open()
        git.write("a.txt", "a2\n")
        repo.stagePath("a.txt")
        repo.resetPaths(listOf("a.txt"))
        assertEquals(setOf("a.txt"), git.status().call().modified)
        repo.checkoutPaths(listOf("a.txt"))
        assertEquals("a\n", git.read("a.txt"))
        Files.delete(dir.resolve("w/b.txt"))
        repo.stagePath("b.txt")
        assertEquals(setOf("b.txt"), git.status().call().removed)
    }

    /** main and feature both change line 1 of f.txt. */
    private fun conflicting() {
        git.commitFiles("init", "f.txt" to "base\n", "other.txt" to "o\n")
        git.branchCreate().setName("feature").call()
        git.commitFiles("main side", "f.txt" to "main\n")
        git.checkout().setName("feature").call()
        git.commitFiles("feature side", "f.txt" to "feature\n")
    }

    @Test
    fun `a merge conflict shows its stages and label, and aborts unless edits would be lost`() {
        conflicting()
        git.checkout().setName("main").call()
        val feature = git.repository.resolve("feature")
        assertEquals(MergeResult.MergeStatus.CONFLICTING, git.merge().include(feature).call().mergeStatus)
        val repo = git.open()
        val (base, ours, theirs) = repo.readStages("f.txt")
        assertEquals(listOf("base\n", "main\n", "feature\n"), listOf(base, ours, theirs).map { String(it!!) })
        val status = repo.status()
        assertEquals(listOf("f.txt" to "both-modified"), status.conflicts.map { it.path to it.state })
        assertEquals("merging", status.state)
        assertEquals("Merging feature into main", status.operationLabel)
        assertEquals("Resolve the 1 conflict first.", status.commitBlocked)
        assertEquals(feature, repo.operationHead())
        git.write("other.txt", "edited\n")
        assertEquals("ABORT_WOULD_LOSE", refusal { repo.abortOperation() })
        repo.checkoutPaths(listOf("other.txt"))
        repo.abortOperation()
        assertEquals("normal", repo.status().state)
        assertEquals("main\n", git.read("f.txt"))
        assertEquals("NOTHING_TO_ABORT", refusal { repo.abortOperation() })
    }

    @Test
    fun `a rebase stopped on a conflict aborts, or continues once fixed`() {
        conflicting()
        val repo = git.open()
        assertEquals(RebaseResult.Status.STOPPED, git.rebase().setUpstream("main").call().status)
        assertTrue(repo.status().operationLabel!!.startsWith("Rebasing: stopped at"))
        repo.abortOperation()
        assertEquals("feature side", repo.status().head?.title)
        git.rebase().setUpstream("main").call()
        git.write("f.txt", "both\n")
        repo.stagePath("f.txt")
        assertEquals("Rebase finished", repo.continueRebase())
        assertEquals(listOf("feature side", "main side", "init"), repo.recentMessages())
    }

    @Test
    fun `recent subjects give the commit prompt its style and examples, flush left`() {
        git.commitFiles("feat: add a", "a.txt" to "a\n")
        git.commitFiles("fix: mend b", "b.txt" to "b\n")
        val style = CommitStyle.analyze(git.open().recentMessages())
        assertTrue(style.conventional)
        val prompt = CommitPrompts.buildCommitPrompt(style)
        assertTrue(prompt.contains("\n- fix: mend b\n- feat: add a\n"), prompt)
        val plain = CommitPrompts.buildCommitPrompt(CommitStyle.analyze(emptyList()))
        listOf(prompt, plain).forEach { text -> assertTrue(text.lines().none { it.startsWith(" ") }, text) }
        assertFalse(plain.contains("Recent subjects"))
    }

    @Test
    fun `branches list, check out, and are made`() {
        git.write("a.txt", "a\n")
        git.add().addFilepattern("a.txt").call()
        val first = git.commit().setMessage("init").setCommitter(PersonIdent(PersonIdent("Ann", "ann@example.com"), Date(0))).call()
        git.commitFiles("second", "a.txt" to "b\n")
        val repo = git.open()
        repo.createBranch("old", first.name, checkout = false)
        repo.createBranch("topic", null, checkout = true)
        assertEquals("topic", repo.currentBranch())
        assertEquals(listOf("main" to false, "topic" to true, "old" to false), repo.listBranches().local.map { it.name to it.current })
        assertEquals("BAD_BRANCH", refusal { repo.createBranch("a..b", null, false) })
        assertEquals("NO_REVISION", refusal { repo.createBranch("x", "nope", false) })
        assertEquals("BRANCH_EXISTS", refusal { repo.createBranch("old", null, false) })
        assertEquals("NO_BRANCH", refusal { repo.checkoutBranch("nope") })
        git.write("a.txt", "edited\n")
        assertEquals("CHECKOUT_CONFLICT", refusal { repo.checkoutBranch("old") })
        repo.checkoutPaths(listOf("a.txt"))
        repo.checkoutBranch("old")
        assertEquals("a\n", git.read("a.txt"))
    }

    @Test
    fun `undoCommit moves back one commit and keeps its changes staged`() {
        assertEquals("UNDO_NOTHING", refusal { git.open().undoCommit("x") })
        val first = git.commitFiles("init", "a.txt" to "a\n")
        val repo = git.open()
        assertEquals("UNDO_ROOT", refusal { repo.undoCommit(first.name) })
        val second = git.commitFiles("second", "a.txt" to "b\n")
        assertEquals("UNDO_MOVED", refusal { repo.undoCommit(first.name) })
        repo.undoCommit(second.name)
        assertEquals(first, repo.headCommit())
        assertEquals(setOf("a.txt"), git.status().call().changed)
    }

    @Test
    fun `remotes are added and chosen, and the identity is read`() {
        git.commitFiles("init", "a.txt" to "a\n")
        val repo = git.open()
        assertNull(repo.defaultRemote())
        repo.addRemote("backup", "https://example.com/b.git")
        repo.addRemote(" origin ", "git@example.com:you/repo.git")
        assertEquals("origin", repo.defaultRemote())
        assertEquals("git@example.com:you/repo.git", repo.remoteUrl("origin"))
        assertEquals("REMOTE_NAME", refusal { repo.addRemote("a/b", "https://example.com") })
        assertEquals("REMOTE_EXISTS", refusal { repo.addRemote("origin", "https://example.com") })
        assertEquals("REMOTE_URL", refusal { repo.addRemote("x", "has space") })
        assertEquals("Ann <ann@example.com>", repo.userIdentity())
    }

    @Test
    fun `a clone knows its upstream, what is pushed, and what came in on the remote`() {
        val upstream = newRepo(dir.resolve("up"))
        upstream.commitFiles("init", "a.txt" to "a\n")
        val c1 = upstream.commitFiles("add b", "b.txt" to "b\n")
        upstream.branchCreate().setName("feature").call()
        val clone = Git.cloneRepository().setURI(dir.resolve("up").toUri().toString()).setDirectory(dir.resolve("w").toFile()).call()
        val repo = clone.open()
        assertEquals("AMEND_PUSHED", refusal { repo.commit(emptyList(), "m", true, emptyMap()) })
        assertEquals("UNDO_PUSHED", refusal { repo.undoCommit(c1.name) })
        val c2 = clone.commitFiles("local", "b.txt" to "b2\n")
        val c3 = upstream.commitFiles("remote", "a.txt" to "a2\n")
        clone.fetch().call()
        val status = repo.status()
        assertEquals(Triple("origin/main", 1, 1), Triple(status.upstream, status.ahead, status.behind))
        assertEquals(listOf(c2.name to listOf("b.txt")), repo.recentCommits().map { it.id to it.paths })
        assertTrue(repo.isPushed(c1))
        assertFalse(repo.isPushed(c2))
        val remoteMain = clone.repository.resolve("origin/main")
        assertEquals(c1, repo.mergeBase(remoteMain, c2))
        assertEquals(listOf(c3.name), repo.recentCommitsFor(remoteMain, c2, "a.txt").map { it.id })
        assertEquals(listOf("origin/feature", "origin/main"), repo.listBranches().remote.map { it.name }.sorted())
        repo.checkoutBranch("origin/feature")
        assertEquals("feature", repo.currentBranch())
        assertEquals("origin/feature", repo.status().upstream)
    }
}
