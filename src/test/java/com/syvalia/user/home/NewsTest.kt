/*
 * Tests the news tab: the paged list, its recommended banner, pull-to-refresh and opening an
 * article from the list or the banner. Each test launches MainActivity, switches to tab 1 and
 * reads the NewsFragment's list through its NewsAdapter's mData. Two private fields of
 * SwipeRefreshRecyclerLayout are read by reflection: the footer text and the refresh listener.
 * Calling onLoadMore on that listener takes the place of scrolling to the end. Article pages are
 * fetched by their URL and checked for their text.
 */
package com.syvalia.user.home

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.stub.News
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.account.Ui
import com.syvalia.user.network.Apis
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.news.NewsFragment
import com.syvalia.user.ui.news.adapter.NewsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** News jobs H2 and H3: the paged list with its recommended banner, and an article. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    @Before
    fun setUp() = TestEnv.start()

    /**
     * Switches to tab 1 before looking up the fragment, so the NewsFragment is attached and has a
     * view.
     */
    private fun news(main: MainActivity): View {
        main.switchTab(1)
        return main.supportFragmentManager.fragments.first { it is NewsFragment }.view!!
    }

    /** What the list's footer says ("" when it shows none). */
    private fun footer(list: SwipeRefreshRecyclerLayout) =
        SwipeRefreshRecyclerLayout::class.java.getDeclaredField("loadMoreText").apply { isAccessible = true }.get(list) as String

    /** Scrolling to the end of the list, as the list reports it to its listener (Robolectric has no fling). */
    private fun loadMore(list: SwipeRefreshRecyclerLayout) =
        (SwipeRefreshRecyclerLayout::class.java.getDeclaredField("onRefreshListener").apply { isAccessible = true }
            .get(list) as SwipeRefreshRecyclerLayout.OnRefreshListener).onLoadMore()

    @Test
    fun pagedListWithBannerAndRefresh() {
        // Adds 21 Yibin items (ids 1001 to 1021, city 2) to the seed news. The id check keeps a
        // second run in the same process from adding them twice. With the one existing Yibin item,
        // the city has 22 news items.
        val all = StubServer.store.seed.news as MutableList<News>
        if (all.none { it.id >= 1000 }) (1..21).forEach {
            // Each higher number gets a later time. In the list, item 21 comes right after the
            // carpool item and item 1 comes last.
            all.add(News(1000 + it, 2, "宜宾资讯$it", "第${it}条", "/stub/files/news-x$it.png", "2024-02-%02d 08:00:00".format(it), 0, 5))
        }
        System.setProperty("amap.location", "28.77209,104.63093,0831,宜宾市")
        val view = news(TestEnv.launchMain("13950000010"))
        val list = view.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_news)
        val items = (list.adapter as NewsAdapter).mData
        Ui.rows(list, 20)
        TestEnv.settle(1500) // the tab loads page 1 when selected and on first show; let both answers land
        assertEquals("宜宾实时拼车上线", items[0].title)
        assertEquals("宜宾资讯21", items[1].title)
        val banner = view.findViewById<ViewGroup>(R.id.ll_banner)
        // The banner holds one recommended item, and its title matches the first list item.
        TestEnv.waitFor("banner") { banner.childCount == 1 }
        assertEquals("宜宾实时拼车上线", banner.getChildAt(0).findViewById<TextView>(R.id.tv_title).text.toString())

        // Page 1 held 20 rows. Page 2 adds the remaining 2, for 22 in all, ending with item 1.
        loadMore(list)
        Ui.rows(list, 22)
        assertEquals("宜宾资讯1", items.last().title)
        // A third load finds nothing new: the footer shows the end text and the list keeps 22
        // items.
        loadMore(list)
        TestEnv.waitFor("end of list") { footer(list) == "没有更多了" }
        assertEquals(22, items.size)
        // A pull reloads page 1, which gives 20 rows again and clears the footer to an empty
        // string.
        TestEnv.pull(list)
        Ui.rows(list, 20)
        assertEquals("", footer(list))
    }

    @Test
    fun openArticleFromListAndBanner() {
        val main = TestEnv.launchMain("13950000011")
        val view = news(main)
        val list = view.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_news)
        Ui.rows(list, 4)
        Ui.tapRow(list.mRecyclerView, 1)
        val article = Ui.started(main)
        assertEquals("城乡班车开通新线路", article.getStringExtra("title"))
        // The article URL is NEWS_DETAIL followed by the news id, here 1.
        assertEquals(Apis.NEWS_DETAIL + 1, article.getStringExtra("url"))
        assertTrue(Ui.page(Apis.NEWS_DETAIL + 1).contains("泸州至合江城乡班车每日增开6个班次。"))

        val banner = view.findViewById<ViewGroup>(R.id.ll_banner)
        // Luzhou's banner has two items. The second one opens news id 3.
        TestEnv.waitFor("banner") { banner.childCount == 2 }
        banner.getChildAt(1).performClick()
        assertEquals(Apis.NEWS_DETAIL + 3, Ui.started(main).getStringExtra("url"))
    }
}
