/*
 * Holds fixed server configurations as shared singleton values, a production and a test config,
 * each with a host, auth port and four channels. Color.parseColor turns the hex strings into ARGB
 * ints once, when the object first initializes.
 */
package com.dalsatra.mobile

import android.graphics.Color

/**
 * Known server configs.
 */
object ServerList {

    /**
     * Production server
     */
    val PRODUCTION = ServerConfig(
        name = "Realm.example",
        nameColor = Color.parseColor("#FFD500"),
        host = "203.0.113.10",
        authPort = 30001,
        channels = listOf(
            ChannelInfo("CH-1", 30003),
            ChannelInfo("CH-2", 30007),
            ChannelInfo("CH-3", 30011),
            ChannelInfo("CH-4", 30015)
        )
    )

    // Test server; not part of ALL
    val TEST = ServerConfig(
        name = "[TEST] Realm.example",
        nameColor = Color.parseColor("#00FFFF"),
        host = "203.0.113.20",
        authPort = 30001,
        channels = listOf(
            ChannelInfo("TEST-CH1", 30003),
            ChannelInfo("TEST-CH2", 30007),
            ChannelInfo("TEST-CH3", 30011),
            ChannelInfo("TEST-CH4", 30015)
        )
    )

    /**
     * Object properties initialize in declaration order, so PRODUCTION is already built here and
     * the list never holds null.
     */
    val ALL: List<ServerConfig> = listOf(PRODUCTION)

    /**
     * This is the same instance as PRODUCTION, so a reference comparison between the two is true.
     */
    val DEFAULT: ServerConfig = PRODUCTION
}
