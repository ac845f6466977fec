/*
 * Names the three recovery steps; AuthRecoveryState maps each to a stage string and falls back to
 * MOBILE.
 */
package zw.co.ambassador.pos.security

enum class RecoveryStep { MOBILE, OTP, PIN }
