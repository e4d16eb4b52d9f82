/*
 * Shows a brand picker. initView sets up the list and the side letter bar and starts the brand
 * request, whose subscriber fills datas grouped by letter. Tapping a row returns that brand's name
 * and id to the caller. Touching a letter on the side bar scrolls to the first brand with that
 * initial.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.Brand
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.BrandAdapter
import kotlinx.android.synthetic.main.activity_brand_list.*

class ChooseBrandActivity : TransparentStatusBarActivity() {
    override fun setContentView(): Int {
        return R.layout.activity_brand_list
    }

    // Only BrandListSubscriber fills this list. The adapter holds this same list, so it is changed
    // in place rather than replaced.
    val datas = arrayListOf<Brand>()
    internal val adapter by lazy {
        BrandAdapter(datas)
    }

    // The order of this list sets the display order of brands, and brands whose initials are not
    // in it are never shown.
    public val index = arrayListOf<String>("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    private var key = ""

    override fun initClick() {
        adapter.setOnItemClickListener { view, i ->
            setResult(Activity.RESULT_OK, intent.putExtra("name", datas[i].name).putExtra("id", datas[i].id))
            finish()
        }
    }

    override fun initView() {
        setTitle("选择车辆品牌")
        lv_bran.setLayoutManager(LinearLayoutManager(this))
        // Mode None turns off refresh and load-more, since the brand request takes no page and
        // returns the whole list at once.
        lv_bran.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        lv_bran.setAdapter(adapter)
        getData()
        side_bar.setOnSelectIndexItemListener {
            // The linear search stops at the first brand with the touched letter. Because datas is
            // grouped by letter, that brand starts the group. If no brand has the letter, nothing
            // scrolls.
            for (i in datas.indices) {
                if (it == datas[i].initial) {
                    (lv_bran.mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i, 0)
                    break
                }
            }
        }
    }

    private fun getData() {
        HttpManager.getBrandList()
                .defaultScheduler()
                .subscribe(BrandListSubscriber(this, true, this, this))
    }
}
