package com.welvaza.ai.domain.billing

import android.content.Context

/**
 * Abstraction over how the app sends the user to the checkout page.
 */
interface BillingGateway {
    /**
     * Context is taken per call rather than at construction, so implementations need not keep a
     * reference to it.
     */
    fun launchCheckout(context: Context, url: String)
}
