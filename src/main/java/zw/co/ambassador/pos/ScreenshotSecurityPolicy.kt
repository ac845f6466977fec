/*
 * Maps the screenshot setting to whether the window must be secured: allowing screenshots gives
 * false.
 */
package zw.co.ambassador.pos

internal object ScreenshotSecurityPolicy {
    fun requiresSecureWindow(allowScreenshots: Boolean): Boolean = !allowScreenshots
}
