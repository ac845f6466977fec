/*
 * Checks the PIN entry state machine against a fixed clock. PinEntryMachine takes a PinEntry and a
 * time and returns a new PinEntry, so each test threads one value through successive calls.
 */
package zw.co.ambassador.pos

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinEntryTest {
    private val now = Instant.parse("2026-03-01T10:00:00Z")

    @Test
    fun onlySixDigitsAreTakenAndBackspaceRemovesTheLast() {
        var entry = PinEntry()
        "12a34567".forEach { entry = PinEntryMachine.digit(entry, it, now) }
        assertEquals("123456", entry.digits)
        assertTrue(PinEntryMachine.submittable(entry, now))
        assertFalse(PinEntryMachine.submittable(PinEntryMachine.backspace(entry), now))
    }

    @Test
    fun fiveWrongPinsLockOutForLongerEachTimeButErrorsDoNotCount() {
        // Starting from an errored entry shows that the error leaves the failure count untouched.
        var entry = PinEntryMachine.errored(PinEntry(), "Offline")
        repeat(4) { entry = PinEntryMachine.failed(entry, now, "Wrong") }
        assertEquals(4, entry.failures)
        assertFalse(PinEntryMachine.isLocked(entry, now))
        entry = PinEntryMachine.failed(entry, now, "Wrong")
        // The fifth failure locks the entry for 30 seconds from now.
        assertEquals(now.plusSeconds(30), entry.lockedUntil)
        assertEquals("Try again in 30 seconds.", PinEntryMachine.countdownLabel(entry, now))
        // While locked, a digit is ignored.
        assertEquals("", PinEntryMachine.digit(entry, '1', now).digits)
        val later = now.plusSeconds(30)
        repeat(5) { entry = PinEntryMachine.failed(entry, later, "Wrong") }
        // The second lockout doubles: five more failures lock for 60 seconds.
        assertEquals(Duration.ofSeconds(60), Duration.between(later, entry.lockedUntil))
        // A server lock of 0 seconds still yields a one-second lock.
        assertEquals(now.plusSeconds(1), PinEntryMachine.serverLocked(PinEntry(), now, 0, "Locked").lockedUntil)
        // Success resets to an empty entry.
        assertEquals(PinEntry(), PinEntryMachine.succeeded())
    }
}
