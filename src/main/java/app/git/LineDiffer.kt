package app.git

import com.altatix.git.LineEdit
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator

// The line diff of two texts, through JGit's histogram diff.
object LineDiffer {

    /** The edits that turn [base] into [head], in order; a line's newline is part of it. */
    fun diff(base: String, head: String): List<LineEdit> =
        HistogramDiff().diff(RawTextComparator.DEFAULT, RawText(base.toByteArray()), RawText(head.toByteArray()))
            // JGit's begins are 0-based, and an empty range's begin is the index of the line after it.
            .map { LineEdit(it.beginA + 1, it.lengthA, it.beginB + 1, it.lengthB) }
}
