package com.altatix.vcs

/** Credentials for a VCS host. */
data class VcsAccess(
    val url: String,
    val username: String,
    val password: String,
    val source: String,
)
