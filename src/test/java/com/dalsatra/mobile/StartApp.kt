package com.dalsatra.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import com.sun.net.httpserver.SimpleFileServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The README's start command (mvn test -Dtest=StartApp): serves stubs/patchserver on 127.0.0.1,
 * points the patcher at it, launches the app as Android's launcher would and follows it to the
 * login screen, saving a PNG of each screen under target/screens; it tells whether the login music plays.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile.also { it.parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $file")
    }

    @Test fun start() {
        val server = SimpleFileServer.createFileServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
            File("stubs/patchserver").absoluteFile.toPath(), SimpleFileServer.OutputLevel.INFO).also { it.start() }
        System.setProperty("dalsatra.patcher.url", "http://127.0.0.1:${server.address.port}")
        // The host's part of playing sound: Robolectric's player plays once it is told the media's length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        var music: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { player, _ -> music = player }
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        val patcher = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java),
            launcher.setClassName(app, info.name)).setup().get()
        screenshot(patcher, "1-patcher")
        var next: Intent? = null
        waitFor("the patcher to start the game", 30000) { next = shadowOf(patcher).nextStartedActivity; next != null }
        screenshot(patcher, "2-patcher-done")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        screenshot(main, "3-login")
        assertTrue(main.window.decorView.hasText("ZALOGUJ"))
        println("Login music playing: ${music?.isPlaying == true}")
        server.stop(0)
    }
}
