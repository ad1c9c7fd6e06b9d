package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray

/**
 * Parses a JSONArray to filter criteria
 * Handles batch parsing and error collection
 */
class FilterParser {

    private val factory = FilterFactory()

    /**
     * Parses a JSONArray of filters
     *
     * @param jsonArray JSONArray containing filter definitions
     * @return ParsedFilters with successfully parsed criteria and skipped count
     */
    fun parse(jsonArray: JSONArray?): ParsedFilters {
        // Null and empty input both yield no criteria and zero skipped, and nothing is logged.
        if (jsonArray == null || jsonArray.length() == 0) {
            return ParsedFilters(emptyList(), 0)
        }

        val criteria = mutableListOf<FilterCriterion>()
        var skippedCount = 0

        // Non-object entries and factory skips each add one to skippedCount. Parsed criteria keep
        // their array order.
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.optJSONObject(i)
            if (jsonObject == null) {
                Verbose.debugD("Skipped filter at index $i: not a JSON object")
                skippedCount++
                continue
            }

            // Results other than FilterParsed or FilterSkipped are neither kept nor counted.
            when (val result = factory.parseFilter(jsonObject)) {
                is FilterParsed -> {
                    criteria.add(result.criterion)
                    Verbose.debugD("Parsed filter: ${result.criterion.condition} (total: ${criteria.size})")
                }
                is FilterSkipped -> {
                    Verbose.debugD("Skipped filter at index $i: ${result.reason}")
                    skippedCount++
                }
                else -> {
                }
            }
        }

        Verbose.debugI("Parsed ${criteria.size} filters, skipped $skippedCount (total: ${jsonArray.length()})")
        return ParsedFilters(criteria, skippedCount)
    }
}
