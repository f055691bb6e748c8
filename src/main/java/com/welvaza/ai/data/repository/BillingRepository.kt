/*
 * Fetches billing plans from the API and maps each plan's name to the domain id. It also starts a
 * checkout for an interval and returns only the URL the server sends back.
 */
package com.welvaza.ai.data.repository

import com.welvaza.ai.data.remote.CheckoutRequestDto
import com.welvaza.ai.data.remote.WelvaZaApi
import com.welvaza.ai.domain.model.BillingPlan

class BillingRepository(private val api: WelvaZaApi) {
    suspend fun plans(): List<BillingPlan> = api.billingPlans().map {
        BillingPlan(
            id = it.plan_name,
            priceDisplay = it.price_display,
            description = it.description,
            features = it.features,
        )
    }

    suspend fun checkout(interval: String): String {
        val response = api.createCheckout(CheckoutRequestDto(interval))
        return response.checkout_url
    }
}
