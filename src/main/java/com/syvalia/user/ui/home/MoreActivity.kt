/*
 * Shows a titled screen with its layout and no click handling.
 */
package com.syvalia.user.ui.home

import com.syvalia.user.R
import com.syvalia.user.ui.TransparentStatusBarActivity

class MoreActivity : TransparentStatusBarActivity() {
    override fun initView() {
        setTitle("更多")

    }

    override fun initClick() {
    }

    override fun setContentView() = R.layout.activity_more
}
