package com.altatix.client.response

/** One line edit of a diff; starts are 1-based, as in [com.altatix.git.LineEdit]. */
data class LineEditResponse(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)
