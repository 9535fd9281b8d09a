/*
 * Stand-in for the Android phone (the README's start): starts the API stand-in, launches MainActivity
 * in Robolectric, prints the texts on screen and reads typed commands from stdin:
 *   show | tap <text> | type <label> <text> | back | shot <file.png> | quit
 */
package nl.melvinor.stub

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import nl.melvinor.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // Native graphics renders the screenshots; -Drobolectric.graphicsMode=LEGACY where it does not load.
    if (System.getProperty("robolectric.graphicsMode") == null) System.setProperty("robolectric.graphicsMode", "NATIVE")
    val api = ApiStub.start(0)
    System.setProperty("melvinor.api.base", api.baseUrl())
    println("API stand-in: ${api.baseUrl()}")
    val result = JUnitCore.runClasses(DeviceSession::class.java)
    result.failures.forEach { println("Fout: ${it.trace}") }
    api.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeviceSession {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        settle()
        show()
        println("Commando's: show | tap <tekst> | type <label> <tekst> | back | shot <bestand.png> | quit")
        while (true) {
            print("> "); System.out.flush()
            val line = readLine()?.trim() ?: break
            val (cmd, rest) = line.substringBefore(' ') to line.substringAfter(' ', "")
            try {
                when (cmd) {
                    "" -> continue
                    "quit" -> break
                    "show" -> {}
                    "tap" -> node(hasText(rest) and hasClickAction(), hasContentDescription(rest) and hasClickAction(), hasText(rest, substring = true) and hasClickAction()).run {
                        runCatching { performScrollTo() }; performClick()
                    }
                    "type" -> type(rest)
                    "back" -> compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "shot" -> shot(rest.ifBlank { "melvinor.png" })
                    else -> { println("Onbekend commando: $cmd"); continue }
                }
                settle()
                show()
            } catch (e: Throwable) {
                println("Mislukt: ${e.message?.lineSequence()?.first()}")
            }
        }
    }

    private fun node(vararg matchers: SemanticsMatcher) = matchers.firstNotNullOfOrNull { m ->
        compose.onAllNodes(m).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.onFirst()
    } ?: error("niet op het scherm")

    // The label is the longest run of leading words that names a text field; the rest is typed.
    private fun type(rest: String) {
        val words = rest.split(' ')
        for (i in words.size - 1 downTo 1) {
            val label = words.take(i).joinToString(" ")
            val found = compose.onAllNodes(hasText(label) and hasSetTextAction())
            if (found.fetchSemanticsNodes().isEmpty()) continue
            found.onFirst().run { runCatching { performScrollTo() }; performTextReplacement(words.drop(i).joinToString(" ")) }
            return
        }
        error("geen invoerveld met dat label")
    }

    private fun shot(path: String) {
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Schermafbeelding: ${File(path).absolutePath}")
    }

    // Lets the app's network calls (Dispatchers.IO) land: waits until the texts stay the same for 2 s.
    private fun settle() {
        var last = ""
        var same = 0
        repeat(60) {
            compose.waitForIdle()
            val now = texts().joinToString("\n")
            same = if (now == last) same + 1 else 0
            if (same >= 8) return
            last = now
            Thread.sleep(250)
        }
    }

    private fun show() {
        println("---- scherm ----")
        texts().forEach(::println)
        println("----------------")
    }

    private fun texts(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { lines(it) }

    private fun lines(n: SemanticsNode): List<String> {
        // A clickable icon (the top bar's ⋮ "Omgevingen") shows by its description.
        val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.takeIf { SemanticsActions.OnClick in n.config }
        val edit = n.config.getOrNull(SemanticsProperties.EditableText)?.text
        val own = when {
            edit != null -> "[${text.orEmpty()}: $edit]"
            text != null && SemanticsActions.OnClick in n.config -> "($text)"
            else -> text
        }
        return listOfNotNull(own) + n.children.flatMap { lines(it) }
    }
}
