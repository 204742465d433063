package app.git

// Where the caller keeps its caches by name; the library's caller hands it in.
fun interface StatusRegistry {
    fun add(name: String, cache: MemoryCache<*, *>)
}
