/*
 * Launches MainActivity with the package's launch intent, which must exist, and checks the home
 * screen it draws: the app name, the pick button, the version label, a hint about sharing and the
 * launcher icon.
 */
package ru.syrelia.app

import android.content.Intent
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherStartsHomeScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val shown = texts(activity)
        assertTrue(shown.toString(), shown.containsAll(listOf("SyreLia", "Выбрать файлы", "бета 0.7.1")))
        assertTrue(shown.any { it.startsWith("Или «Поделиться»") })
        // The screen must hold exactly one ImageView, and its drawable must come from the round
        // launcher icon resource.
        val icon = views<ImageView>(activity).single().drawable
        assertEquals(R.mipmap.ic_launcher_round, shadowOf(icon).createdFromResId)
    }
}
