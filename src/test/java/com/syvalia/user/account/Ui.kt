package com.syvalia.user.account

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.ui.SplashActivity
import com.syvalia.user.ui.login.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** What the account and home tests do on the app's screens, the way a user does. */
internal object Ui {
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Waits for the toast [text] (the io threads answer first). */
    fun seeToast(text: String) = TestEnv.waitFor("toast $text (last: ${toast()})") { toast() == text }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    /** Taps the view [id]; toasts shown before are forgotten, so the next toast seen is the tap's. */
    fun click(a: Activity, id: Int) {
        ShadowToast.reset()
        check(a.findViewById<View>(id).performClick()) { "no click on $id" }
    }

    /** Starts the app with no stored user and follows the splash screen to the login screen. */
    fun openLogin(): LoginActivity {
        SPUtils.instance().put("userId", -1).apply()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestEnv.advance(1600)
        return TestEnv.follow(splash, LoginActivity::class.java)
    }

    /** The next activity [a] started, without creating it. */
    fun started(a: Activity): Intent {
        var i: Intent? = null
        TestEnv.waitFor("${a.javaClass.simpleName} to start something") { i = shadowOf(a).nextStartedActivity; i != null }
        return i!!
    }

    fun startedClass(a: Activity) = started(a).component!!.className.substringAfterLast('.')

    fun <T : DialogFragment> dialog(a: FragmentActivity, tag: String): T {
        TestEnv.waitFor("dialog $tag") { a.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        @Suppress("UNCHECKED_CAST")
        return a.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** Answers the TipDialog [tag]: its message is returned, then OK (or cancel) is tapped. */
    fun answerTip(a: FragmentActivity, tag: String, ok: Boolean = true): String {
        val v = dialog<DialogFragment>(a, tag).view!!
        val msg = v.findViewById<TextView>(R.id.tv_msg).text.toString()
        v.findViewById<View>(if (ok) R.id.tv_ok else R.id.tv_cancel).performClick()
        TestEnv.settle(100)
        return msg
    }

    /** Hands what [started] set as its result back to [caller], as Android does when it finishes. */
    fun returnTo(caller: Activity, started: Activity) {
        check(started.isFinishing) { "${started.javaClass.simpleName} is still open" }
        val s = shadowOf(started)
        shadowOf(caller).receiveResult(started.intent, s.resultCode, s.resultIntent)
        TestEnv.settle(200)
    }

    /** Waits until the list shows [n] rows (header and footer not counted). */
    fun rows(list: SwipeRefreshRecyclerLayout, n: Int) =
        TestEnv.waitFor("$n rows") { (list.adapter as? cn.sinata.xldutils.adapter.HFRecyclerAdapter<*>)?.mData?.size == n && !list.isRefreshing }

    /** Taps row [i] (adapter position) of the list as laid out on the screen. */
    fun tapRow(rv: RecyclerView, i: Int) {
        rv.scrollToPosition(i)
        var row: View? = null
        TestEnv.waitFor("row $i laid out") { TestEnv.advance(20); row = rv.findViewHolderForAdapterPosition(i)?.itemView; row != null }
        check(row!!.performClick())
    }

    /** The page an H5 screen loads, fetched from the server stand-in. */
    fun page(url: String) = URL(url).readText()
}
