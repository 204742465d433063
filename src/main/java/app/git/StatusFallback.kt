package app.git

import org.eclipse.jgit.api.Status
import org.eclipse.jgit.lib.Repository

// Supplies the Git status of a repository in place of a fresh `git status`; the library's
// caller hands it in.
fun interface StatusFallback {
    fun statusFor(repository: Repository): Status
}
