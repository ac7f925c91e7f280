package com.calnoro.autoflow.engine

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Decodes [Flow] from untrusted JSON.
 *
 * Oversized documents, nesting that is too deep, too many or too deeply nested steps, and
 * duplicate step ids are rejected with a [FlowParseException].
 */
object FlowParser {
  const val MAX_JSON_DEPTH = 128
  const val MAX_JSON_NODES = 500_000
  const val MAX_STEP_DEPTH = 32
  const val MAX_TOTAL_STEPS = 10_000

  val json = Json { ignoreUnknownKeys = true; isLenient = false }

  /** Decodes [text], or throws [FlowParseException] carrying every decoding and integrity problem. */
  fun parse(text: String): Flow {
    if (nestingExceeds(text, MAX_JSON_DEPTH))
      throw FlowParseException(listOf(ValidationIssue("", "document is nested too deeply")))
    val element = try {
      json.parseToJsonElement(text)
    } catch (_: StackOverflowError) {
      // The parser's recursion is limited only by the stack; the pre-scan above is the first
      // line of defence, and this catch the guarantee
      throw FlowParseException(listOf(ValidationIssue("", "document is nested too deeply")))
    } catch (e: SerializationException) {
      throw FlowParseException(listOf(ValidationIssue("", e.message ?: "invalid JSON")))
    }
    return parse(element)
  }

  /** Cheap scan of the raw text: true once `{`/`[` nesting outside of strings goes beyond [max]. */
  fun nestingExceeds(text: String, max: Int): Boolean {
    var depth = 0
    var inString = false
    var i = 0
    while (i < text.length) {
      val c = text[i]
      if (inString) {
        // A backslash skips the next character, so an escaped quote does not end the string and an
        // escaped brace is never counted.
        if (c == '\\') i++ else if (c == '"') inString = false
      } else when (c) {
        '"' -> inString = true
        '{', '[' -> if (++depth > max) return true
        '}', ']' -> depth--
        else -> {}
      }
      i++
    }
    return false
  }

  /** Bounds an in-memory [JsonElement] iteratively: `parse(JsonElement)` is public, so it cannot
   *  rely on the [String] entry point's pre-scan having run. Returns the problem, or null. */
  fun checkJsonBounds(element: JsonElement): String? {
    // An explicit stack keeps the walk from recursing, so a deep element cannot overflow the call
    // stack here.
    val stack = ArrayDeque<Pair<JsonElement, Int>>().apply { addLast(element to 1) }
    var nodes = 0
    while (stack.isNotEmpty()) {
      val (node, depth) = stack.removeLast()
      nodes++
      if (nodes > MAX_JSON_NODES) return "document is too large"
      val children = when (node) {
        is JsonObject -> node.values
        is JsonArray -> node
        else -> continue
      }
      // Depth is checked only for containers, so scalars at the limit are fine; a container at
      // depth 129 fails.
      if (depth > MAX_JSON_DEPTH) return "document is nested too deeply"
      // Children are counted when their parent is expanded, so scalars count toward the node limit
      // without ever being pushed.
      nodes += children.size
      for (child in children) {
        if (child is JsonObject || child is JsonArray) stack.addLast(child to depth + 1)
      }
    }
    return null
  }

  /** Checks step nesting depth and total step count; returns the problem, or null. */
  fun checkStepStructure(steps: List<Step>): String? {
    val pending = ArrayDeque<Pair<List<Step>, Int>>().apply { addLast(steps to 1) }
    var total = 0
    while (pending.isNotEmpty()) {
      val (current, depth) = pending.removeLast()
      // Depth is checked before counting, so a list sitting one level too deep fails on depth even
      // when the total is still small.
      if (depth > MAX_STEP_DEPTH) return "steps are nested more than $MAX_STEP_DEPTH levels deep"
      total += current.size
      // The running total is checked per list, stopping the walk once 10,000 steps are passed
      // instead of after the whole tree.
      if (total > MAX_TOTAL_STEPS) return "a flow can have at most $MAX_TOTAL_STEPS steps"
      current.forEach { step ->
        step.children().forEach { child -> pending.addLast(child to depth + 1) }
      }
    }
    return null
  }

  /** Decodes an already-parsed element, or throws [FlowParseException]. */
  fun parse(element: JsonElement): Flow {
    val issues = mutableListOf<ValidationIssue>()
    val obj = element as? JsonObject
      ?: throw FlowParseException(listOf(ValidationIssue("", "expected object")))
    // Bounds before structure
    checkJsonBounds(obj)?.let { throw FlowParseException(listOf(ValidationIssue("", it))) }
    val candidate = Reader(obj, "", issues).flow()
    if (issues.isNotEmpty() || candidate == null)
      throw FlowParseException(issues.ifEmpty { listOf(ValidationIssue("", "invalid flow")) })
    // Step nesting and count are checked before anything else walks the step graph
    checkStepStructure(candidate.steps)?.let {
      throw FlowParseException(listOf(ValidationIssue("steps", it)))
    }
    // This runs after the structure check because it walks the whole step tree, which the bounds
    // above keep finite and shallow.
    duplicateIds(candidate.steps).let {
      if (it.isNotEmpty())
        throw FlowParseException(it.map { id -> ValidationIssue("steps", "duplicate step id \"$id\"") })
    }
    return candidate
  }

  /** [parse], with any failure captured in the [Result]. */
  fun tryParse(element: JsonElement): Result<Flow> = runCatching { parse(element) }

  /** Ids used by more than one step anywhere in the tree, in first-repeat order. */
  fun duplicateIds(steps: List<Step>): List<String> {
    val seen = hashSetOf<String>()
    val dupes = linkedSetOf<String>()
    // A set keeps each repeated id once, so an id used three times is reported once.
    walkSteps(steps) { s, _, _ -> if (!seen.add(s.id)) dupes += s.id }
    return dupes.toList()
  }
}
