package com.altatix.client.response.vcs

/** The pre-commit checks' findings and a message for each check that failed. */
data class VcsChecksResponse(
    val findings: List<VcsCheckResponse>,
    val failed: List<String>,
)
