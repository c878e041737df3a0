package com.dalsatra.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Item icons by vnum: "<vnum>.png" of the patcher's asset dir, read through the engine once it
 * knows that dir, else straight from the dir. A loaded icon is kept; a missing one is null.
 */
object ItemIconCache {

    private var assetDir: String? = null
    @Volatile private var nativeReady = false
    private val icons = HashMap<Int, Bitmap>()

    fun setExternalAssetDir(dir: String) { assetDir = dir }

    fun setNativeReady() { nativeReady = true }

    @Synchronized
    fun getIcon(vnum: Int): Bitmap? {
        icons[vnum]?.let { return it }
        val name = "$vnum.png"
        val data = try {
            if (nativeReady) NativeBridge.readAssetFile(name)
            else assetDir?.let { File(it, name) }?.takeIf { it.isFile }?.readBytes()
        } catch (_: Exception) { null } ?: return null
        return BitmapFactory.decodeByteArray(data, 0, data.size)?.also { icons[vnum] = it }
    }
}
