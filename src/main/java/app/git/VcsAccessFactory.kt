package app.git

import com.altatix.vcs.VcsAccess

// Obtains the hosting-provider access for a remote.
fun interface VcsAccessFactory {
    // Maps a remote URL to its access; null when there is none.
    fun access(remoteUrl: String): VcsAccess?

    companion object {
        // The default supplies no access.
        val FACTORY: VcsAccessFactory = VcsAccessFactory { _ -> null }
    }

}
