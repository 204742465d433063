package com.altatix.client.response.vcs

/** One commit of a history list. */
data class VcsCommitLineResponse(
    val id: String,
    val shortId: String,
    val title: String,
    val body: String,
    val author: String,
    val timeMillis: Long,
    val pushed: Boolean,
    val paths: List<String>,
)
