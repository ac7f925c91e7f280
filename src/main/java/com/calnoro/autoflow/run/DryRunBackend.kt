package com.calnoro.autoflow.run

import android.content.Context
import android.util.Log
import com.calnoro.autoflow.engine.Backend
import com.calnoro.autoflow.engine.InputAction
import com.calnoro.autoflow.engine.Platform
import com.calnoro.autoflow.engine.ScreenInfo
import com.calnoro.autoflow.engine.Value
import com.calnoro.autoflow.system.DeviceState

/** A backend for dry runs: same platform and screen as the device, but it acts on nothing. */
class DryRunBackend(private val app: Context) : Backend {
    override val platform = Platform.ANDROID

    /** Logs the action and gives no value. */
    override suspend fun perform(action: InputAction): Value? {
        Log.i("AutoFlowDryRun", "would ${action.type}: $action")
        // Null means a step that stores a result gets no value.
        return null
    }

    /** A dry run approves every confirmation. */
    override suspend fun confirm(message: String): Boolean = true

    /**
     * Reads the real screen, so screen and position checks in a dry run match the device even
     * though no input is performed.
     */
    override suspend fun screen(): ScreenInfo = DeviceState.screen(app)
}
