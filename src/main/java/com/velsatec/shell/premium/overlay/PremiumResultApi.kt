/*
 * Retrofit interface declaring two suspend GET calls, each mapped onto a reply type.
 */
package com.velsatec.shell.premium.overlay

import retrofit2.http.GET

interface PremiumResultApi {

    /**
     * Both paths are relative, so they resolve against the Retrofit base URL.
     */
    @GET("WinGo/WinGo_1M.json")
    suspend fun getGameState(): GameResponse

    @GET("WinGo/WinGo_1M/GetHistoryIssuePage.json")
    suspend fun getHistory(): HistoryResponse
}
