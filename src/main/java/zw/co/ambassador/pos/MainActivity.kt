package zw.co.ambassador.pos

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import zw.co.ambassador.pos.sync.SyncWorker

/**
 * The cashier terminal: one Activity, every workspace a Compose screen.
 */
class MainActivity : ComponentActivity() {

    /**
     * The Factory cast fails unless the manifest's application class is AmbassadorApp.
     */
    internal val vm: MainViewModel by viewModels {
        MainViewModel.Factory(application as AmbassadorApp)
    }

    // testTagsAsResourceId is still marked experimental.
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and blanks the window in the recent-apps preview.
        if (ScreenshotSecurityPolicy.requiresSecureWindow(false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContent {
            AmbassadorTheme {
                // The whole app sits on one shared background, so every
                // workspace carries the same backdrop.
                AmbassadorBackground(
                    modifier = Modifier
                        // Exposes Compose test tags as resource ids, for both
                        // the product UI and UI Automator.
                        .semantics { testTagsAsResourceId = true },
                ) {
                    Screen(vm)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val app = application as AmbassadorApp
        app.security.foregrounded()
        // Without an enrolled PIN (first run) the app stays unlocked.
        if (!app.security.isUnlocked() && app.security.enrollment() != null) {
            vm.lock()
        } else if (app.security.isUnlocked()) {
            // Sync is enqueued on every resume while unlocked.
            SyncWorker.enqueue(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Rotation also stops the Activity, so configuration changes are not reported as
        // backgrounding.
        if (!isChangingConfigurations) {
            (application as AmbassadorApp).security.backgrounded()
        }
    }
}
