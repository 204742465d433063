package app.git

import com.altatix.vcs.CommitStyle

// The system prompts for writing commit messages and for settling merge conflicts.
object CommitPrompts {

    // Builds the commit-message prompt from the repository's style and its recent subjects. The
    // subjects go in after trimIndent, so that they leave the template's indent to be trimmed.
    fun buildCommitPrompt(style: CommitStyle): String = """
    You write one Git commit message for the change you are shown, in this repository's own style.
    Its style: ${style.describe()}.
    {examples}
    First line: the summary, in that style, under 72 characters. Then, only when the change is more than trivial, a blank line and a short body: what changed and why, as a few lines or "- " bullets wrapped at 72 characters.
    Say what the change does for someone reading the history, not a list of files. Describe only what the diff shows; files named as not shown are part of the change too.
    Output the message only: no code fences, no quotes, nothing else.
  """.trimIndent().replace("{examples}", buildExamplesSection(style))

    // Lists the repository's recent subjects, or nothing when there are none.
    private fun buildExamplesSection(style: CommitStyle): String =
        if (style.examples.isEmpty()) ""
        else buildString {
            // Reached only when there are subjects, so an empty list adds neither this header nor
            // any bullet; the wording asks the model to copy their form, not their content.
            append("Recent subjects in this repository, newest first (match their form, not their content):\n")
            // Each subject becomes one "- " line, in the order given; no newline follows the last,
            // and the template's own line break ends it.
            append(style.examples.joinToString("\n") { "- $it" })
        }

    /**
     * The system prompt for settling one merge conflict; the answer is JSON holding the
     * merged lines and a one-sentence reason.
     */
    val conflictSystemPrompt: String = "You settle one Git merge conflict. You are shown what each side's commits meant to " +
        "do, the lines both started from (base), each side's version of the conflicting " +
        "lines, and the file around the conflict.\n" +
        "Write the lines that replace the conflict so that what both sides meant still " +
        "holds: keep both changes when they are compatible, combine them when they touch " +
        "the same thing, and when they truly cannot both hold, keep the one that the other " +
        "side's intent does not contradict and say so.\n" +
        "Keep the file's indentation and style. Never write conflict markers. Change " +
        "nothing outside the conflict.\n" +
        "Answer with JSON only, no prose and no fences:\n" +
        "{\"text\":\"the merged lines, each ending with a newline\"," +
        "\"why\":\"one sentence naming what each side meant and what the merge keeps\"}"
}
