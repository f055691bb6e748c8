/*
 * Handles login, registration and logout against the remote API, and keeps tokens and UI
 * preferences in the session store. Login and register save both returned tokens before handing
 * back the mapped user, so later calls can use them. Logout reads the refresh token, tries to
 * revoke it on the server, then clears the local session.
 */
package com.welvaza.ai.data.repository

import com.welvaza.ai.data.local.SessionState
import com.welvaza.ai.data.local.SessionStore
import com.welvaza.ai.data.remote.AuthApi
import com.welvaza.ai.data.remote.AuthRequestDto
import com.welvaza.ai.data.remote.WelvaZaApi
import com.welvaza.ai.data.remote.RefreshRequestDto
import com.welvaza.ai.domain.model.SessionUser
import kotlinx.coroutines.flow.Flow

class AuthRepository(
    private val api: WelvaZaApi,
    private val authApi: AuthApi,
    private val sessionStore: SessionStore,
) {
    /**
     * Passes the store's flow straight through, so collectors see every save and clear made here.
     */
    val session: Flow<SessionState> = sessionStore.session

    suspend fun login(email: String, password: String): SessionUser {
        val response = api.login(AuthRequestDto(email, password))
        // Tokens are saved before the user is mapped, so a mapping failure still leaves them
        // stored.
        sessionStore.saveTokens(response.access_token, response.refresh_token)
        return response.user.toDomain()
    }

    suspend fun register(email: String, password: String): SessionUser {
        val response = api.register(AuthRequestDto(email, password))
        sessionStore.saveTokens(response.access_token, response.refresh_token)
        return response.user.toDomain()
    }

    suspend fun currentUser(): SessionUser = api.me().toDomain()

    suspend fun logout() {
        // A null or blank refresh token skips the server call, leaving only the local clear.
        val refreshToken = sessionStore.refreshTokenSnapshot()
        if (!refreshToken.isNullOrBlank()) {
            // Server-side revocation is best effort; the local session is cleared regardless.
            runCatching { api.logout(RefreshRequestDto(refreshToken)) }
        }
        sessionStore.clearSession()
    }

    suspend fun completeOnboarding() {
        sessionStore.setOnboardingCompleted()
    }

    suspend fun setDarkMode(enabled: Boolean) {
        sessionStore.setDarkMode(enabled)
    }
}
