package com.dalsatra.mobile

/**
 * ServerConfig.kt
 *
 * Model of a Metin2 server/auth configuration.
 * Signature: data class ServerConfig(name:String, nameColor:Int, host:String, authPort:Int, channels:List<ChannelInfo>).
 */

data class ServerConfig(
    val name: String,
    val nameColor: Int,         // ARGB color int for the server name
    val host: String,
    val authPort: Int,
    val channels: List<ChannelInfo>
)
