/*
 * Runs the custom-trip entry screen, where a button opens MakeCustomActivity with no extras, a
 * frame opens the MyCustomActivity order list, and the title shows the chosen city. Tapping the
 * title opens OpenCityActivity for a result, and an OK result refreshes the title from the
 * app-wide chosen city name.
 */
package com.syvalia.user.ui.custom

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.widget.Button
import android.widget.FrameLayout
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.OpenCityActivity
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * 定制出行：发起定制、查看我的定制、切换城市
 */
class CustomTransActivity:TransparentStatusBarActivity(){
    override fun setContentView(): Int = R.layout.activity_custom_trans

    override fun initClick() {
        (findViewById(R.id.btn_action) as Button).setOnClickListener {
            startActivity<MakeCustomActivity>()
        }
        (findViewById(R.id.fl_my) as FrameLayout).setOnClickListener {
            startActivity<MyCustomActivity>()
        }
    }

    override fun initView() {
        setTitle(SyvaliaApp.chooseCityName)
        titleBar.titleView.typeface = Typeface.DEFAULT
        titleBar.titleView.textSize = 16f
        // Puts the unfold icon at the right end of the title text, marking it as the city picker.
        titleBar.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.unfold, 0)
        titleBar.titleView.setOnClickListener {
            // Request code 1 must match the check in onActivityResult. The new city is read from
            // SyvaliaApp.chooseCityName, not from the result Intent.
            startActivityForResult<OpenCityActivity>(1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker or any other request code leaves the title unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1){
            setTitle(SyvaliaApp.chooseCityName)
        }
    }
}
