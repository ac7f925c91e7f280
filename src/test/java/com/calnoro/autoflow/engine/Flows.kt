package com.calnoro.autoflow.engine

/** A flow document with [steps] (a JSON array) and any [extra] top-level fields. */
fun flowJson(steps: String, extra: String = ""): String =
    """{"schemaVersion":"1.0","id":"f1","name":"Test flow","createdAt":"2026-12-01T10:00:00Z",
       "updatedAt":"2026-12-01T10:00:00Z","limits":{"countdownMs":0}${if (extra.isEmpty()) "" else ",$extra"},"steps":$steps}"""

fun flow(steps: String, extra: String = ""): Flow = FlowParser.parse(flowJson(steps, extra))

/** A backend that records what it is asked to do; [failures] makes an action type fail that many times. */
class FakeBackend(
    override val platform: Platform = Platform.ANDROID,
    private val screen: ScreenInfo? = null,
    val failures: MutableMap<String, Int> = mutableMapOf(),
    private val answer: Boolean = true,
) : Backend {
    val actions = mutableListOf<InputAction>()

    // Each action is recorded before it can fail, so retries show up in actions.
    override suspend fun perform(action: InputAction): Value? {
        actions += action
        val left = failures[action.type] ?: 0
        if (left > 0) {
            // Failures count down per action type; at zero the action succeeds.
            failures[action.type] = left - 1
            throw BackendException("${action.type} failed")
        }
        // Only ClipboardGet returns a value.
        return if (action is InputAction.ClipboardGet) Value.Str("clip") else null
    }

    // confirm always gives the same constructor-set answer, whatever the message.
    override suspend fun confirm(message: String) = answer

    override suspend fun screen() = screen
}
