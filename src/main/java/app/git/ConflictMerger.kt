package app.git

import com.altatix.git.LineEdit

// Builds the merged text of one path: edits outside the conflicts take the head lines,
// conflicting edits keep the base lines, and an edit containing conflicts keeps its head
// lines with each contained conflict's range taken from the base.
object ConflictMerger {

    /**
     * True when [a] lies within [b] on both the base and the head coordinates. A non-empty
     * range must fit inside the other's range; an empty range must start within it, ends
     * included.
     */
    fun overlaps(a: LineEdit, b: LineEdit): Boolean {
        // An edit always counts as lying within itself, even when both its ranges are empty.
        if (a == b) return true
        // An edit with no lines on either side is never inside another.
        if (a.baseLines <= 0 && a.headLines <= 0) return false

        val bBaseEnd = b.baseStart + b.baseLines
        val bHeadEnd = b.headStart + b.headLines

        // A non-empty base range must fit wholly: base 11 with 2 lines lies within base 10 with 3
        // lines, since 13 <= 13.
        val baseHit = if (a.baseLines > 0) {
            a.baseStart >= b.baseStart && a.baseStart + a.baseLines <= bBaseEnd
        } else {
            // An empty base range may sit at either end, so base 13 with 0 lines lies within base
            // 10 with 3 lines.
            b.baseStart <= a.baseStart && a.baseStart <= bBaseEnd
        }
        val headHit = if (a.headLines > 0) {
            a.headStart >= b.headStart && a.headStart + a.headLines <= bHeadEnd
        } else {
            b.headStart <= a.headStart && a.headStart <= bHeadEnd
        }
        return baseHit && headHit
    }

    /**
     * True when every edit in [edits] lies within at least one of [conflicts].
     */
    fun everyEditOverlaps(edits: Set<LineEdit>, conflicts: List<LineEdit>): Boolean =
        edits.all { edit -> conflicts.any { hunk -> overlaps(edit, hunk) } }

    /**
     * Builds the merged text for one path.
     *
     * @param baseText  the file's base version.
     * @param headText  the file's head version.
     * @param edits     the diff between base and head (base coordinates ↔ head coordinates).
     * @param conflicts the edits that keep their base lines.
     */
    fun mergeText(
        baseText: String,
        headText: String,
        edits: List<LineEdit>,
        conflicts: Set<LineEdit>,
    ): String {
        val baseLines = lines(baseText)
        val headLines = lines(headText)
        val out = StringBuilder(maxOf(baseText.length, headText.length))
        var cursor = 0 // next unconsumed base line (0-based)
        // Edits must not overlap in base coordinates, or subList below throws when start falls
        // behind cursor.
        for (edit in edits.sortedWith(BaseStartComparator())) {
            // Starts are 1-based; start is the 0-based index of the edit's first base line.
            val start = edit.baseStart - 1
            for (line in baseLines.subList(cursor, start)) out.append(line)
            when {
                edit in conflicts -> {
                    // A conflicting edit keeps its base lines.
                    for (line in baseLines.subList(start, start + edit.baseLines)) out.append(line)
                }
                else -> {
                    // The edit itself is excluded, since overlaps holds for any edit with itself.
                    val overlapping = conflicts.filter { it != edit && overlaps(it, edit) }
                    if (overlapping.isEmpty()) {
                        val headFrom = edit.headStart - 1
                        for (line in headLines.subList(headFrom, headFrom + edit.headLines)) out.append(line)
                    } else {
                        appendConflictRegion(out, baseLines, headLines, edit, overlapping)
                    }
                }
            }
            cursor = start + edit.baseLines
        }
        for (line in baseLines.subList(cursor, baseLines.size)) out.append(line)
        return out.toString()
    }

    /**
     * Writes the head lines of [edit], replacing the head range of each of the
     * [overlapping] conflicts by that conflict's base lines.
     */
    private fun appendConflictRegion(
        out: StringBuilder,
        baseLines: List<String>,
        headLines: List<String>,
        edit: LineEdit,
        overlapping: List<LineEdit>,
    ) {
        // Edit head 5 with 6 lines and a conflict at head 7 with 2 lines give head 5 and 6, the
        // conflict's base lines, then head 9 and 10.
        val headEnd = edit.headStart + edit.headLines
        var pos = edit.headStart
        // Sorting by head start, then base start, lets pos only move forward.
        overlapping.sortedWith(HeadThenBaseComparator(HeadStartComparator())).forEach { other ->
            val headFrom = other.headStart.coerceAtMost(headEnd)
            while (pos < headFrom) out.append(headLines[pos++ - 1])
            if (other.baseLines > 0) {
                val lo = other.baseStart - 1
                for (line in baseLines.subList(lo, lo + other.baseLines)) out.append(line)
            }
            // maxOf keeps pos from moving back when conflicts overlap on the head side.
            pos = maxOf(pos, (other.headStart + other.headLines).coerceAtMost(headEnd))
        }
        while (pos < headEnd) out.append(headLines[pos++ - 1])
    }

    private class HeadStartComparator : Comparator<LineEdit> {
        override fun compare(a: LineEdit, b: LineEdit) =
            compareValues(a.headStart, b.headStart)
    }

    /** Orders edits by their base start. */
    private class BaseStartComparator : Comparator<LineEdit> {
        override fun compare(a: LineEdit, b: LineEdit) =
            compareValues(a.baseStart, b.baseStart)
    }

    private class HeadThenBaseComparator(private val primary: Comparator<LineEdit>) : Comparator<LineEdit> {
        override fun compare(a: LineEdit, b: LineEdit): Int {
            val c = primary.compare(a, b)
            return if (c != 0) c else compareValues(a.baseStart, b.baseStart)
        }
    }

    /** Splits keeping the line endings, so a file without a trailing newline round-trips. */
    private fun lines(text: String): List<String> {
        val result = ArrayList<String>()
        var start = 0
        while (start < text.length) {
            // A last line without a newline is kept as is, and empty text gives no lines.
            val end = text.indexOf('\n', start)
            val stop = if (end < 0) text.length else end + 1
            result.add(text.substring(start, stop))
            start = stop
        }
        return result
    }
}
