package app.git

import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.vcs.VcsStatusResponse
import com.altatix.vcs.VcsRepository
import com.altatix.vcs.VcsStatusKey
import java.time.Duration
import kotlinx.coroutines.CoroutineScope

// Caches the commit window's repository status, keyed by working tree, tree state and
// identity.
class CommitWindowStatusCache(
    scope: CoroutineScope,
    private val identityProvider: () -> Long?,
    private val fallback: StatusFallback? = null,
    clock: (() -> Long)? = null,
) {

    private val cache: MemoryCache<VcsStatusKey, VcsStatusResponse> = MemoryCache(
        scope = scope,
        policy = MemoryPolicy(maxEntries = MAX_ENTRIES, ttl = CACHE_TTL),
        clock = clock,
    )

    fun getStatus(repository: VcsRepository): VcsStatusResponse {
        // Whichever source builds the response, its dirPath is replaced by this repository's.
        val load = {
            val response = if (fallback != null) repository.buildStatus(
                400,
                fallback.statusFor(repository.repository),
            ) else repository.status()
            response.copy(dirPath = repository.dirPath)
        }
        // Without an identity the status is read uncached.
        val identity = identityProvider()
        // With the removal below, each identity holds at most one entry, so switching repository
        // drops the earlier status.
        return if (identity != null) {
            // The tree state is part of the key, so a changed tree misses the cache instead of
            // waiting out the five seconds.
            val key = VcsStatusKey(repository.cacheKey, repository.stateDigest(), identity)
            // Drops the entries of the same identity under other keys before the lookup.
            cache.removeIf { it.identity == key.identity && it != key }
            cache.getOrPut(key, load)
        } else load()
    }

    fun register(registry: StatusRegistry) {
        registry.add("Commit window status", cache)
    }

    companion object {
        // Entries expire after five seconds.
        private val CACHE_TTL: Duration = Duration.ofSeconds(5)
        private const val MAX_ENTRIES = 4L
    }
}
