package com.dalsatra.mobile

/**
 * Model of a Metin2 server/auth configuration.
 */

data class ServerConfig(
    val name: String,
    val nameColor: Int,         // ARGB color int for the server name
    val host: String,
    val authPort: Int,
    val channels: List<ChannelInfo>
)
