/*
 * One past result: its issueNumber plus number and color, all kept as strings.
 */
package com.velsatec.shell.premium.overlay

data class HistoryItem(
    val issueNumber: String,
    val number: String,
    val color: String
)
