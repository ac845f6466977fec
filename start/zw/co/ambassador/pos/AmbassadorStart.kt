package zw.co.ambassador.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import zw.co.ambassador.pos.network.NetworkModule
import zw.co.ambassador.pos.stubs.BackendStandIn

/**
 * The start, not a test: MainActivity with AmbassadorApp under Robolectric, its API pointed at the
 * backend stand-in and its keystore at the keystore stand-in (installed by the Robolectric plugin).
 * Prints the text on screen and saves the window as target/start.png. Run by the `start` profile.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AmbassadorStart {
    companion object {
        /**
         * The server lives in the companion so that host() can start it before the rule creates
         * the Application.
         */
        private val backend = BackendStandIn()

        // Before the Application is created, so its API client is built against the stand-in.
        @BeforeClass @JvmStatic fun host() { System.setProperty(NetworkModule.BASE_URL_PROPERTY, backend.start()) }

        @AfterClass @JvmStatic fun stop() = backend.shutdown()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // The first stage screen comes once the model has read the stored session.
        rule.waitUntil(30_000) { rule.activity.vm.state.value.stage != "LOADING" }
        rule.waitForIdle()
        // The unmerged tree lists each text node on its own rather than folded into its parent.
        // Text holds a list of strings per node, hence the flatMap.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Stage ${rule.activity.vm.state.value.stage}. The screen shows:")
        texts.forEach { println("  $it") }
        val window = rule.activity.window.decorView
        // GraphicsMode NATIVE makes Robolectric draw real pixels, so the bitmap shows the screen
        // rather than staying blank.
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { window.draw(Canvas(shot)) }
        // The path is relative to the working directory; outputStream does not create the target
        // folder, so the folder must already exist.
        val png = File("target/start.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
