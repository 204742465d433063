package com.altatix.client.response.vcs

/** The current branch name and the local and remote branches. */
data class VcsBranchesResponse(
    val current: String?,
    val local: List<VcsBranchResponse>,
    val remote: List<VcsBranchResponse>,
)
