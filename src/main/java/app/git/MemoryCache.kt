package app.git

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A map held in memory: an entry older than the policy's ttl is loaded again, past maxEntries the
 * oldest entry goes, and expired entries are swept out in [scope] once every ttl.
 */
class MemoryCache<K, V>(
    scope: CoroutineScope,
    private val policy: MemoryPolicy,
    clock: (() -> Long)? = null,
) {
    private val clock: () -> Long = clock ?: System::currentTimeMillis

    // Insertion order is age order: a loaded entry is put back at the end.
    private val entries = LinkedHashMap<K, Pair<Long, V>>()

    init {
        scope.launch {
            while (isActive) {
                delay(policy.ttl.toMillis())
                synchronized(this@MemoryCache) { entries.values.removeIf { expired(it.first) } }
            }
        }
    }

    @Synchronized
    fun getOrPut(key: K, load: () -> V): V {
        entries[key]?.takeUnless { expired(it.first) }?.let { return it.second }
        val value = load()
        entries.remove(key)
        entries[key] = clock() to value
        while (entries.size > policy.maxEntries) entries.remove(entries.keys.first())
        return value
    }

    @Synchronized
    fun removeIf(predicate: (K) -> Boolean) {
        entries.keys.removeIf(predicate)
    }

    private fun expired(loadedAt: Long) = clock() - loadedAt > policy.ttl.toMillis()
}
