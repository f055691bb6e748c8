/*
 * An IOException that adds an optional error code and a premium-availability flag to its message.
 */
package com.welvaza.ai.data.repository

import java.io.IOException

class ApiUserException(
    val code: String? = null,
    override val message: String,
    val premiumAvailable: Boolean = false,
) : IOException(message)
