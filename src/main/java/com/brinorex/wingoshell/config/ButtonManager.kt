/*
 * Keeps the button list last received from the server in memory and answers lookups by name.
 * updateButtonsFromServer builds a fresh list, fills defaults for missing fields, and swaps the
 * whole list in at once. Every query returns the first button whose name matches. An unknown name
 * gives an empty URL, false for both categories, and inactive.
 */
package com.brinorex.wingoshell.config

import org.json.JSONArray

object ButtonManager {
    private var buttons: List<ButtonConfig> = emptyList()
    
    fun updateButtonsFromServer(jsonArray: JSONArray) {
        val newButtons = mutableListOf<ButtonConfig>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            newButtons.add(
                ButtonConfig(
                    name = obj.optString("name", "Unknown"),
                    url = obj.optString("url", ""),
                    category = obj.optString("category", "basic"),
                    isActive = obj.optBoolean("is_active", true)
                )
            )
        }
        buttons = newButtons
    }
    
    fun getUrlForButton(name: String): String {
        return buttons.find { it.name == name }?.url ?: ""
    }
    
    fun isBasicButton(name: String): Boolean {
        return buttons.find { it.name == name }?.category == "basic"
    }
    
    fun isPrimeButton(name: String): Boolean {
        return buttons.find { it.name == name }?.category == "prime"
    }
    
    fun isButtonActive(name: String): Boolean {
        return buttons.find { it.name == name }?.isActive ?: false
    }
    
    fun getAllButtons(): List<ButtonConfig> = buttons
}
