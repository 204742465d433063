package app.git

/** One file for the analyzer: its head lines and the 1-based numbers of the changed ones. */
data class DiffInput(
    val path: String,
    val lines: List<String>,
    val changed: Set<Int>,
)
