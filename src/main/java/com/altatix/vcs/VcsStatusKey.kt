package com.altatix.vcs

/**
 * Equality and hashing cover all three fields, so it works as a map key.
 */
data class VcsStatusKey(
    val identity: String,
    val state: String,
    val position: Long,
)
