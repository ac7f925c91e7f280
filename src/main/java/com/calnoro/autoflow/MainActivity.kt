package com.calnoro.autoflow

import android.os.Bundle
import com.calnoro.autoflow.bridge.AutoFlowNativePlugin
import com.calnoro.autoflow.system.Notifications
import com.getcapacitor.BridgeActivity

/** The app's start: the Capacitor activity that hosts the web workspace and its native plugin. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(AutoFlowNativePlugin::class.java)
        Notifications.createChannels(this)
        super.onCreate(savedInstanceState)
    }
}
