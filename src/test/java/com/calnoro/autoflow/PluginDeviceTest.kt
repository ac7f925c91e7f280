package com.calnoro.autoflow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginDeviceTest {
    @Test
    fun deviceInfoReportsTheScreenAndTheDevice() {
        val answer = Workspace().call("device_info")
        assertTrue(answer.toString(), answer.ok)
        val info = answer.data.getJSONObject("value")
        assertEquals("android", info.getString("platform"))
        assertEquals(35, info.getInt("apiLevel"))
        val screen = info.getJSONArray("screens").getJSONObject(0)
        assertTrue(screen.getInt("width") > 0 && screen.getInt("height") > 0)
    }
}
