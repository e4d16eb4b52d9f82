package com.syvalia.user.lines

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.syvalia.user.TestEnv
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Taps, typing, lists and picker round trips on the app's own views, for the line-ticket tests. */
object LinesKit {
    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    fun tap(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        TestEnv.waitFor("idle") { true }
    }

    fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    fun search(a: Activity, id: Int, s: String) {
        type(a, id, s)
        a.findViewById<EditText>(id).requestFocus()
        shadowOf(a).setCurrentFocus(a.findViewById(id))
        a.findViewById<EditText>(id).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    fun assertMatches(re: String, actual: String) = org.junit.Assert.assertTrue(actual, actual.matches(Regex(re)))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun waitToast(s: String) = TestEnv.waitFor("toast $s") { toast() == s }

    /** The first RecyclerView in [a]'s layout under the view [id], laid out so its rows exist. */
    fun list(a: Activity, id: Int): RecyclerView {
        val rv = find(a.findViewById(id)) ?: error("no list")
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        return rv
    }

    /** Texts of row [i] of the list under [id] (the adapter's rows, header first when there is one). */
    fun row(a: Activity, id: Int, i: Int): View = list(a, id).findViewHolderForAdapterPosition(i)!!.itemView

    fun rowText(a: Activity, id: Int, i: Int): String =
        list(a, id).findViewHolderForAdapterPosition(i)?.itemView?.let { texts(it).joinToString(" ") } ?: ""

    fun count(a: Activity, id: Int): Int = list(a, id).adapter!!.itemCount

    fun tapRow(a: Activity, id: Int, i: Int) {
        row(a, id, i).performClick()
        TestEnv.waitFor("idle") { true }
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }
        else -> listOf()
    }

    private fun find(v: View): RecyclerView? = when (v) {
        is RecyclerView -> v
        is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    fun <T : DialogFragment> dialog(a: FragmentActivity, tag: String): T {
        TestEnv.waitFor("dialog $tag") { a.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        @Suppress("UNCHECKED_CAST")
        return a.supportFragmentManager.findFragmentByTag(tag) as T
    }

    fun tapIn(d: DialogFragment, id: Int) {
        d.view!!.findViewById<View>(id).performClick()
        TestEnv.waitFor("idle") { true }
    }

    /** Another party's request to the server stand-in (a passenger who is not the one under test); returns the answer. */
    fun post(path: String, form: String): String {
        val c = java.net.URL(com.syvalia.stub.StubServer.baseUrl + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.write(form.toByteArray())
        return c.inputStream.reader().readText()
    }

    fun userId(phone: String) = com.syvalia.user.network.HttpManager.login(phone, "0830").blockingFirst().data!!.userId

    /** The activity [from] started, created from its intent, with that intent. */
    fun <T : Activity> open(from: Activity, type: Class<T>): Pair<T, Intent> {
        var intent: Intent? = null
        TestEnv.waitFor("${from.javaClass.simpleName} to start ${type.simpleName}") {
            intent = intent ?: shadowOf(from).nextStartedActivity
            intent != null
        }
        check(intent!!.component!!.className == type.name) { "started ${intent!!.component!!.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup().get() to intent!!
    }

    /** The list variant, as [phone]'s home [tile] opens the map variant and its title bar's 列表 opens the list. */
    fun noMap(phone: String, tile: Int): com.syvalia.user.ui.home.CityCountryTicketWithoutMapActivity {
        val main = TestEnv.launchMain(phone)
        tap(main, tile)
        val (map, _) = open(main, com.syvalia.user.ui.home.CityCountryTicketActivity::class.java)
        org.junit.Assert.assertEquals("列表", map.titleBar.getRightButton(0).text.toString())
        map.titleBar.getRightButton(0).performClick()
        return open(map, com.syvalia.user.ui.home.CityCountryTicketWithoutMapActivity::class.java).first
    }

    /** Opens the picker [from] started, lets [act] choose in it, and hands its result back to [from]. */
    fun <T : Activity> pick(from: Activity, type: Class<T>, act: (T) -> Unit): T {
        val (picker, intent) = open(from, type)
        act(picker)
        TestEnv.waitFor("${type.simpleName} to finish") { picker.isFinishing }
        shadowOf(from).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        TestEnv.waitFor("idle") { true }
        return picker
    }
}
