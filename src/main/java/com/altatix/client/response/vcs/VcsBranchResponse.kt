package com.altatix.client.response.vcs

/** A local or remote-tracking branch with its last commit. */
data class VcsBranchResponse(
    val name: String,
    val remote: Boolean,
    val current: Boolean,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    val subject: String,
    val timeMillis: Long,
)
