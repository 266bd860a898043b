package com.velsatec.shell.config

/**
 * Button configuration data
 * Stores individual button settings from API
 */
data class ButtonConfig(
    val name: String,
    val url: String,
    val category: String,           // e.g. "basic", "prime"
    val keyRequirement: String,     // e.g. "basic", "premium"
    val isActive: Boolean
)
