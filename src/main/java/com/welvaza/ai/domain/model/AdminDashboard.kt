/*
 * Holds admin dashboard counts; storage usage is a Long byte count.
 */
package com.welvaza.ai.domain.model

data class AdminDashboard(
    val totalUsers: Int,
    val activePremiumUsers: Int,
    val jobsToday: Int,
    val failedJobs: Int,
    val tokensToday: Int,
    val storageUsedBytes: Long,
)
