/*
 * Tests the session filter grammar. OperatorParser maps operator words to FilterOperator values,
 * and FilterParser turns a JSON array into criteria while counting the entries it skips.
 * FilterEvaluator checks those criteria against a SessionSummary built by
 * EventFilterFactory.buildFilter, and CrashFilterEngineFactory builds an engine from the crash
 * rules. `summary` builds the summary, with screens as StringEntry items and events as type-2
 * entries, and `evaluate` parses and evaluates in one step.
 */
package com.uxcam.internals

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterGrammarTest {

    private fun summary(duration: Int = 30, interactions: Int = 5, crashed: Boolean = false,
                        screens: List<String> = listOf(" Home"), events: List<String> = listOf("Buy")) =
        EventFilterFactory.buildFilter(duration, interactions, crashed,
            ArrayList(screens.map { StringEntry(it) } + events.map { entry(2, it) }))

    private fun entry(type: Int, value: String) = object : TypedEntry {
        override fun getType() = type
        override fun getValue() = value
    }

    private fun evaluate(filters: String, summary: SessionSummary) =
        FilterEvaluator(FilterParser().parse(JSONArray(filters)).criteria).evaluate(summary)

    @Test
    fun operatorSymbolsParseCaseInsensitively() {
        assertEquals(FilterOperator.EQUALS, OperatorParser.parseOperator("eq"))
        assertEquals(FilterOperator.EQUALS, OperatorParser.parseOperator("IS"))
        assertEquals(FilterOperator.NOT_EQUALS, OperatorParser.parseOperator("neq"))
        assertEquals(FilterOperator.NOT_EQUALS, OperatorParser.parseOperator("IsNot"))
        assertEquals(FilterOperator.GTEQ, OperatorParser.parseOperator("gteq"))
        assertEquals(FilterOperator.LTEQ, OperatorParser.parseOperator("lteq"))
        assertEquals(FilterOperator.BETWEEN, OperatorParser.parseOperator("GT&LT"))
        // An unknown operator gives null instead of throwing.
        assertNull(OperatorParser.parseOperator("contains"))
    }

    @Test
    fun invalidFiltersAreSkippedAndTheRestKept() {
        val parsed = FilterParser().parse(JSONArray("""[
            {"attribute":"duration","operator":"gt","value":[10]},
            {"attribute":"isCrashed","operator":"gt","value":[true]},
            {"attribute":"height","operator":"eq","value":[1]},
            {"attribute":"duration","operator":"between","value":[1]},
            {"attribute":"duration","operator":"gt&lt","value":[1]},
            {"attribute":"screen","operator":"is","value":[]},
            {"attribute":"event","operator":"gt","value":["a"]},
            "text",
            {"attribute":"screen","operator":"isnot","value":["Login"]}]"""))
        // Of the nine entries, only the first duration rule and the last screen rule are kept. The
        // other seven, counted as skipped, are: gt on isCrashed, an unknown attribute, between and
        // gt&lt each with one value, "is" with no values, gt on an event name, and a bare string.
        assertEquals(2, parsed.criteria.size)
        assertEquals(7, parsed.skippedCount)
    }

    @Test
    fun numericComparisonsOnDurationAndInteractions() {
        val s = summary(duration = 30, interactions = 5)
        // 30 > 29, 30 ≤ 30, 4 < 5 < 6, and 5 ≠ 6 even when the 6 is given as a string.
        assertTrue(evaluate("""[{"attribute":"duration","operator":"gt","value":[29]},
            {"attribute":"duration","operator":"lteq","value":[30]},
            {"attribute":"noOfInteraction","operator":"gt&lt","value":[4, 6]},
            {"attribute":"noOfInteraction","operator":"neq","value":["6"]}]""", s).passed)
        // BETWEEN excludes its bounds; failures list the orders (ids) of the failed criteria.
        val result = evaluate("""[{"attribute":"noOfInteraction","operator":"gt&lt","value":[5, 9]},
            {"attribute":"duration","operator":"lt","value":[30]},
            {"attribute":"duration","operator":"gteq","value":[30]}]""", s)
        // The first two criteria fail: 5 is a bound of (5, 9), and 30 is not below 30. The third
        // holds, since 30 ≥ 30.
        assertFalse(result.passed)
        assertEquals(listOf(1, 2), result.failureReasons)
    }

    @Test
    fun screenAndEventConditionsMatchNormalisedNames() {
        // The screen " Home " with spaces matches "HOME", and the event "Buy" matches "buy".
        val s = summary(screens = listOf(" Home ", "Cart"), events = listOf("Buy"))
        assertTrue(evaluate("""[{"attribute":"screen","operator":"is","value":["HOME","Other"]},
            {"attribute":"event","operator":"is","value":["buy"]},
            {"attribute":"screen","operator":"isnot","value":["Login"]}]""", s).passed)
        // Both criteria fail: "Buy" is among the events, and no screen is "Login".
        val result = evaluate("""[{"attribute":"event","operator":"isnot","value":["Buy"]},
            {"attribute":"screen","operator":"is","value":["Login"]}]""", s)
        assertEquals(listOf(4, 5), result.failureReasons)
        // Screen names equal ignoring case are one entry in a set too.
        assertEquals(1, hashSetOf(StringEntry("Home"), StringEntry("HOME")).size)
    }

    @Test
    fun crashEngineKeepsOnlyCrashRules() {
        val filters = JSONArray("""[{"attribute":"isCrashed","operator":"is","value":[true]},
            {"attribute":"duration","operator":"gt","value":[1000]}]""")
        val engine = CrashFilterEngineFactory.buildCrashEngine(filters)
        // The crash rule holds, and the duration rule over 1000 is not kept, so a 1-second crashed
        // session passes.
        assertTrue(engine.evaluate(summary(crashed = true, duration = 1)).passed)
        assertEquals(listOf(3), engine.evaluate(summary(crashed = false)).failureReasons)
        // With null filters, the engine passes every session.
        assertTrue(CrashFilterEngineFactory.buildCrashEngine(null).evaluate(summary()).passed)
    }
}
