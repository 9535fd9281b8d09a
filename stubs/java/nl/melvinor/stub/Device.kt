/*
 * Stand-in for the Android phone (the README's start): starts the API stand-in, launches MainActivity
 * in Robolectric on Dutch time, prints the texts on screen and reads typed commands from stdin (HELP).
 * It does the phone's part: a clock that runs while it waits for the screen, the services the app
 * starts, Allow on the app's permission requests, GPS fixes, the camera, a finger on the signature
 * pad, the other apps (dialer, mail, SMS, share sheet, installer, settings) and a restart.
 */
package nl.melvinor.stub

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.SmsManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Random
import java.util.TimeZone
import javax.imageio.ImageIO
import nl.melvinor.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import kotlin.system.exitProcess

private const val HELP = "Commando's: show | tap <tekst> [| <tekst op die kaart>] | type <label> <tekst> | toggle <tekst> | " +
    "gps <lat> <lon> | photo | sign <tekst> | wait <seconden> | restart | back | shot <bestand.png> | quit"

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // The phone runs on Dutch time, as the stand-in's data does.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"))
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

// A phone's height; the width stays Robolectric's 320dp, since a wider screen (w360dp, w411dp) hangs
// every dialog with a text field.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class DeviceSession {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var answeredPermissions: ShadowActivity.PermissionsRequest? = null
    private var camera: Intent? = null
    private var position: Pair<Double, Double>? = null
    private var lastFix = 0L

    @Test fun run() {
        installPhoneApps()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        show()
        println(HELP)
        while (true) {
            print("> "); System.out.flush()
            val line = readLine()?.trim() ?: break
            val (cmd, rest) = line.substringBefore(' ') to line.substringAfter(' ', "")
            try {
                when (cmd) {
                    "" -> continue
                    "quit" -> break
                    "show" -> {}
                    "tap" -> tap(rest)
                    "type" -> type(rest)
                    "toggle" -> toggle(rest)
                    "gps" -> rest.split(' ').let { position = it[0].toDouble() to it[1].toDouble() }
                    "photo" -> photo()
                    "sign" -> first(hasText(rest, substring = true)).onParent().performTouchInput {
                        swipe(Offset(width * 0.2f, height * 0.5f), Offset(width * 0.8f, height * 0.65f))
                        swipe(Offset(width * 0.2f, height * 0.8f), Offset(width * 0.7f, height * 0.6f))
                    }
                    "wait" -> repeat((rest.toDouble() * 4).toInt()) { tick() }
                    "restart" -> restart()
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "shot" -> shot(rest.ifBlank { "melvinor.png" })
                    else -> { println("Onbekend commando: $cmd"); println(HELP); continue }
                }
                settle()
                show()
            } catch (e: Throwable) {
                println("Mislukt: ${e.message?.lineSequence()?.first()}")
            }
        }
        services.values.forEach { it.destroy() }
    }

    // An open dialog or menu wins over the screen behind it.
    private fun matches(vararg matchers: SemanticsMatcher, unmerged: Boolean = false): List<SemanticsNode> =
        (matchers.map { it and hasAnyAncestor(isDialog() or isPopup()) } + matchers).firstNotNullOfOrNull { m ->
            compose.onAllNodes(m, unmerged).fetchSemanticsNodes().ifEmpty { null }
        }.orEmpty()

    private fun first(vararg matchers: SemanticsMatcher, unmerged: Boolean = false): SemanticsNodeInteraction =
        compose.onNode(byId(matches(*matchers, unmerged = unmerged).firstOrNull()?.id ?: error("niet op het scherm")), unmerged)

    // `tap <text> | <card text>`: the match on the card or row that also shows the card text.
    private fun tap(line: String) {
        val (text, card) = line.substringBefore(" | ") to line.substringAfter(" | ", "")
        val found = matches(hasText(text) and hasClickAction(), hasContentDescription(text) and hasClickAction(),
            hasText(text, substring = true) and hasClickAction())
        val node = if (card.isEmpty()) found.firstOrNull() ?: error("niet op het scherm")
        else listOf(hasText(card), hasText(card, substring = true)).firstNotNullOfOrNull { m ->
            compose.onAllNodes(m).fetchSemanticsNodes().let { marks -> found.firstOrNull { b -> marks.any { onCard(b, it, found) } } }
        } ?: error("geen \"$text\" op een kaart met \"$card\"")
        compose.onNode(byId(node.id)).inView().run {
            runCatching { assertIsDisplayed() }.onFailure { error("\"$text\" staat buiten beeld") }
            performClick()
        }
    }

    // On the mark's row, or the smallest part of the screen that holds both holds no other match.
    private fun onCard(node: SemanticsNode, mark: SemanticsNode, found: List<SemanticsNode>): Boolean {
        val shared = ancestors(node).firstOrNull { it in ancestors(mark) } ?: return false
        return sameRow(node, mark) || found.none { it.id != node.id && shared in ancestors(it) }
    }

    private fun ancestors(n: SemanticsNode) = generateSequence(n) { it.parent }.map { it.id }.toList()

    // Their heights on the screen overlap (also where scrolled out of view).
    private fun sameRow(a: SemanticsNode, b: SemanticsNode) =
        a.positionInRoot.y < b.positionInRoot.y + b.size.height && b.positionInRoot.y < a.positionInRoot.y + a.size.height

    // Scrolls the node into view; a row that scrolls sideways inside a scrolling screen brings the
    // screen to the row as well.
    private fun SemanticsNodeInteraction.inView() = apply {
        runCatching { performScrollTo() }
        generateSequence(fetchSemanticsNode().parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }
            ?.let { row -> runCatching { compose.onNode(byId(row.id)).performScrollTo() } }
    }

    private fun byId(id: Int) = SemanticsMatcher("node $id") { it.id == id }

    // Switches, checkboxes and radio buttons carry no text: the one on the row of the given text, found
    // in ever larger parts of the screen around the text, up to the part that scrolls.
    private fun toggle(text: String) {
        for (label in matches(hasText(text, substring = true), unmerged = true).ifEmpty { error("niet op het scherm") }) {
            var row: SemanticsNode? = label
            while (row != null) {
                val control = generateSequence(listOf(row)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .firstOrNull { SemanticsActions.OnClick in it.config && sameRow(it, label) &&
                        (SemanticsProperties.ToggleableState in it.config || SemanticsProperties.Selected in it.config) }
                if (control != null) {
                    compose.onNode(byId(control.id), useUnmergedTree = true).inView().performClick()
                    return
                }
                row = if (SemanticsActions.ScrollBy in row.config) null else row.parent
            }
        }
        error("geen schakelaar op de rij van \"$text\"")
    }

    // The label is the longest run of leading words that names a text field; the rest is typed.
    private fun type(rest: String) {
        val words = rest.split(' ')
        for (i in words.size - 1 downTo 1) {
            val label = words.take(i).joinToString(" ")
            val found = runCatching { first(hasText(label) and hasSetTextAction()) }.getOrNull() ?: continue
            found.inView().performTextReplacement(words.drop(i).joinToString(" "))
            return
        }
        error("geen invoerveld met dat label")
    }

    // The camera app: a photo of a phone camera's size written to the app's output URI, then OK.
    private fun photo() {
        val request = camera ?: error("de app vraagt geen foto")
        val image = BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB)
        val random = Random()
        for (x in 0 until 4000) for (y in 0 until 3000) image.setRGB(x, y, random.nextInt())
        app.contentResolver.openOutputStream(request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { ImageIO.write(image, "jpeg", it) }
        camera = null
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent()) }
    }

    // The app is closed and started again on the same phone; a service that was running comes back as
    // Android restarts a sticky one, with no intent.
    private fun restart() {
        val running = services.keys.toList()
        services.values.forEach { it.destroy() }
        services.clear()
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        running.forEach { start(it, null) }
    }

    private fun installPhoneApps() {
        shadowOf(app.getSystemService(LocationManager::class.java)!!).run { setLocationEnabled(true); setProviderEnabled(LocationManager.GPS_PROVIDER, true) }
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        listOf(Intent.ACTION_DIAL to "tel", Intent.ACTION_SENDTO to "mailto", Intent.ACTION_SENDTO to "smsto", MediaStore.ACTION_IMAGE_CAPTURE to null).forEach { (action, scheme) ->
            val component = ComponentName("phone.apps", "$action:$scheme")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); scheme?.let(::addDataScheme) })
        }
    }

    private fun start(name: String, intent: Intent?) {
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        (if (intent != null) controller.withIntent(intent) else controller).startCommand(0, 1)
    }

    // One step of the phone's life: Allow on a permission request, the services started and stopped,
    // a GPS fix every 2 s of its clock, the other apps opened and SMS sent, then 250 ms of the clock.
    private fun tick() {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answeredPermissions) {
                answeredPermissions = request
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                println("Telefoon: toegestaan ${request.requestedPermissions.joinToString { it.substringAfterLast('.') }}")
            }
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { start(it.component!!.className, it) }
        generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        services.entries.removeAll { (_, controller) -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
        position?.let { (lat, lon) ->
            if (SystemClock.elapsedRealtime() - lastFix >= 2_000) {
                lastFix = SystemClock.elapsedRealtime()
                // Stamped with the phone's clock too, as a fix is; the location manager drops one that
                // comes sooner than the app asked for.
                shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = lon; accuracy = 6f; time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
        }
        // The permission dialog is answered above; the app's own activity is no other app.
        generateSequence { shadowOf(app).nextStartedActivity }.filter {
            it.component?.packageName != app.packageName && it.action != PackageManager.ACTION_REQUEST_PERMISSIONS
        }.forEach {
            if (it.action == MediaStore.ACTION_IMAGE_CAPTURE) camera = it
            // In the settings screen the user allows installs from this app, as on Allow above.
            if (it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            println("Telefoon opent: ${describe(it)}")
        }
        val sms = shadowOf(SmsManager.getDefault())
        sms.lastSentMultipartTextMessageParams?.let {
            println("Telefoon verstuurt SMS aan ${it.destinationAddress}: ${it.parts.joinToString("")}")
            sms.clearLastSentMultipartTextMessageParams()
        }
        compose.mainClock.advanceTimeBy(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(250)
    }

    private fun describe(intent: Intent): String = listOfNotNull(intent.action, intent.dataString, intent.type).joinToString(" ") +
        (intent.extras?.keySet()?.joinToString(", ", " {", "}") { key ->
            "$key=" + intent.extras!!.get(key).let { if (it is Intent) describe(it) else it.toString() }
        } ?: "")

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
            tick()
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
        val switch = n.config.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "[x]" else "[ ]" }
            ?: n.config.getOrNull(SemanticsProperties.Selected)?.let { if (it) "(o)" else "( )" }
        val own = when {
            text == null && switch != null -> switch
            edit != null -> "[${text.orEmpty()}: $edit]"
            text != null && SemanticsActions.OnClick in n.config -> "($text)"
            else -> text
        }
        return listOfNotNull(own) + n.children.flatMap { lines(it) }
    }
}
