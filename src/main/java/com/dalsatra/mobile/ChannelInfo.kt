/*
 * Holds a channel's name and port number, compared by value.
 */
package com.dalsatra.mobile

data class ChannelInfo(val name: String, val port: Int)
