// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2.RxPermissions): grants what the host has granted, else asks.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val activity: FragmentActivity) {

    /** Emits true when every permission is granted. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            Observable.just(true)
        } else {
            fragment().ask(arrayOf(*permissions))
        }
    }

    private fun fragment(): RxPermissionsFragment {
        val fm = activity.supportFragmentManager
        var f = fm.findFragmentByTag(TAG) as RxPermissionsFragment?
        if (f == null) {
            f = RxPermissionsFragment()
            fm.beginTransaction().add(f, TAG).commitNow()
        }
        return f
    }

    companion object {
        private const val TAG = "RxPermissions"
    }
}

/** Headless fragment that asks the system and hands back the answer. */
class RxPermissionsFragment : Fragment() {
    private var result: PublishSubject<Boolean>? = null

    fun ask(permissions: Array<String>): Observable<Boolean> {
        val subject = PublishSubject.create<Boolean>()
        // Only one request is tracked here: a second ask before the answer replaces the pending
        // subject, so the first subscriber never hears back, unlike RxPermissions, which keeps a
        // subject per permission.
        result = subject
        requestPermissions(permissions, REQUEST_CODE)
        return subject
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val subject = result ?: return
        result = null
        subject.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        subject.onComplete()
    }

    companion object {
        private const val REQUEST_CODE = 42
    }
}
