package app.git

import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/** Runs [checks] over the files of a request in the background. */
class CheckPipeline(private val checks: List<NamedCheck>) {

    private val scope = CoroutineScope(Dispatchers.Default)

    fun start(request: RunRequest): Run = Run(
        scope.async {
            val findings = mutableListOf<Finding>()
            val failed = mutableListOf<String>()
            for (check in checks) {
                for (input in request.inputs) {
                    ensureActive()
                    // A check that throws on one file costs only that file's findings of that check.
                    try {
                        findings += check.findings(input)
                    } catch (e: Exception) {
                        failed += "${check.label} failed on ${input.path}: ${e.message}"
                    }
                }
            }
            Report(findings, failed)
        },
    )

    class Run internal constructor(private val job: Deferred<Report>) {
        var isClosed = false
            private set

        /** The report, or null when the run takes longer than [timeout]. */
        suspend fun await(timeout: Duration): Report? = withTimeoutOrNull(timeout.toMillis()) { job.await() }

        fun close() {
            isClosed = true
            job.cancel()
        }
    }

    data class Report(val findings: List<Finding>, val failed: List<String>)

    data class Finding(
        val file: String,
        val line: Int,
        val rule: String,
        val title: String,
        val message: String,
        val severity: String,
    )
}
