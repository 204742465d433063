package com.altatix.client.response.vcs

/** A changed file with its added and removed line counts, when counted. */
data class VcsFileResponse(
    val path: String,
    val state: String,
    val added: Int? = null,
    val removed: Int? = null,
)
