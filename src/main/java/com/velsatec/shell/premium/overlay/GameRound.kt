/*
 * One round's issueNumber, with its startTime and endTime held as Long values.
 */
package com.velsatec.shell.premium.overlay

data class GameRound(
    val issueNumber: String,
    val startTime: Long,
    val endTime: Long
)
