/*
 * Keeps the parsed keyboard-mapping profiles, picks which one is active from a pinned id or the
 * foreground app, and performs a mapping's output when a key combo arrives. apply replaces the
 * whole profile set and clears any pin; activate and onForegroundApp change the inputs to
 * recompute, which reports each change of active id through BridgeEvents. onKey and onRepeat
 * search only the active profile's mappings, so nothing is consumed while mappings are disabled or
 * no profile resolves.
 */
package com.calnoro.autoflow.keyforge

import android.content.Context
import android.content.Intent
import android.util.Log

import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService
import com.calnoro.autoflow.bridge.BridgeEvents
import com.calnoro.autoflow.engine.Keyforge
import com.calnoro.autoflow.triggers.TriggerEngine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

object ProfileManager {
  private const val TAG = "AutoFlowKeyforge"

  // Validated profiles from the latest apply.
  @Volatile private var profiles: List<Keyforge.Profile> = emptyList()
  @Volatile private var enabled: Boolean = false
  @Volatile private var active: Keyforge.Profile? = null
  @Volatile private var foregroundApp: String? = null
  @Volatile private var pinned: String? = null              // [activate] override (overrides auto-switch)

  // True when key mappings should be intercepted.
  fun hasMappings(): Boolean = enabled && profiles.any { it.enabled && it.mappings.isNotEmpty() }

  // Parse + validate profiles. Resets any pinned override.
  fun apply(raw: JsonElement, enable: Boolean): Pair<String?, List<String>> {
    // A raw value that is not a JSON array parses as an empty list, which clears all profiles.
    val (list, errs) = Keyforge.parse(raw as? JsonArray ?: JsonArray(emptyList()))
    profiles = list; enabled = enable; pinned = null
    val warnings = errs.toMutableList()
    // This is only a warning and the profiles are still applied. The check counts mappings in
    // every parsed profile, whether or not that profile is enabled.
    if (enable && list.any { it.mappings.isNotEmpty() } && AutoFlowAccessibilityService.instance == null) {
      warnings += "Key mappings need the AutoFlow accessibility service and a hardware keyboard"
    }
    recompute()
    // Re-evaluate key-event filtering for the new mapping set.
    AutoFlowAccessibilityService.instance?.updateKeyFiltering()
    // The id is null when mappings are disabled or no profile resolves.
    return active?.id to warnings
  }

  fun activate(profileId: String) { pinned = profileId; recompute() }

  /**
   * While a pin is set, the app is still recorded, so a later recompute uses it.
   */
  fun onForegroundApp(pkg: String) { foregroundApp = pkg; if (pinned == null) recompute() }

  private fun recompute() {
    val next = when {
      !enabled -> null
      // An unknown pinned id falls back to automatic resolution, but the pin stays set, so
      // foreground changes still skip recompute.
      pinned != null -> profiles.firstOrNull { it.id == pinned } ?: Keyforge.resolveActive(profiles, Keyforge.Context(foregroundApp))
      else -> Keyforge.resolveActive(profiles, Keyforge.Context(foregroundApp))
    }
    // The event fires only when the id changes, including to or from null.
    if (next?.id != active?.id) {
      active = next
      BridgeEvents.profileActivated(next?.id)
    }
  }

  /**
   * If several mappings share a combo, only the first in list order is used.
   */
  private fun mappingFor(combo: String): Keyforge.Mapping? = active?.mappings?.firstOrNull { it.combo == combo }

  // Returns true if consumed (an active-profile mapping handled the combo).
  fun onKey(service: AutoFlowAccessibilityService, combo: String): Boolean {
    val m = mappingFor(combo) ?: return false
    perform(service, m); return true
  }

  // ACTION_DOWN repeats: fire only `whileHeld` mappings.
  fun onRepeat(service: AutoFlowAccessibilityService, combo: String): Boolean {
    // Any matching mapping returns true, so its repeats stay consumed even when they do not fire.
    val m = mappingFor(combo) ?: return false
    if (m.repeat == "whileHeld") perform(service, m)
    return true
  }

  // String content of a primitive field of the output's JSON, or null.
  private fun str(o: Keyforge.Output, k: String): String? = (o.json[k] as? JsonPrimitive)?.content

  private fun perform(service: AutoFlowAccessibilityService, m: Keyforge.Mapping) {
    try {
      val out = m.to
      when (out.kind) {
        "disabled" -> {}
        "key" -> {
          // A missing key field sends nothing, but onKey has already counted the combo as
          // consumed.
          val key = str(out, "key") ?: return
          val modifiers = (out.json["modifiers"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
          service.keys.send(key, modifiers, "press")
        }
        "text" -> {
          // Appends only into a focused, editable field.
          val node = service.text.focusedEditable() ?: return
          // With current text "ab" and output text "c" the field becomes "abc"; a missing text
          // field appends nothing.
          service.text.setText(node, service.text.currentText(node) + (str(out, "text") ?: ""))
        }
        "flow" -> TriggerEngine.fireById(service, str(out, "flowId") ?: return, origin = "keyforge")
        "launch" -> launch(service, str(out, "app") ?: return)
        "media" -> service.keys.send(when (str(out, "action")) {
          "playPause" -> "MediaPlayPause"; "next" -> "MediaTrackNext"; "previous" -> "MediaTrackPrevious"
          "volumeUp" -> "AudioVolumeUp"; "volumeDown" -> "AudioVolumeDown"; else -> "AudioVolumeMute"
        }, emptyList(), "press")
      }
    } catch (e: Exception) {
      // A failing output is only logged; the key event has still been consumed.
      Log.w(TAG, "mapping ${m.id} failed: ${e.message}")
    }
  }

  private fun launch(service: Context, app: String) {
    val launch = service.packageManager.getLaunchIntentForPackage(app) ?: return
    // Starting an activity from a non-activity context such as a service requires a new task.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    service.startActivity(launch)
  }
}
