// An example of the library at work: prints the commit window's view of the repository of the
// folder named on the command line, the commit-message prompt and the pre-commit checks.
package example

import app.git.CommitPrompts
import app.git.CommitWindowStatusCache
import app.git.DiffChecker
import com.altatix.vcs.CommitStyle
import com.altatix.vcs.VcsRepository
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val folder = Path.of(args.firstOrNull() ?: ".")
    val repository = VcsRepository.open(folder, "") ?: run {
        System.err.println("There is no Git repository at $folder.")
        exitProcess(1)
    }
    repository.use { repo ->
        // Dispatchers.Default runs on daemon threads, so the cache's sweep ends with the program.
        val cache = CommitWindowStatusCache(CoroutineScope(Dispatchers.Default), { 1L })
        val status = cache.getStatus(repo)
        println("Branch: ${status.branch ?: "none (HEAD is detached)"}")
        println("Head: ${status.head?.let { "${it.shortId} ${it.title}" } ?: "no commit yet"}")
        status.changes.forEach { println("  ${it.state} ${it.path} +${it.added ?: "?"} -${it.removed ?: "?"}") }
        status.conflicts.forEach { println("  conflict ${it.path} (${it.state})") }
        status.unversioned.forEach { println("  unversioned ${it.path} +${it.added ?: "?"}") }
        status.commitBlocked?.let { println("Commit blocked: $it") }

        println("\nCommit prompt:\n" + CommitPrompts.buildCommitPrompt(CommitStyle.analyze(repo.recentMessages())))

        val paths = (status.changes + status.unversioned).map { it.path }
        val sizes = paths.associateWith { path -> folder.resolve(path).let { if (Files.isRegularFile(it)) Files.size(it) else 0L } }
        val checks = runBlocking { DiffChecker().runChecks(paths, sizes) { batch -> batch.map(repo::diffFor) } }
        println("\nChecks:")
        checks.findings.forEach { println("  ${it.severity} ${it.file}:${it.line} ${it.title}: ${it.message}") }
        checks.failed.forEach { println("  failed: $it") }
    }
}
