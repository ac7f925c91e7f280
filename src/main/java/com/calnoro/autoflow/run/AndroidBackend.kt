package com.calnoro.autoflow.run

import android.accessibilityservice.AccessibilityService
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.calnoro.autoflow.R
import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService
import com.calnoro.autoflow.engine.Backend
import com.calnoro.autoflow.engine.BackendException
import com.calnoro.autoflow.engine.ErrorCategory
import com.calnoro.autoflow.engine.InputAction
import com.calnoro.autoflow.engine.MAX_STRING
import com.calnoro.autoflow.engine.Platform
import com.calnoro.autoflow.engine.ScreenInfo
import com.calnoro.autoflow.engine.Target
import com.calnoro.autoflow.engine.Value
import com.calnoro.autoflow.keyforge.ProfileManager
import com.calnoro.autoflow.system.DeviceState
import com.calnoro.autoflow.system.Notifications
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The engine's backend on the device: gestures, keys and text through the accessibility
 * service, everything else through the app's context.
 */
class AndroidBackend(private val app: Context) : Backend {
    override val platform = Platform.ANDROID

    override suspend fun screen(): ScreenInfo = DeviceState.screen(app)

    private fun service(): AutoFlowAccessibilityService = AutoFlowAccessibilityService.instance
        ?: throw BackendException("Turn on AutoFlow in Settings \u203a Accessibility first", ErrorCategory.PERMISSION)

