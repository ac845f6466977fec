package zw.co.ambassador.pos.domain

import java.time.Clock
import java.time.Instant

/** [TrustedTime] backed by an injected [Clock], defaulting to system UTC. */
class ClockTrustedTime(private val clock: Clock = Clock.systemUTC()) : TrustedTime {
    /**
     * Injecting a fixed Clock makes every call return the same instant.
     */
    override fun now(): Instant = clock.instant()
}
