package app.git

import com.altatix.vcs.VcsRepository
import com.altatix.vcs.commitFiles
import com.altatix.vcs.newRepo
import com.altatix.vcs.open
import com.altatix.vcs.write
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CommitWindowStatusCacheTest {
    @TempDir
    lateinit var dir: Path

    private val scope = CoroutineScope(Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    private fun unversioned(cache: CommitWindowStatusCache, repo: VcsRepository) = cache.getStatus(repo).unversioned.map { it.path }

    @Test
    fun `a status is served from the cache until the index changes or five seconds pass`() {
        val git = newRepo(dir).apply { commitFiles("init", "a.txt" to "a\n") }
        val repo = git.open()
        var now = 0L
        val cache = CommitWindowStatusCache(scope, { 7L }, clock = { now })
        assertEquals(emptyList<String>(), unversioned(cache, repo))
        git.write("n.txt", "n\n")
        assertEquals(emptyList<String>(), unversioned(cache, repo))
        now = 5_001
        assertEquals(listOf("n.txt"), unversioned(cache, repo))
        git.write("m.txt", "m\n")
        git.add().addFilepattern("n.txt").call()
        assertEquals(listOf("m.txt"), unversioned(cache, repo))
        val uncached = CommitWindowStatusCache(scope, { null }, clock = { now })
        unversioned(uncached, repo)
        git.write("o.txt", "o\n")
        assertEquals(listOf("m.txt", "o.txt"), unversioned(uncached, repo))
    }

    @Test
    fun `switching repository drops the earlier status of the identity`() {
        val a = newRepo(dir.resolve("a")).apply { commitFiles("init", "a.txt" to "a\n") }
        val b = newRepo(dir.resolve("b")).apply { commitFiles("init", "b.txt" to "b\n") }
        val cache = CommitWindowStatusCache(scope, { 7L }, clock = { 0L })
        unversioned(cache, a.open())
        a.write("n.txt", "n\n")
        unversioned(cache, b.open())
        assertEquals(listOf("n.txt"), unversioned(cache, a.open()))
    }

    @Test
    fun `a fallback's status is used, the dirPath is the repository's, and register hands the cache on`() {
        newRepo(dir.resolve("lib")).commitFiles("init", "a.txt" to "a\n")
        var calls = 0
        val cache = CommitWindowStatusCache(scope, { 7L }, { calls++; Git.wrap(it).status().call() })
        assertEquals("lib", cache.getStatus(VcsRepository.open(dir, "lib")!!).dirPath)
        assertEquals(1, calls)
        val registered = mutableListOf<String>()
        cache.register { name, _ -> registered += name }
        assertEquals(listOf("Commit window status"), registered)
    }
}