    override suspend fun perform(action: InputAction): Value? {
        when (action) {
            is InputAction.Click -> repeat(action.clicks) {
                val p = point(action.target)
                gesture(p, p, maxOf(action.holdMs, 1L))
            }
            is InputAction.Drag -> gesture(point(action.from), point(action.to), action.durationMs)
            is InputAction.Scroll -> {
                val screen = screen()
                val from = action.target?.let { point(it) } ?: PointF(screen.width / 2f, screen.height / 2f)
                // Content scrolls down when the finger moves up.
                val to = PointF(
                    (from.x - action.dx).coerceIn(0f, screen.width - 1f),
                    (from.y - action.dy).coerceIn(0f, screen.height - 1f),
                )
                gesture(from, to, 300)
            }
            is InputAction.Key -> service().keys.send(action.key, action.modifiers, action.action)
            is InputAction.TypeText -> typeText(action)
            is InputAction.ClipboardSet -> clipboard().setPrimaryClip(ClipData.newPlainText("AutoFlow", action.value))
            is InputAction.ClipboardGet -> return Value.Str(
                clipboard().primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(app)?.toString().orEmpty(),
            )
            is InputAction.LaunchApp -> {
                val intent = app.packageManager.getLaunchIntentForPackage(action.app)
                    ?: throw BackendException("${action.app} is not installed or has no launcher", ErrorCategory.TARGET)
                app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            is InputAction.OpenUrl -> try {
                app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                throw BackendException("no app opens ${action.url}", ErrorCategory.ENVIRONMENT)
            }
            is InputAction.Notify -> if (!Notifications.postFlowMessage(app, action.title, action.body)) {
                throw BackendException("notifications are turned off for AutoFlow", ErrorCategory.PERMISSION)
            }
            is InputAction.Http -> return withContext(Dispatchers.IO) { http(action) }
            is InputAction.FileOp -> return withContext(Dispatchers.IO) { file(action) }
            is InputAction.AndroidGlobal -> {
                val global = GLOBAL_ACTIONS.getValue(action.action)
                if (!service().performGlobalAction(global)) {
                    throw BackendException("Android refused the ${action.action} action", ErrorCategory.ACTION)
                }
            }
            is InputAction.SwitchProfile -> ProfileManager.activate(action.profileId)
            is InputAction.Ocr -> {
                val r = action.region
                val region = Rect(r.x.toInt(), r.y.toInt(), (r.x + r.w).toInt(), (r.y + r.h).toInt())
                val bounds = Rect()
                return Value.Str(
                    service().nodes().filter { node ->
                        node.getBoundsInScreen(bounds)
                        !node.text.isNullOrEmpty() && region.contains(bounds)
                    }.joinToString("\n") { it.text.toString() },
                )
            }
            is InputAction.FindImage ->
                throw BackendException("image search is not available on Android", ErrorCategory.UNSUPPORTED)
            is InputAction.Move ->
                throw BackendException("Android has no pointer to move", ErrorCategory.UNSUPPORTED)
            is InputAction.Window ->
                throw BackendException("Android apps have no windows to manage", ErrorCategory.UNSUPPORTED)
        }
        return null
    }

    private fun clipboard() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private suspend fun gesture(from: PointF, to: PointF, durationMs: Long) {
        if (!service().stroke(from, to, durationMs)) {
            throw BackendException("the gesture was cancelled", ErrorCategory.ACTION)
        }
    }

    private suspend fun typeText(action: InputAction.TypeText) {
        val text = service().text
        val node = text.focusedEditable() ?: throw BackendException("no text field has focus", ErrorCategory.TARGET)
        var current = text.currentText(node)
        if (action.perCharDelayMs <= 0) {
            text.setText(node, current + action.text)
            return
        }
        for ((i, ch) in action.text.withIndex()) {
            if (i > 0) delay(action.perCharDelayMs)
            current += ch
            text.setText(node, current)
        }
    }

    /** A target as a point on the screen. */
    private fun point(t: Target): PointF = when (t) {
        is Target.Point -> place(t.x, t.y, t.space)
        is Target.Region -> if (t.pick == "random") {
            place(t.x + Random.nextDouble() * t.w, t.y + Random.nextDouble() * t.h, t.space)
        } else {
            place(t.x + t.w / 2, t.y + t.h / 2, t.space)
        }
        is Target.Element -> {
            val bounds = Rect()
            element(t.selector).getBoundsInScreen(bounds)
            PointF(bounds.exactCenterX(), bounds.exactCenterY())
        }
        is Target.Image -> throw BackendException("image targets need image search, which Android lacks", ErrorCategory.UNSUPPORTED)
        Target.Current -> throw BackendException("Android has no pointer position", ErrorCategory.UNSUPPORTED)
    }

    /** Screen coordinates of (x, y) in screen, window or normalized space. */
    private fun place(x: Double, y: Double, space: String): PointF = when (space) {
        "normalized" -> DeviceState.screen(app).let { PointF((x * it.width).toFloat(), (y * it.height).toFloat()) }
        "window" -> {
            val bounds = Rect()
            service().rootInActiveWindow?.getBoundsInScreen(bounds)
            PointF((bounds.left + x).toFloat(), (bounds.top + y).toFloat())
        }
        else -> PointF(x.toFloat(), y.toFloat())
    }

    /** The accessibility node that [s] selects: every given field must match, then the index-th. */
    private fun element(s: Target.ElementSelector): AccessibilityNodeInfo {
        fun same(a: CharSequence?, b: String?) = b == null || a?.toString().equals(b, ignoreCase = true)
        val matches = service().nodes().filter { n ->
            same(n.packageName, s.app) &&
                (s.window == null || n.window?.title?.contains(s.window, ignoreCase = true) == true) &&
                same(n.contentDescription ?: n.text, s.name) &&
                (s.role == null || n.className?.toString()?.substringAfterLast('.').equals(s.role, ignoreCase = true)) &&
                (s.automationId == null || n.viewIdResourceName?.substringAfterLast('/') == s.automationId) &&
                (s.text == null || n.text?.contains(s.text, ignoreCase = true) == true)
        }
        return matches.drop(s.index ?: 0).firstOrNull()
            ?: throw BackendException("no element on screen matches the selector", ErrorCategory.TARGET)
    }

    private fun http(action: InputAction.Http): Value {
        val conn = try {
            (URL(action.url).openConnection() as HttpURLConnection).apply {
                requestMethod = action.method
                connectTimeout = 30_000
                readTimeout = 30_000
                action.headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (action.body != null) {
                    doOutput = true
                    outputStream.use { it.write(action.body.toByteArray()) }
                }
            }
        } catch (e: IOException) {
            throw BackendException("${action.method} ${action.url} failed: ${e.message}", ErrorCategory.ENVIRONMENT)
        }
        try {
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader()?.use { r ->
                val buf = CharArray(8192)
                val sb = StringBuilder()
                while (sb.length <= MAX_STRING) {
                    val n = r.read(buf)
                    if (n < 0) break
                    sb.append(buf, 0, n)
                }
                if (sb.length > MAX_STRING) throw BackendException("the response is too large", ErrorCategory.LIMIT)
                sb.toString()
            }.orEmpty()
            if (code >= 400) throw BackendException("${action.method} ${action.url} answered HTTP $code")
            return Value.Str(body)
        } catch (e: IOException) {
            throw BackendException("${action.method} ${action.url} failed: ${e.message}", ErrorCategory.ENVIRONMENT)
        } finally {
            conn.disconnect()
        }
    }

    /** A path inside the app's files folder; anything that leads outside it is refused. */
    private fun inFiles(path: String): File {
        val base = app.filesDir.canonicalFile
        val f = File(base, path).canonicalFile
        if (f != base && !f.path.startsWith(base.path + File.separator)) {
            throw BackendException("$path is outside the app's files folder", ErrorCategory.PERMISSION)
        }
        return f
    }

    private fun file(action: InputAction.FileOp): Value? {
        val f = inFiles(action.path)
        fun dest() = inFiles(action.dest?.takeIf { it.isNotEmpty() }
            ?: throw BackendException("file ${action.op} needs a dest", ErrorCategory.VALIDATION))
        fun mustExist() {
            if (!f.isFile) throw BackendException("no file ${action.path}", ErrorCategory.TARGET)
        }
        when (action.op) {
            "read" -> {
                mustExist()
                return Value.Str(f.readText())
            }
            "write" -> f.also { it.parentFile?.mkdirs() }.writeText(action.content.orEmpty())
            "append" -> f.also { it.parentFile?.mkdirs() }.appendText(action.content.orEmpty())
            "copy" -> {
                mustExist()
                f.copyTo(dest(), overwrite = true)
            }
            "move" -> {
                mustExist()
                f.copyTo(dest(), overwrite = true)
                f.delete()
            }
            "delete" -> return Value.of(f.delete())
            "exists" -> return Value.of(f.exists())
            else -> throw BackendException("unknown file operation ${action.op}", ErrorCategory.VALIDATION)
        }
        return null
    }

    /** Asks on the confirm channel with yes and no actions, and waits for one of them. */
    override suspend fun confirm(message: String): Boolean {
        if (!Notifications.canPost(app)) {
            throw BackendException("notifications are turned off, so the flow can't ask", ErrorCategory.PERMISSION)
        }
        val id = Notifications.newId()
        val answer = CompletableDeferred<Boolean>()
        pending[id] = answer
        fun reply(yes: Boolean) = PendingIntent.getBroadcast(
            app,
            id * 2 + if (yes) 1 else 0,
            Intent(app, ConfirmReceiver::class.java).putExtra(EXTRA_ID, id).putExtra(EXTRA_YES, yes),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(app, Notifications.CHANNEL_CONFIRM)
            .setSmallIcon(R.drawable.ic_stat_autoflow)
            .setContentTitle(app.getString(R.string.confirm_title))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .addAction(R.drawable.ic_stat_autoflow, app.getString(R.string.confirm_yes), reply(true))
            .addAction(R.drawable.ic_stat_autoflow, app.getString(R.string.confirm_no), reply(false))
            .build()
        val manager = NotificationManagerCompat.from(app)
        try {
            manager.notify(id, notification)
            return answer.await()
        } catch (e: SecurityException) {
            throw BackendException("notifications are turned off, so the flow can't ask", ErrorCategory.PERMISSION)
        } finally {
            pending.remove(id)
            manager.cancel(id)
        }
    }

    /** Gets the yes or no of a confirm notification to the run that waits for it. */
    class ConfirmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            pending[intent.getIntExtra(EXTRA_ID, -1)]?.complete(intent.getBooleanExtra(EXTRA_YES, false))
        }
    }

    companion object {
        private const val EXTRA_ID = "com.calnoro.autoflow.CONFIRM_ID"
        private const val EXTRA_YES = "com.calnoro.autoflow.CONFIRM_YES"
        private val pending = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()

        private val GLOBAL_ACTIONS = mapOf(
            "back" to AccessibilityService.GLOBAL_ACTION_BACK,
            "home" to AccessibilityService.GLOBAL_ACTION_HOME,
            "recents" to AccessibilityService.GLOBAL_ACTION_RECENTS,
            "notifications" to AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
            "quickSettings" to AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
            "lockScreen" to AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
            "screenshot" to AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT,
            "powerDialog" to AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
        )
    }
}
