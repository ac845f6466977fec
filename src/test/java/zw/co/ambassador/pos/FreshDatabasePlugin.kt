package zw.co.ambassador.pos

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import zw.co.ambassador.pos.data.AppDatabase

/**
 * AppDatabase.open keeps one instance per process, and Robolectric reuses the process across tests,
 * so each test's AmbassadorApp would otherwise reopen the previous test's database. Dropping the
 * instance before every Application is created gives each test its own empty database. Listed in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
class FreshDatabasePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
