/*
 * Lets OkHttp recover from an auth challenge by trading the stored refresh token for new tokens
 * through refreshSync. It saves those tokens, then rebuilds the failed request with the new bearer
 * header.
 */
package com.welvaza.ai.data.remote

import com.welvaza.ai.data.local.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class RefreshTokenAuthenticator(
    private val sessionStore: SessionStore,
    private val authApi: AuthApi,
) : Authenticator {

    // One refresh at a time: a call that waited reads the refresh token that the one before saved.
    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        // Only one refresh attempt per request chain
        val priorCount = responseCount(response)
        // Two or more means a refreshed retry already failed. Returning null makes OkHttp hand
        // that response back instead of trying again.
        if (priorCount >= 2) {
            return null
        }

        val refreshToken = sessionStore.refreshTokenSnapshot() ?: return null
        val refreshResponse = authApi.refreshSync(RefreshRequestDto(refreshToken)).execute()
        if (!refreshResponse.isSuccessful) {
            return null
        }

        val tokens = refreshResponse.body() ?: return null
        // Blocks until the tokens are saved, so the next waiting call reads the new refresh token.
        runBlocking {
            sessionStore.saveTokens(tokens.access_token, tokens.refresh_token)
        }

        return response.request.newBuilder()
            .header("Authorization", "Bearer ${tokens.access_token}")
            .build()
    }

    /**
     * Counts this response plus each prior one: with none before it the result is 1, and with one
     * before it the result is 2.
     */
    private fun responseCount(response: Response): Int {
        var count = 1
        var current = response.priorResponse
        while (current != null) {
            count += 1
            current = current.priorResponse
        }
        return count
    }
}
