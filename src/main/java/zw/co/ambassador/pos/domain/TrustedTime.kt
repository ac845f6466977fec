/*
 * Single-method source of the current Instant, returned by now().
 */
package zw.co.ambassador.pos.domain

import java.time.Instant

interface TrustedTime { fun now(): Instant }
