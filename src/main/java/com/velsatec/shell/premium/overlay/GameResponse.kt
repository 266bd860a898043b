/*
 * Shape of the getGameState reply, holding the previous, current and next rounds.
 */
package com.velsatec.shell.premium.overlay

data class GameResponse(
    val gameCode: String,
    val intervalMinute: Double,
    val state: Int,
    val previous: GameRound,
    val current: GameRound,
    val next: GameRound
)
