package app.git

/** A named set of rules; each rule flags the changed lines that its pattern finds. */
open class NamedCheck(
    private val rules: List<Rule> = CheckCatalog.codeRules(),
    val name: String = "code",
    val label: String = "Code checks",
) {
    fun findings(input: DiffInput): List<CheckPipeline.Finding> =
        input.changed.sorted().flatMap { number ->
            val text = input.lines[number - 1]
            rules.filter { it.pattern.containsMatchIn(text) }.map {
                CheckPipeline.Finding(input.path, number, it.id, it.title, it.message, it.severity)
            }
        }

    /** Severity is blocker, concern, question or nit. */
    data class Rule(
        val id: String,
        val severity: String,
        val title: String,
        val message: String,
        val pattern: Regex,
    )
}
