package de.zenlavia.duett.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.lifecycleScope
import de.zenlavia.duett.core.Art
import de.zenlavia.duett.core.GameClient
import de.zenlavia.duett.core.Ink
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Single-activity Compose TV host. Wires the shared GameClient to the lobby and table scenes plus
 * the log and rules overlays and the card art. Back goes to AppState.onBack, every other key to
 * AppState.onKey.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, and onKeyDown reads it, so nothing may touch it
     * before onCreate runs.
     */
    lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The intent extra "server" points the app at another server, such as one on this machine.
        val server = intent.getStringExtra(EXTRA_SERVER) ?: SERVER
        val client = GameClient(this, server)
        val art = Art(server)

        app = AppState(client, lifecycleScope)

        // Load the desk photo and card art once.
        lifecycleScope.launch { art.loadAll() }

        setContent {
            val scope = rememberCoroutineScope()
            val state by client.state.collectAsState()
            val images by art.images.collectAsState()
            val error by client.error.collectAsState()

            // Mark the art as ready once every named image has loaded.
            LaunchedEffect(images) { app.artReady = images.size >= Art.NAMES.size }

            // Let AppState react to every game-state change.
            LaunchedEffect(state) { app.refresh(state) }

            // Error toast, cleared after a delay.
            LaunchedEffect(error) {
                // The effect is keyed on error, so a new error cancels the pending wait and
                // restarts the 2600 ms timer. Clearing it reruns the effect with null, which does
                // nothing.
                if (error != null) {
                    delay(2600)
                    client.clearError()
                }
            }

            // Wire AppState's directed actions to the client + a coroutine scope.
            LaunchedEffect(Unit) {
                // Prefill the last room code if it has four characters.
                client.getSavedRoom()?.takeIf { it.length == 4 }?.let { app.code = it.toCharArray() }
                // Join handler.
                app.onJoin { code ->
                    if (!app.joining) {
                        // Set before launching so a second onJoin during a running join is ignored
                        // rather than starting a parallel join.
                        app.joining = true
                        app.joinError = null
                        scope.launch {
                            // runCatching turns any exception from join into the lobby's join
                            // error. A null message falls back to the fixed German text.
                            runCatching { client.join(scope, code, "") }
                                .onSuccess { app.enterGame() }
                                .onFailure { app.joinError = it.message ?: "Beitreten fehlgeschlagen" }
                            // Reached after both success and failure, so a failed join can be
                            // retried.
                            app.joining = false
                        }
                    }
                }
            }

            // Root container: backdrop, desk photo and vignette, then the active scene and overlays.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Ink.felt),
                contentAlignment = Alignment.Center,
            ) {
                // Desk backdrop.
                val desk = images[Art.DESK]
                if (desk != null) {
                    Image(
                        bitmap = desk,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Centre-to-edge vignette.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.radialGradient(
                                colors = listOf(Color.Transparent, Color(0x9E000000)),
                                radius = 1400f,
                            ),
                        ),
                )

                // Table once in a game, otherwise the lobby.
                when {
                    // The state!! is needed because a delegated property cannot be smart-cast.
                    // With no state yet, the lobby stays shown even when inGame is set.
                    app.inGame && state != null -> TableScreen(s = state!!, art = images, app = app)
                    else -> LobbyScreen(app = app, art = images)
                }

                // Overlays sit above the active scene; without one, a pending error shows as a toast.
                when (app.overlay) {
                    Overlay.RULES -> RulesOverlay()
                    Overlay.LOG -> LogOverlay(log = state?.log ?: emptyList())
                    // The toast only shows without an overlay, but the clear timer keeps running,
                    // so an error can expire unseen behind an overlay.
                    Overlay.NONE -> error?.let { Toast(it) }
                }
            }
        }
    }

    // Back goes to AppState.onBack, every other key to AppState.onKey; unhandled keys fall through.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When onBack declines, the system handles Back, which normally finishes the activity.
            if (app.onBack()) return true
            return super.onKeyDown(keyCode, event)
        }
        if (app.onKey(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes can bring the bars back, so they are hidden again each time focus returns.
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        // WindowInsetsController exists from API 30. Older versions need the deprecated flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.hide(android.view.WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        }
    }

    companion object {
        const val SERVER = "https://game-server.example"
        const val EXTRA_SERVER = "server"
    }
}
