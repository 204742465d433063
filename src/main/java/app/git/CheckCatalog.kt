package app.git

import app.git.NamedCheck.Rule

/** The analyzer's rules, by set. */
object CheckCatalog {

    /** Leftovers of debugging and unfinished work. */
    fun hygieneRules(): List<Rule> = listOf(
        Rule("todo", "nit", "TODO left in", "A TODO or FIXME marks unfinished work.", Regex("\\b(TODO|FIXME)\\b")),
        Rule("console-log", "nit", "console.log left in", "Debug output goes out with the commit.", Regex("\\bconsole\\.log\\s*\\(")),
        Rule("debugger", "concern", "Debugger statement", "It stops the program wherever a debugger is attached.", Regex("^\\s*debugger\\s*;?\\s*$")),
    )

    /** The code rules that [NamedCheck] runs by default. */
    fun codeRules(): List<Rule> = listOf(
        Rule("private-key", "blocker", "Private key", "A private key is pasted in: remove it and replace the key.", Regex("-----BEGIN ([A-Z]+ )*PRIVATE KEY-----")),
        Rule("trailing-whitespace", "nit", "Trailing whitespace", "The line ends in spaces or tabs.", Regex("[ \\t]+$")),
    )

    /** The rule every file gets. */
    fun defaultRules(): List<Rule> = listOf(
        Rule("conflict-marker", "blocker", "Conflict marker", "A merge conflict marker is left in the file.", Regex("^(<{7}|={7}|>{7})")),
    )
}
