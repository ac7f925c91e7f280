package com.calnoro.autoflow.keyforge

import android.view.KeyEvent

import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService
import com.calnoro.autoflow.bridge.BridgeEvents
import com.calnoro.autoflow.engine.Hotkey
import com.calnoro.autoflow.engine.Keyforge
import com.calnoro.autoflow.run.RunManager
import com.calnoro.autoflow.triggers.TriggerEngine

import java.util.concurrent.ConcurrentHashMap

// Keyforge hotkey routing over key events. Routing: emergency stop → user trigger hotkeys → Keyforge mappings.
// A consumed combo never reaches the foreground app.
object HotkeyRouter {
  // Canonical combo of the global emergency-stop hotkey. Default Ctrl+Alt+Escape; replaced (or cleared with
  // null) via [setEmergencyStop].
  @Volatile private var emergency: String? = Keyforge.comboKey("Escape", listOf("ctrl", "alt"))

  // Up→down correlation: a key handled on down is also consumed on its up.
  private val consumedDown: MutableSet<Int> = ConcurrentHashMap.newKeySet()

  /**
   * Passing null disables the emergency stop; no combo will ever equal it.
   */
  fun setEmergencyStop(h: Hotkey?) {
    emergency = h?.let { Keyforge.comboKey(it.key, it.modifiers) }
  }

  // Key-event observation is on only when there are hotkey triggers or active mappings.
  fun needsKeyEvents(): Boolean = TriggerEngine.hasHotkeyTriggers() ||
    ProfileManager.hasMappings()

  // Android KeyEvent → W3C key name, or null for modifier-only / unmapped keys (those don't dispatch alone;
  // they only matter as combo modifiers).
  @Suppress("DEPRECATION") // unicodeChar — best-effort fallback for printable keys without an explicit mapping
  fun keyName(e: KeyEvent): String? = when (val c = e.keyCode) {
    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> "Enter"
    KeyEvent.KEYCODE_ESCAPE -> "Escape"
    KeyEvent.KEYCODE_DEL -> "Backspace"
    KeyEvent.KEYCODE_FORWARD_DEL -> "Delete"
    KeyEvent.KEYCODE_TAB -> "Tab"
    KeyEvent.KEYCODE_SPACE -> "Space"
    KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
    KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
    KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
    KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
    KeyEvent.KEYCODE_MOVE_HOME -> "Home"
    KeyEvent.KEYCODE_MOVE_END -> "End"
    KeyEvent.KEYCODE_PAGE_UP -> "PageUp"
    KeyEvent.KEYCODE_PAGE_DOWN -> "PageDown"
    KeyEvent.KEYCODE_INSERT -> "Insert"
    in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> "F${c - KeyEvent.KEYCODE_F1 + 1}"
    in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> ('a' + (c - KeyEvent.KEYCODE_A)).toString()
    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> ('0' + (c - KeyEvent.KEYCODE_0)).toString()
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "MediaPlayPause"
    KeyEvent.KEYCODE_MEDIA_NEXT -> "MediaTrackNext"
    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "MediaTrackPrevious"
    KeyEvent.KEYCODE_MEDIA_STOP -> "MediaStop"
    KeyEvent.KEYCODE_VOLUME_UP -> "AudioVolumeUp"
    KeyEvent.KEYCODE_VOLUME_DOWN -> "AudioVolumeDown"
    KeyEvent.KEYCODE_VOLUME_MUTE -> "AudioVolumeMute"
    else -> e.unicodeChar.takeIf { it > 0 }?.let { String(Character.toChars(it)) }
  }

  /**
   * Order is fixed as ctrl, alt, shift, meta so the same physical combo always yields the same
   * list.
   */
  private fun modifiers(e: KeyEvent): List<String> = buildList {
    if (e.isCtrlPressed) add("ctrl")
    if (e.isAltPressed) add("alt")
    if (e.isShiftPressed) add("shift")
    if (e.isMetaPressed) add("meta")
  }

  // Returns true to consume the event.
  fun onKeyEvent(service: AutoFlowAccessibilityService, e: KeyEvent): Boolean {
    // An up is consumed exactly when its down was; removing here clears the entry so a later
    // unhandled press of the same key is not swallowed on release.
    if (e.action == KeyEvent.ACTION_UP) return consumedDown.remove(e.keyCode)
    if (e.action != KeyEvent.ACTION_DOWN) return false
    val key = keyName(e) ?: return false
    val combo = Keyforge.comboKey(key, modifiers(e))
    // Repeats never re-run emergency stop or trigger hotkeys; only the mapping that consumed the
    // first down can act again.
    val handled = if (e.repeatCount > 0) {
      // Consume only repeats of an already-consumed mapping, and only whileHeld fires per repeat.
      consumedDown.contains(e.keyCode) && ProfileManager.onRepeat(service, combo)
    } else {
      when {
        // Checked first so a trigger or mapping bound to the same combo cannot block the halt.
        combo == emergency -> {                                  // global panic stop
          RunManager.haltAll("emergency stop")
          BridgeEvents.hotkey("halt")
          true
        }
        TriggerEngine.onHotkey(service, combo) -> true   // user hotkey wins
        else -> ProfileManager.onKey(service, combo)
      }
    }
    // Keyed by keyCode alone, so the up is consumed whatever modifiers are still held at release.
    if (handled) consumedDown.add(e.keyCode)
    return handled
  }
}
