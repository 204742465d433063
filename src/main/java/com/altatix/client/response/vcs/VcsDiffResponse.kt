package com.altatix.client.response.vcs

import com.altatix.client.response.LineEditResponse

/** One file's diff: the HEAD text (base) against the disk (head). */
data class VcsDiffResponse(
    val path: String,
    val status: String,
    val base: String?,
    val head: String?,
    val edits: List<LineEditResponse>,
    val binary: Boolean = false,
    val tooLarge: Boolean = false,
)
