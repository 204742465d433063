package app.git

import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.vcs.VcsDiffResponse
import com.altatix.vcs.commitFiles
import com.altatix.vcs.newRepo
import com.altatix.vcs.open
import com.altatix.vcs.write
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DiffCheckerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `checks the changed lines in batches and guards secret and large files`() = runBlocking {
        val git = newRepo(dir).apply { commitFiles("init", "app.js" to "let a = 1 \n") }
        git.write("app.js", "let a = 1 \n// TODO tidy\nconsole.log(a)\ndebugger;\nlet b = 2 \n<<<<<<< HEAD\n-----BEGIN RSA PRIVATE KEY-----\n")
        git.write(".env", "KEY=1\n")
        git.write("data.csv", "1\n")
        git.write("new.txt", "FIXME later\n")
        val repo = git.open()
        val batches = mutableListOf<List<String>>()
        val sizes = mapOf("app.js" to 100L, ".env" to 6L, "data.csv" to 7_900_000L, "new.txt" to 600_000L)
        val result = DiffChecker(maxFilesPerBatch = 2).runChecks(listOf("app.js", ".env", "data.csv", "new.txt"), sizes) { paths ->
            batches += paths
            paths.map(repo::diffFor)
        }
        assertEquals(listOf(listOf("app.js", ".env"), listOf("data.csv"), listOf("new.txt")), batches)
        val expected = listOf(
            ".env:1 secret-file", "app.js:6 conflict-marker", "app.js:7 private-key",
            "app.js:4 debugger", "data.csv:1 large-file",
            "app.js:2 todo", "app.js:3 console-log", "new.txt:1 todo",
        )
        assertEquals(expected, result.findings.map { "${it.file}:${it.line} ${it.rule}" })
        assertEquals("7 MB: every clone carries it forever. Git LFS, or leave it out?", result.findings[4].message)
        assertEquals(emptyList<String>(), result.failed)
    }

    @Test
    fun `a check that throws on a file is reported, and a deleted file gets no guard`() = runBlocking {
        val broken = VcsDiffResponse("x.kt", "modified", "", "a\n", listOf(LineEditResponse(1, 0, 1, 2)))
        val deleted = VcsDiffResponse(".env", "deleted", "KEY=1\n", null, listOf(LineEditResponse(1, 1, 1, 0)))
        val result = DiffChecker().checkDiffs(listOf(broken, deleted), emptyMap())
        assertEquals(emptyList<Any>(), result.findings)
        assertEquals(3, result.failed.size)
        assertTrue(result.failed.all { it.contains("x.kt") }, result.failed.toString())
        assertTrue(result.failed.any { it.startsWith("Before commit") }, result.failed.toString())
    }
}
