package ru.syrelia.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every view of the activity's window, depth first. */
fun all(activity: Activity): List<View> {
    fun walk(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
    return walk(activity.window.decorView)
}

inline fun <reified T : View> views(activity: Activity) = all(activity).filterIsInstance<T>()

fun texts(activity: Activity) = views<TextView>(activity).map { it.text.toString() }

/** Clicks the text view that reads exactly [text]. */
fun click(activity: Activity, text: String) {
    views<TextView>(activity).single { it.text.toString() == text }.performClick()
}
