package com.altatix.git

/**
 * One edit between a base and a head text. Starts are 1-based; an empty range starts at the
 * number of the line it comes before.
 */
data class LineEdit(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)
