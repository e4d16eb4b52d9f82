/*
 * Shows the activity_in_auth layout under a fixed title and handles no clicks.
 */
package com.syvalia.user.ui.home

import com.syvalia.user.R
import com.syvalia.user.ui.TransparentStatusBarActivity

/**
 * 司机认证界面
 */
class DriverInAutActivity : TransparentStatusBarActivity() {
    override fun initClick() {

    }

    override fun initView() {
        setTitle("司机认证")
    }

    override fun setContentView(): Int {
        return R.layout.activity_in_auth
    }
}
