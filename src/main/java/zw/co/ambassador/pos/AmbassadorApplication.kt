package zw.co.ambassador.pos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/**
 * The whole app: one screen per stage the model sets. Everything before POS is a stage screen
 * under the brand header; POS is the till.
 */
@Composable
fun AmbassadorApplication(state: PosUiState, actions: PosActions) {
    when (state.stage) {
        "POS" -> {
            AmbassadorSystemBarsLight()
            PosShell(state, actions)
        }
        "LOGIN" -> SignInScreen(state, actions)
        "FORGOT_PIN" -> ForgotPinScreen(state, actions)
        "ONBOARDING", "ONBOARDING_COLLISION", "DEVICE_SETUP" -> OnboardingScreen(state, actions)
        "MOBILE_VERIFICATION" -> MobileVerificationScreen(state, actions)
        "LOGIN_PIN", "PIN", "PIN_CREATE", "PIN_CHANGE", "PIN_CHANGE_NEW", "RECOVERY_PIN_CREATE" -> PinScreen(state, actions)
        "LOCKED", "DENIED", "SHOP_SELECT", "RECOVERY_REQUIRED", "RECOVERY_MOBILE", "RECOVERY_OTP" -> AccessScreen(state, actions)
        // LOADING, and any stage this build doesn't know, waits on the model.
        else -> StageColumn(state.message) { CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = AmbassadorColors.Brand) }
    }
}

/** The brand band every stage screen starts with. */
@Composable
fun BrandHeader() {
    AmbassadorSystemBarsTinted(AmbassadorColors.Brand)
    Row(
        Modifier.testTagged(TestTags.BRAND_HEADER).fillMaxWidth().background(AmbassadorColors.Brand).padding(AmbassadorSpacing.xl),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md),
    ) {
        Image(painterResource(R.drawable.ambassador_logo), null, Modifier.size(AmbassadorDimensions.authLogo))
        Image(painterResource(R.drawable.ambassador_wordmark), "Ambassador", Modifier.height(AmbassadorDimensions.mastheadLogo))
    }
}

/** A stage screen: the brand header, then [content] in a scrolling column, and the model's message. */
@Composable
fun StageColumn(message: String?, busy: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        BrandHeader()
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = AmbassadorColors.Brand, trackColor = Color.Transparent)
        Column(Modifier.padding(AmbassadorSpacing.xl), verticalArrangement = Arrangement.spacedBy(AmbassadorSpacing.md)) {
            content()
            if (!message.isNullOrBlank()) Text(message, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/** A stage screen's title. */
@Composable
fun StageTitle(text: String) {
    Text(text, style = MaterialTheme.typography.headlineMedium)
}
