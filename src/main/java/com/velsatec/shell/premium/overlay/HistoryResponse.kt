/*
 * Top level of the getHistory reply, whose data field holds the HistoryData.
 */
package com.velsatec.shell.premium.overlay

data class HistoryResponse(
    val data: HistoryData
)
