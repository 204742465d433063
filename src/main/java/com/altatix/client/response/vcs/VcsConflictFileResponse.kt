package com.altatix.client.response.vcs

/** A conflicted file and how its sides conflict, such as "both-modified". */
data class VcsConflictFileResponse(
    val path: String,
    val state: String,
)
