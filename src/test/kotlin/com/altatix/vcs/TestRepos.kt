package com.altatix.vcs

import app.git.GitException
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.revwalk.RevCommit
import org.junit.jupiter.api.assertThrows

/** A repository made with JGit in [dir], on branch main, with its own user. */
fun newRepo(dir: Path): Git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call().also { git ->
    git.repository.config.apply { setString("user", null, "name", "Ann"); setString("user", null, "email", "ann@example.com") }.save()
}

fun Git.write(path: String, text: String) {
    val file = repository.workTree.toPath().resolve(path)
    Files.createDirectories(file.parent)
    Files.writeString(file, text)
}

fun Git.read(path: String): String = Files.readString(repository.workTree.toPath().resolve(path))

/** Writes [files], stages everything and commits. */
fun Git.commitFiles(message: String, vararg files: Pair<String, String>): RevCommit {
    files.forEach { (path, text) -> write(path, text) }
    add().addFilepattern(".").call()
    return commit().setMessage(message).call()
}

fun Git.open(dirPath: String = ""): VcsRepository = VcsRepository.open(repository.workTree.toPath(), dirPath)!!

/** The operation of the GitException that [block] throws. */
fun refusal(block: () -> Unit): String = assertThrows<GitException>(block).operation
