package app.git

/** The rules every file gets, whatever its language. */
class DefaultCheck : NamedCheck(CheckCatalog.defaultRules(), "default", "File checks")
