/*
 * Checks evalExpr and interpolate against one environment where n is 4, name is "Ada" and xs is
 * [1, 2, 3]: results, error messages and size limits.
 */
package com.calnoro.autoflow.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ExprTest {
    private val env = ExprEnv(mapOf("n" to Value.Num(4.0), "name" to Value.Str("Ada"), "xs" to Value.list(Value.Num(1.0), Value.Num(2.0), Value.Num(3.0))))

    private fun eval(src: String) = evalExpr(src, env)

    private fun error(src: String): String = assertThrows(ExprError::class.java) { eval(src) }.message!!

    @Test
    fun evaluatesOperatorsFunctionsAndIndexes() {
        // Multiplication binds first: 2 + 4 * 3 = 14.
        assertEquals(Value.Num(14.0), eval("2 + n * 3"))
        assertEquals(Value.Num(-5.0), eval("1 - 2 - n"))
        // With a string operand, + concatenates, and 4 prints without a decimal.
        assertEquals(Value.Str("Ada4"), eval("name + n"))
        assertEquals(Value.Num(3.0), eval("xs[-1]"))
        assertEquals(Value.Str("d"), eval("name[1]"))
        // || binds tighter than ?:, so (4 > 3 || false) picks 1.
        assertEquals(Value.Num(1.0), eval("n > 3 || false ? 1 : 2"))
        // && stops at the falsy 0 and returns it, so the unknown variable missing is never read.
        assertEquals(Value.Num(0.0), eval("0 && missing"))
        // The tie at 1.25 rounds up to 1.3.
        assertEquals(Value.Num(1.3), eval("round(1.25, 1)"))
        // contains matches the string '2' to the number 2.
        assertEquals(Value.TRUE, eval("contains(xs, '2') && upper(name) == 'ADA'"))
        assertEquals(Value.Str("1-2-3"), eval("join(xs, '-')"))
        assertEquals(Value.Num(-3.0), eval("-xs[2]"))
        assertEquals(Value.FALSE, eval("!xs[0]"))
        // Going from 2^53 to two higher gives two items, so the end is excluded even where doubles
        // cannot step by one.
        assertEquals(Value.Num(2.0), eval("len(range(9007199254740992, 9007199254740994))"))
    }

    @Test
    fun reportsErrorsWithTheirCause() {
        assertEquals("unknown variable \"nope\"", error("nope + 1"))
        assertEquals("unknown function \"nope()\"", error("nope(1)"))
        assertEquals("division by zero", error("n / 0"))
        assertEquals("unterminated string", error("'abc"))
        // The stray second number is echoed in its number form, 2.0.
        assertEquals("unexpected \"2.0\"", error("1 2"))
        assertEquals("expression too deep", error("(".repeat(80) + "1" + ")".repeat(80)))
        assertEquals("expression too deep", error("-".repeat(80) + "1"))
        assertEquals("expression too long", error("1+".repeat(1001) + "1"))
        assertEquals("\"abc\" is not a number", error("num('abc')"))
        assertEquals("pattern too complex", error("matches(name, '(a+)+')"))
        assertEquals("len() expects 1 argument(s)", error("len()"))
    }

    @Test
    fun interpolatesPlaceholdersAndSecrets() {
        val secrets = mapOf("token" to "t0k")
        assertEquals("Hi Ada, 8", interpolate("Hi {{ name }}, {{n * 2}}", env))
        assertEquals("key=t0k", interpolate("key={{secret: token}}", env, secret = secrets::get))
        // The mask is four bullets whatever the secret's length; t0k has three characters.
        assertEquals("key=\u2022\u2022\u2022\u2022", interpolate("key={{secret:token}}", env, maskSecrets = true, secret = secrets::get))
        // Empty braces and single braces are left as text.
        assertEquals("{{}} and {x}", interpolate("{{}} and {x}", env))
        val missing = assertThrows(ExprError::class.java) { interpolate("{{secret:other}}", env, secret = secrets::get) }
        assertEquals("secret \"other\" is not available on this device", missing.message)
    }
}
