package com.altatix.cache

import java.time.Duration

/** How many entries a memory cache holds, and how long each stays fresh. */
data class MemoryPolicy(
    val maxEntries: Long,
    val ttl: Duration,
)
