/*
 * Resets two process-wide static caches by reflection whenever Robolectric sets up application
 * state. The private AppDatabase field named instance is set to null, and FileProvider's sCache
 * map is emptied. Both field names must match those classes, or getDeclaredField throws and every
 * test's setup fails.
 */
package zw.co.ambassador.pos

import androidx.core.content.FileProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import zw.co.ambassador.pos.data.AppDatabase

/**
 * AppDatabase.open keeps one instance per process, and Robolectric reuses the process across tests,
 * so each test's AmbassadorApp would otherwise reopen the previous test's database. Dropping the
 * instance before every Application is created gives each test its own empty database. FileProvider
 * likewise keeps the folders it resolved in a static map, which would point a later test's share at
 * the first test's cache folder; it is emptied too. Listed in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
class FreshDatabasePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // In set(null, null), the first null is the receiver, which is allowed because the field
        // is static.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
