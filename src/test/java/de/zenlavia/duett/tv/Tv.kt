package de.zenlavia.duett.tv

import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.StandInServer

/** One TV running MainActivity against the stand-in; [prefs] gives it preferences of its own. */
class Tv(server: StandInServer, prefs: String = "") {
    /**
     * This has to run before the activity is built, so Compose draws on this test's Choreographer.
     */
    init { keepComposeOnThisTestsChoreographer() }

    val controller = Robolectric.buildActivity(
        MainActivity::class.java, Intent().putExtra(MainActivity.EXTRA_SERVER, server.base),
    )
    val activity: MainActivity get() = controller.get()
    val app get() = activity.app

    init {
        val base = activity.baseContext
        // mBase is swapped before setup, so the suffixed preference names are already in place
        // when the activity reads its saved room.
        if (prefs.isNotEmpty()) ReflectionHelpers.setField(activity, "mBase", object : ContextWrapper(base) {
            override fun getSharedPreferences(name: String, mode: Int) = base.getSharedPreferences(name + prefs, mode)
        })
        controller.setup()
    }

    /** The remote: each key goes down and up through the activity. */
    fun press(vararg keys: Int) = keys.forEach {
        // Each key goes both down and up, so the screen may act on either.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        // 16 ms is about one frame.
        idle()
    }

    /** Every text on the screen, top to bottom. */
    fun texts(): List<String> {
        // The Compose root is found by searching the view tree.
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            // Unmerged nodes keep each text as its own entry.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    fun shows(text: String) = texts().any { text in it }

    fun waitFor(what: String, done: () -> Boolean) {
        // After 10 s the test fails and lists what the screen shows.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("$what; the screen shows ${texts()}")
            idle()
            // The sleep lets the server and IO threads move on; idle only advances the main
            // looper.
            Thread.sleep(10)
        }
        idle() // and the effects that the new screen starts
    }

    fun waitForText(text: String) = waitFor("no \"$text\"") { shows(text) }

    /** Moves the cursor over the board to [slot], one arrow at a time. */
    fun waitForCursorOnTheBoard() = waitFor("no cursor on the board") { app.focus is Target.Cell }

    fun goTo(slot: Int) {
        waitForCursorOnTheBoard()
        // Twelve steps leave room beyond the 8 that a 5×5 board needs at most; slot 13 is row 2,
        // column 3.
        repeat(12) {
            val at = (app.focus as Target.Cell).slot
            if (at == slot) return
            press(when {
                at / 5 < slot / 5 -> KeyEvent.KEYCODE_DPAD_DOWN
                at / 5 > slot / 5 -> KeyEvent.KEYCODE_DPAD_UP
                at % 5 < slot % 5 -> KeyEvent.KEYCODE_DPAD_RIGHT
                else -> KeyEvent.KEYCODE_DPAD_LEFT
            })
        }
        fail("cursor never reached $slot")
    }

    /** Down to the button row and OK. */
    fun pressAction() {
        // At most six DOWNs reach the button row.
        repeat(6) { if (app.focus !is Target.Act) press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /**
     * Pause, stop and destroy run in lifecycle order.
     */
    fun close() = controller.pause().stop().destroy()

    companion object {
        /**
         * Robolectric makes a new Choreographer for each test, while Compose's main dispatcher keeps
         * the first one and may keep a dispatch flag whose callback Robolectric dropped.
         */
        private fun keepComposeOnThisTestsChoreographer() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
}
