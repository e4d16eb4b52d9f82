package com.syvalia.user

import android.support.v4.view.ViewPager
import com.syvalia.user.ui.SplashActivity
import com.syvalia.user.ui.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: `mvn -q test -Dtest=StartApp`. Starts the server stand-in, launches SplashActivity as Android does
 * (through the manifest's Application), follows each screen it opens and saves a PNG of each under target/screens/:
 * first with no stored user (splash, then the login screen), then with a user logged in through the stand-in
 * (splash, then the main screen and each of its four tabs).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        TestEnv.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestEnv.savePng(splash, "01-splash")
        TestEnv.advance(1600)
        TestEnv.savePng(TestEnv.follow(splash, LoginActivity::class.java), "02-login")

        val main = TestEnv.launchMain("13900000003")
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        listOf("03-home", "04-news", "05-tickets", "06-mine").forEachIndexed { tab, name ->
            main.switchTab(tab)
            TestEnv.waitFor("tab $tab", 5) { pager.currentItem == tab }
            TestEnv.advance(1000)
            TestEnv.settle()
            TestEnv.savePng(main, name)
        }
    }
}
