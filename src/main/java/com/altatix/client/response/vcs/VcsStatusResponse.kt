package com.altatix.client.response.vcs

/** The version-control panel's status of one repository. */
data class VcsStatusResponse(
    val opened: Boolean,
    val branch: String?,
    val head: VcsCommitLineResponse?,
    val state: String,
    val operationLabel: String?,
    val changes: List<VcsFileResponse>,
    val conflicts: List<VcsConflictFileResponse>,
    val unversioned: List<VcsFileResponse>,
    val upstream: String?,
    val defaultRemote: String?,
    val ahead: Int,
    val behind: Int,
    val userIdentity: String?,
    val commitBlocked: String?,
    val operationMessage: String?,
    val changeDigest: String,
    val dirPath: String = "",
)
