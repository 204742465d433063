package com.altatix.vcs

/**
 * A deterministic read of a repository's commit subject line conventions.
 *
 * @property conventional at least half of the subjects use a Conventional Commits prefix (`type:` / `type(scope):`).
 * @property period at least half of the subjects end with a trailing period.
 * @property capital at least half of the subjects start with a capital letter.
 * @property ticket at least 30% of the subjects name an issue/ticket (e.g. `ABC-123`).
 * @property length the median subject length in characters.
 * @property examples up to `limit` of the analysed subjects.
 */
data class CommitStyle(
    val conventional: Boolean,
    val period: Boolean,
    val capital: Boolean,
    val ticket: Boolean,
    val length: Int,
    val examples: List<String>,
) {
    /** A one-line human summary. */
    fun describe(): String {
        if (examples.isEmpty()) return "Imperative summary under 72 characters, no trailing period"
        val parts = mutableListOf<String>()
        if (conventional) parts += "Conventional Commits (type(scope): summary)"
        parts += if (capital) "starts with a capital" else "starts lowercase"
        parts += if (period) "ends with a period" else "no trailing period"
        if (ticket) parts += "names the ticket (ABC-123)"
        if (length > 0) parts += "about $length characters"
        return parts.joinToString(", ").replaceFirstChar { it.uppercase() }
    }

    companion object {
        /**
         * Lowercase type, optional scope, optional ! breaking marker, then ": " and a non-space
         * character.
         */
        private val CONVENTIONAL = Regex("^[a-z]+(\\([^)]+\\))?!?: \\S")
        /**
         * Word-bounded key: a capital, then one or more capitals or digits, a hyphen and digits,
         * e.g. ABC-123.
         */
        private val TICKET = Regex("\\b[A-Z][A-Z0-9]+-\\d+\\b")
        /**
         * Anchored at the start; Revert " matches git's default revert subject.
         */
        private val MERGE = Regex("^(Merge (branch|pull request|remote-tracking)|Revert \")")

        /** Analyse subjects, skipping merge/revert auto-messages; keeps up to [limit] of them as examples. */
        fun analyze(raw: List<String>, limit: Int = 8): CommitStyle {
            val subjects = raw.map { it.trim() }
                .filter { it.isNotEmpty() && !MERGE.containsMatchIn(it) }
            if (subjects.isEmpty()) {
                // With no usable subjects the examples are empty, so describe() prints its
                // fallback line.
                return CommitStyle(false, false, true, false, 0, emptyList())
            }

            val conventional = ratio(subjects) { CONVENTIONAL.containsMatchIn(it) } >= 0.5
            // Judge capitalisation on the description, not a Conventional Commits type
            // ("fix" is lowercase by convention even in Title-Case subjects).
            val descriptions = subjects.map { if (conventional) it.substringAfter(": ", it) else it }
            val period = ratio(subjects) { it.endsWith(".") } >= 0.5
            val capital = descriptions.count { it.firstOrNull()?.isUpperCase() == true }
                .toDouble() / descriptions.size >= 0.5
            val ticket = ratio(subjects) { TICKET.containsMatchIn(it) } >= 0.3
            // Upper median: for lengths 10, 20, 30, 40 the index is 4 / 2 = 2, giving 30.
            val length = subjects.map { it.length }.sorted()[subjects.size / 2]

            return CommitStyle(conventional, period, capital, ticket, length, subjects.take(limit))
        }

        /**
         * Callers must pass a non-empty list; an empty one yields NaN, which fails every
         * threshold.
         */
        private fun ratio(subjects: List<String>, test: (String) -> Boolean): Double =
            subjects.count(test).toDouble() / subjects.size
    }
}
