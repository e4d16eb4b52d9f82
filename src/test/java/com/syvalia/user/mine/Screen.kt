package com.syvalia.user.mine

import android.app.Activity
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.view.WheelView
import com.syvalia.user.TestEnv
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the wallet and custom-bus tests do on the app's screens the way a user does. */
internal object Screen {
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    fun click(a: Activity, id: Int) = check(a.findViewById<View>(id).performClick()) { "no click on $id" }

    /** Lets the app's threads and frames run until the list shows [n] rows (the footer not counted). */
    fun rows(list: SwipeRefreshRecyclerLayout, n: Int) =
        TestEnv.waitFor("$n rows (have ${list.adapter?.itemCount})") { list.adapter?.itemCount == n && !list.isRefreshing }

    /** Taps row [i] of the list as laid out on the screen. */
    fun tapRow(rv: RecyclerView, i: Int) {
        rv.scrollToPosition(i)
        var row: View? = null
        TestEnv.waitFor("row $i laid out") { TestEnv.advance(20); row = rv.findViewHolderForAdapterPosition(i)?.itemView; row != null }
        check(row!!.performClick())
    }

    /** Rows' texts of [id], as bound by the list's adapter. */
    fun rowTexts(rv: RecyclerView, id: Int): List<String> = (0 until rv.adapter!!.itemCount).mapNotNull { i ->
        val holder = rv.adapter!!.createViewHolder(rv, rv.adapter!!.getItemViewType(i))
        @Suppress("UNCHECKED_CAST")
        (rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, i)
        holder.itemView.findViewById<TextView>(id)?.text?.toString()
    }

    /** Turns a wheel to item [i], as a fling does. */
    fun spin(wheel: WheelView, i: Int) {
        TestEnv.advance(50)
        val h = ((wheel.getChildAt(0) as ViewGroup).getChildAt(0)).layoutParams.height
        wheel.scrollTo(0, i * h)
    }

    fun <T : DialogFragment> dialog(a: FragmentActivity, tag: String): T {
        @Suppress("UNCHECKED_CAST")
        TestEnv.waitFor("dialog $tag") { (a.supportFragmentManager.findFragmentByTag(tag) as T?)?.view != null }
        TestEnv.advance(50)
        @Suppress("UNCHECKED_CAST")
        return a.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** Hands what [started] set as its result back to [caller], as Android does when it finishes. */
    fun returnTo(caller: Activity, started: Activity) {
        check(started.isFinishing) { "${started.javaClass.simpleName} is still open" }
        val s = shadowOf(started)
        shadowOf(caller).receiveResult(started.intent, s.resultCode, s.resultIntent)
        TestEnv.settle(200)
    }
}
