/*
 * Holds one onboarding state string, mapped from JSON by Moshi.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * Codegen is off, so Moshi must map this class by reflection.
 */
@JsonClass(generateAdapter = false)
data class OnboardingStatus(val state: String)
