/*
 * As a data class key, equal repository, state and identity values give equal instances with equal
 * hashes.
 */
package com.altatix.vcs

data class VcsStatusKey(
    val repository: String,
    val state: String,
    val identity: Long,
)
