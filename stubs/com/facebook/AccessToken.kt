// Stand-in for the Facebook SDK's access tokens: there is no sign-in service here, so a token
// refresh always fails.
package com.facebook

class AccessToken {
    /** Told how a token refresh ended. */
    fun interface AccessTokenRefreshCallback {
        fun onRefreshFailed(error: Exception)
    }
}

class AccessTokenManager {
    companion object {
        @JvmStatic
        fun refreshCurrentAccessToken(manager: AccessTokenManager, callback: AccessToken.AccessTokenRefreshCallback) {
            // The Facebook SDK requests a new token from its servers instead.
            callback.onRefreshFailed(IllegalStateException("no sign-in service"))
        }
    }
}
