/*
 * Shows the user's trips as two tabs in a view pager, with taxi orders first and hitch orders
 * second.
 */
package com.syvalia.user.ui.mine

import android.support.v4.app.Fragment
import com.syvalia.user.R
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.hitchride.HitchOrderFragment
import com.syvalia.user.ui.taxi.TaxiOrderFragment
import kotlinx.android.synthetic.main.activity_my_order.*

class MyTripActivity : TransparentStatusBarActivity() {
    override fun initClick() {}
    override fun setContentView(): Int {
        return R.layout.activity_my_order
    }

    private val index by lazy {
        // This is the tab to open first, 0 when the extra is absent. 0 is the taxi tab and 1 the
        // hitch tab, following the order the fragments are added.
        intent.getIntExtra("index", 0)
    }
    private val fragments = ArrayList<Fragment>()
    override fun initView() {
        setTitle("我的行程")
        fragments.add(TaxiOrderFragment())
        fragments.add(HitchOrderFragment())
        // Titles are matched to fragments by position.
        tabLayout.setViewPager(view_pager, arrayOf("出租车", "顺风车"), this, fragments)
        tabLayout.setCurrentTab(index)
    }
}
