package app.git

import com.altatix.client.response.vcs.VcsCheckResponse
import com.altatix.client.response.vcs.VcsChecksResponse
import com.altatix.client.response.vcs.VcsDiffResponse
import java.time.Duration

/**
 * Runs the analyzer checks (including the "hygiene" set) plus file guards for secret and
 * large files over VCS diffs.
 */
class DiffChecker(
    private val runner: CheckPipeline = CheckPipeline(
        listOf(NamedCheck(), DefaultCheck(), NamedCheck(CheckCatalog.hygieneRules(), "hygiene", "Before commit")),
    ),
    private val maxFilesPerBatch: Int = 200,
    private val maxBatchBytes: Long = 8_388_608L,
) {
    /**
     * Splits [paths] into batches of at most [maxFilesPerBatch] files and [maxBatchBytes]
     * source bytes (weighed by [sizes]), fetches each batch through [fetchDiffs], checks it
     * and merges the findings and failures, re-sorted.
     */
    suspend fun runChecks(
        paths: List<String>,
        sizes: Map<String, Long>,
        fetchDiffs: suspend (List<String>) -> List<VcsDiffResponse>,
    ): VcsChecksResponse {
        val findings = mutableListOf<VcsCheckResponse>()
        // A linked set keeps first-seen order and keeps a failure message repeated by several
        // batches only once.
        val failed = linkedSetOf<String>()
        for (batch in chunk(paths, sizes, maxFilesPerBatch, maxBatchBytes)) {
            val response = checkDiffs(fetchDiffs(batch), sizes)
            findings += response.findings
            failed += response.failed
        }
        // Each batch is sorted on its own, so the merged list is sorted again.
        return VcsChecksResponse(findings.sortedWith(severityComparator), failed.toList())
    }

    suspend fun checkDiffs(diffs: List<VcsDiffResponse>, sizes: Map<String, Long>): VcsChecksResponse {
        // Diffs without a head are left out of analysis but still reach the file guards below.
        val inputs =
            diffs.mapNotNull { diff ->
                val head = diff.head ?: return@mapNotNull null
                // Head-side line numbers touched by the edits.
                val changed = diff.edits.flatMap { edit -> (edit.headStart until edit.headStart + edit.headLines) }.toSet()
                // Dropping one trailing newline keeps "a\nb\n" as ["a", "b"] rather than adding an
                // empty last line.
                DiffInput(diff.path, head.removeSuffix("\n").split('\n'), changed)
            }
        val analyzerReport =
            if (inputs.isEmpty()) {
                null
            } else {
                val analysis = runner.start(RunRequest(inputs))
                try {
                    analysis.await(timeout)
                } finally {
                    // Closing in finally releases the analysis even when await throws; the
                    // isClosed check avoids closing it twice.
                    if (!analysis.isClosed) analysis.close()
                }
            }
        // Nit-severity findings are dropped, except for the "todo" and "console-log" rules.
        val kept = (analyzerReport?.findings ?: emptyList()).filter { it.severity != "nit" || it.rule in setOf("todo", "console-log") }
        val findings =
            kept.map { finding ->
                VcsCheckResponse(finding.file, finding.line, finding.rule, finding.title, finding.message, finding.severity)
            }
        // A path missing from sizes counts as size 0.
        val guards =
            diffs
                .filter { it.status != "deleted" }
                .mapNotNull { diff ->
                    val name = diff.path.substringAfterLast('/') // file name only, so nested paths match too
                    when {
                        // The secret check wins, so each file gets at most one guard finding.
                        secretFilePattern.matches(name) -> {
                            VcsCheckResponse(
                                diff.path, 1, "secret-file", "Secrets file",
                                "Files like $name usually hold credentials and stay out of Git (add it to .gitignore).", "blocker",
                            )
                        }

                        (sizes[diff.path] ?: 0L) > 5_000_000L -> {
                            // Integer division in decimal megabytes: 7_900_000 bytes shows as 7
                            // MB.
                            val sizeMb = (sizes[diff.path] ?: 0L) / 1_000_000
                            VcsCheckResponse(
                                diff.path, 1, "large-file", "Large file",
                                "$sizeMb MB: every clone carries it forever. Git LFS, or leave it out?", "concern",
                            )
                        }

                        else -> {
                            null
                        }
                    }
                }
        // A null report with non-empty inputs means await gave no result within the timeout, so a
        // timeout note is added; with no inputs the analyzer never ran and nothing is reported.
        val failed = (analyzerReport?.failed ?: emptyList()) + if (inputs.isNotEmpty() && analyzerReport == null) listOf("The checks took too long and were stopped.") else emptyList()
        return VcsChecksResponse((guards + findings).sortedWith(severityComparator), failed)
    }

    companion object {
        private val timeout = Duration.ofSeconds(20)
        private val secretFilePattern =
            Regex("^(\\.env(\\.(?!(example|sample|template|dist|defaults)\$)[^/]+)?|.*\\.pem|.*\\.p12|.*\\.pfx|id_(rsa|dsa|ecdsa|ed25519)|credentials(\\.json)?|.*\\.keystore)\$")
        private val severityOrder = listOf("blocker", "concern", "question", "nit")
        /**
         * An unknown severity gets index -1 and sorts ahead of "blocker".
         */
        private val severityComparator =
            compareBy<VcsCheckResponse>({ severityOrder.indexOf(it.severity) }, { it.file }, { it.line })

        /** Packs [paths] into batches of at most [maxFiles] files and [maxBytes] bytes, weighed by [sizes]. */
        fun chunk(
            paths: List<String>,
            sizes: Map<String, Long>,
            maxFiles: Int,
            maxBytes: Long,
        ): List<List<String>> {
            val batches = mutableListOf<MutableList<String>>()
            var files = mutableListOf<String>()
            var bytes = 0L
            // With maxFiles 10 and maxBytes 5, sizes 3, 3, 9 give [a], [b], [c].
            for (path in paths) {
                // Negative sizes count as 0 so they cannot free up room in the byte budget.
                val size = (sizes[path] ?: 0L).coerceAtLeast(0L)
                // Flush when adding this file would exceed a limit; an oversized single file
                // still travels alone.
                if (files.isNotEmpty() && (files.size >= maxFiles || bytes + size > maxBytes)) {
                    batches += files
                    files = mutableListOf()
                    bytes = 0L
                }
                files += path
                bytes += size
            }
            if (files.isNotEmpty()) batches += files
            return batches
        }
    }
}
