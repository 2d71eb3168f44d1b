// The example: starts TrulyMusicActivity under Robolectric and plays the parts of Dart, the system
// and the user from a plain-text file of steps, printing each reply and each message sent to Dart.
// Run it as the README says: mvn -B -ntp -q test -Dtest=ExampleSteps -Dsteps=example/steps.txt
package org.renlebex.example

import android.content.ContentValues
import android.content.Intent
import android.media.session.PlaybackState
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.host.DartError
import org.renlebex.host.Host
import org.renlebex.host.Reply
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Reads steps from the file named by the "steps" system property and plays them against one Host.
 * A known first word (start, media, grant, view, wait, service, tap, dnd, notice, restart and the
 * rest) drives the host directly. Any other first word is taken as a channel name, the second part
 * as the method and the rest as its JSON arguments. Every message the host sends to Dart and every
 * reply is printed, indented under its step.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleSteps {
    /**
     * One Host for the whole run, so all steps share a single app, activity and set of plug-ins.
     */
    private val host = Host()
    /** Calls whose reply waits for the user (a permission or delete request). */
    private val waiting = mutableListOf<Pair<String, Reply>>()
    /** The id of the notice inserted last, which a step names as $notice. */
    private var notice = ""

    @Test
    fun run() {
        host.onSent = { println("  to Dart: $it") }
        // Without the property, the path is relative to the working directory the test runs in.
        for (line in File(System.getProperty("steps") ?: "example/steps.txt").readLines()) {
            val step = line.trim()
            // Blank lines and lines starting with # are skipped without printing anything.
            if (step.isEmpty() || step.startsWith("#")) continue
            println("> $step")
            // The limit of 3 keeps spaces inside the JSON. For example, `trulysuite/music seek
            // {"ms": 1500}` splits into the channel, "seek" and `{"ms": 1500}`. Missing parts
            // become "".
            val parts = step.split(Regex("\\s+"), 3)
            // A failing step is printed and the run goes on with the next line. This includes a
            // non-timeout DartError rethrown by perform and a filter index out of range.
            try { perform(parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" }) }
            catch (e: Exception) { println("  failed: $e") }
            // The filter makes a copy, so removing entries from waiting inside the loop is
            // allowed. A reply answered by this step, such as an ask followed by grant, is printed
            // here.
            for (call in waiting.filter { it.second.value != null }) {
                waiting -= call
                reply(call.first, call.second)
            }
        }
    }

    /**
     * word picks the action. first and rest are its arguments, each "" when the line had no such
     * part.
     */
    private fun perform(word: String, first: String, rest: String) {
        when (word) {
            "start" -> host.start(if (first.isEmpty()) null else Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(first), rest))
            "media" -> println("  added ${host.media(first, values(rest))}")
            "grant", "deny" -> host.answerPermissions(word == "grant")
            "accept", "decline" -> host.answerDelete(word == "accept")
            "view" -> host.view(first, rest)
            "wait" -> host.pass(first.toLong())
            "service" -> {
                // Services are run first so the notification and session reflect the commands sent
                // so far.
                host.runServices()
                val shown = host.nowPlaying()
                // "android.title" and "android.text" are the platform's Notification.EXTRA_TITLE
                // and EXTRA_TEXT keys. The action titles show which buttons the notification
                // offers.
                println(if (shown == null) "  no notification" else "  notification: ${shown.extras.getString("android.title")} / " +
                    "${shown.extras.getString("android.text")} ${shown.actions.map { it.title }}")
                // With no session, or a state other than playing or paused, "none" is printed.
                val state = when (host.sessionState()?.state) {
                    PlaybackState.STATE_PLAYING -> "playing"; PlaybackState.STATE_PAUSED -> "paused"; else -> "none"
                }
                println("  session: ${if (host.session()?.isActive == true) "active" else "inactive"}, $state")
            }
            "tap" -> host.tap(first)
            "dnd" -> {
                // With no argument the access is left alone and only the current filter is
                // printed. "on" grants access and any other word revokes it.
                if (first.isNotEmpty()) host.dndAccess(first == "on")
                val filter = host.notifications.currentInterruptionFilter
                // The list is indexed by the platform's INTERRUPTION_FILTER constants 0 to 4
                // (unknown, all, priority, none, alarms).
                println("  interruption filter: ${listOf("unknown", "all", "priority", "none", "alarms")[filter]}")
            }
            "notice" -> host.notice(values("$first $rest")).also { notice = it?.lastPathSegment ?: "" }
                .let { println("  inserted $it") }
            "restart" -> host.restart()
            else -> {
                // $notice in the arguments is replaced by the id of the notice inserted last,
                // before the JSON is parsed. Empty arguments are sent as null.
                val reply = host.send(word, first, plain(if (rest.isEmpty()) null else JSONObject(rest.replace("\$notice", notice))))
                // Only a DartError with code "timeout" is swallowed, so a call the user still has
                // to answer can be parked. Other errors reach run's catch.
                try { host.await(reply, 1000) } catch (e: DartError) { if (e.code != "timeout") throw e }
                // A reply still without a value is filed under the method name, and run prints it
                // after a later step answers it.
                if (reply.value == null) { println("  (waiting for the user)"); waiting += first to reply }
                else reply(first, reply)
            }
        }
    }

    /**
     * Only called with a reply whose value is set, as run's filter and perform's check ensure.
     * Byte arrays, such as art, print as their size. A failure prints as "error" and its message.
     */
    private fun reply(method: String, reply: Reply) = println("  $method -> " + reply.value!!.fold(
        { if (it is ByteArray) "${it.size} bytes" else "$it" }, { "error ${it.message}" }))

    /**
     * Builds ContentValues from a JSON object. Int, Long and Boolean values keep their type, and
     * everything else is stored as its string. For example, {"title":"Red","duration":1000} gives
     * a string title and an Int duration.
     */
    private fun values(json: String) = ContentValues().apply {
        val o = JSONObject(json)
        for (key in o.keys()) when (val v = o.get(key)) {
            is Int -> put(key, v); is Long -> put(key, v); is Boolean -> put(key, v); else -> put(key, v.toString())
        }
    }

    /** JSON as the plain objects Dart's messages arrive as. */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        // JSON nulls become Kotlin null, so they reach the plug-in the way a null from Dart would.
        JSONObject.NULL -> null
        else -> v
    }
}
