/*
 * Holds one server-defined button: its label, target URL, category and active flag.
 */
package com.brinorex.wingoshell.config

data class ButtonConfig(
    val name: String,
    val url: String,
    val category: String, // "prime" or "basic"
    val isActive: Boolean
)
