/*
 * Keeps the button list received from the server in memory and answers lookups about single
 * buttons by exact name. updateButtonsFromServer replaces the whole list. Every query scans the
 * list for the first button with that name, so duplicate names resolve to the earliest entry, and
 * every lookup misses before the first update.
 */
package com.velsatec.shell.config

import org.json.JSONArray

/**
 * Button Manager - Central hub for getting button configurations
 * All button-related data should go through this manager
 */
object ButtonManager {

    private var buttons: List<ButtonConfig> = emptyList()

    /**
     * Populate button data from the server response
     */
    fun updateButtonsFromServer(jsonArray: JSONArray) {
        // The new list is built separately and assigned only at the end, so if getJSONObject
        // throws on a non-object entry part-way through, the previous list stays in place.
        val newButtons = mutableListOf<ButtonConfig>()

        for (i in 0 until jsonArray.length()) {
            val buttonJson = jsonArray.getJSONObject(i)
            val button = ButtonConfig(
                name = buttonJson.optString("name", "Unknown"),
                url = buttonJson.optString("url", ""),
                category = buttonJson.optString("category", "basic"),
                keyRequirement = buttonJson.optString("key_requirement", "premium"),
                isActive = buttonJson.optBoolean("is_active", true)
            )
            newButtons.add(button)
        }

        buttons = newButtons
    }

    /**
     * Get URL for a specific button
     */
    fun getUrlForButton(name: String): String {
        return buttons.firstOrNull { it.name == name }?.url ?: ""
    }

    /**
     * Check if a button is basic category
     */
    fun isBasicButton(name: String): Boolean {
        return buttons.firstOrNull { it.name == name }?.category == "basic"
    }

    /**
     * Check if a button is prime category
     */
    fun isPrimeButton(name: String): Boolean {
        return buttons.firstOrNull { it.name == name }?.category == "prime"
    }

    /**
     * Check if a button requires a premium key
     */
    fun requiresPremiumKey(name: String): Boolean {
        // An unknown name yields null, and null != "basic" is true, so unlisted buttons count as
        // needing a premium key; a missing key_requirement also defaults to "premium".
        return buttons.firstOrNull { it.name == name }?.keyRequirement != "basic"
    }

    /**
     * Check if a button is active
     */
    fun isButtonActive(name: String): Boolean {
        // Unknown names count as inactive, while a listed button without is_active defaults to
        // active.
        return buttons.firstOrNull { it.name == name }?.isActive ?: false
    }

    /**
     * Get all buttons
     */
    fun getAllButtons(): List<ButtonConfig> {
        return buttons
    }
}
