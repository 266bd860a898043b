/*
 * Wraps the list of HistoryItem entries inside a getHistory reply.
 */
package com.velsatec.shell.premium.overlay

data class HistoryData(
    val list: List<HistoryItem>
)
