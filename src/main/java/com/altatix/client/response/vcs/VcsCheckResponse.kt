package com.altatix.client.response.vcs

/** One finding of the pre-commit checks; severity is blocker, concern, question or nit. */
data class VcsCheckResponse(
    val file: String,
    val line: Int,
    val rule: String,
    val title: String,
    val message: String,
    val severity: String,
)
