/*
 * Runs the launch screen: it checks the location and phone-state permissions, takes a single
 * location fix, stores the city and coordinates in shared `SyvaliaApp` fields, then after a short
 * delay sends the user to the main or login screen. A denied permission or a failed fix stores a
 * fixed default city instead, so every path reaches `checkLogin`. A saved user id causes a fresh
 * login call, whose reply fills more `SyvaliaApp` fields before `MainActivity` opens. Any login
 * error, or no saved user, opens `LoginActivity`.
 */
package com.syvalia.user.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.Window
import android.view.WindowManager
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.AppStatusManager
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.SPUtils
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.LoginData
import com.syvalia.user.ui.login.LoginActivity
import org.jetbrains.anko.startActivity

/**
 * 开屏页
 */
class SplashActivity : BaseActivity() {

    /**
     * Created on first use; `onDestroy` stops and releases it.
     */
    private val aMapLocationClient by lazy { AMapLocationClient(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStatusManager.getInstance().appStatus = 1
        // Window features must be requested before content is added, which is why this and the
        // fullscreen flags come before `super.onCreate` and `setContentView`.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        //设置全屏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The result continues either directly in `requestPermissionSuccess` or later in
        // `onRequestPermissionsResult`, both with request code 1.
        judgePermission(1, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
    }

    private fun initLocationOption() {
        val option = AMapLocationClientOption()
        option.interval = 10000
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        option.isMockEnable = false
        // One-shot mode, so the listener below is expected to report a single result for each
        // `startLocation` call.
        option.isOnceLocation = true
        aMapLocationClient.setLocationOption(option)
        aMapLocationClient.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation) {
                val errorCode = location.errorCode
                // A zero error code is the success case; any other code takes the default-city
                // branch.
                if (errorCode == 0) {
                    //定位成功
                    if (location.cityCode.isEmpty()) {
                        val cityName = SPUtils.instance().getString("cityName", "泸州市")
                        val cityCode = SPUtils.instance().getString("cityCode", "0830")
                        location.city = cityName
                        location.cityCode = cityCode
                    }
                    SyvaliaApp.cityCode = location.cityCode
                    SyvaliaApp.cityName = location.city
                    SyvaliaApp.lat = location.latitude
                    SyvaliaApp.lon = location.longitude
                    // The chosen city starts out as the located city.
                    SyvaliaApp.chooseCityName = location.city
                    Log.e("mmp", location.city)
                    checkLogin()
                } else {
                    myToast("获取城市失败，已为您默认切换到泸州市")
                    SyvaliaApp.cityCode = "0830"
                    SyvaliaApp.cityName = "泸州市"
                    SyvaliaApp.lat = 28.87096
                    SyvaliaApp.lon = 105.44189
                    SyvaliaApp.chooseCityName = "泸州市"
                    checkLogin()
                }
            }
        })
    }

    private fun checkLogin() {
        // Only `onFinish` does work, so this is a 1500 ms delay before routing; the 500 ms ticks
        // are ignored.
        object : CountDownTimer(1500, 500) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // Any stored user id other than -1 counts as a saved login and triggers a fresh
                // login with the stored phone and current city code.
                if (SPUtils.instance().getInt("userId") != -1) {
                    //已登陆
                    HttpManager.login(SPUtils.instance().getString("userPhone"), SyvaliaApp.cityCode)
                            .defaultScheduler().subscribe(object : ResultDataSubscriber<LoginData>(this@SplashActivity) {
                                override fun isShowToast(): Boolean {
                                    return true
                                }

                                override fun onSuccess(msg: String?, data: LoginData?) {
                                    // `isKai` is true only for a non-null reply whose `iskai` is
                                    // 2.
                                    SyvaliaApp.isKai = data != null && data.iskai == 2
                                    // Each module flag falls back to 2 when the reply or its field
                                    // is null. The same value is written to both the working field
                                    // and its `Local` copy.
                                    SyvaliaApp.cxModule=data?.cxModule?:2
                                    SyvaliaApp.ssModule=data?.ssModule?:2
                                    SyvaliaApp.texModule=data?.texModule?:2
                                    SyvaliaApp.dzModule=data?.dzModule?:2
                                    SyvaliaApp.wycModule=data?.wycModule?:2
                                    SyvaliaApp.sfcModule=data?.sfcModule?:2

                                    SyvaliaApp.cxModuleLocal=data?.cxModule?:2
                                    SyvaliaApp.ssModuleLocal=data?.ssModule?:2
                                    SyvaliaApp.texModuleLocal=data?.texModule?:2
                                    SyvaliaApp.dzModuleLocal=data?.dzModule?:2
                                    SyvaliaApp.wycModuleLocal=data?.wycModule?:2
                                    SyvaliaApp.sfcModuleLocal=data?.sfcModule?:2

                                    // Example: a null reply gives `cityId` 0, `sort`
                                    // "1,2,3,4,5,6", `dai` 1 and `needAuth` 1.
                                    SyvaliaApp.cityId=data?.cityId?:0

                                    SyvaliaApp.sort=data?.sort?:"1,2,3,4,5,6"
                                    SyvaliaApp.sortLocal=data?.sort?:"1,2,3,4,5,6"
                                    SyvaliaApp.dai=data?.isGenerationCalling?:1
                                    SyvaliaApp.needAuth=data?.isAuthentication?:1
                                    startActivity<MainActivity>("isKai" to SyvaliaApp.isKai)
                                    // Finishing removes the splash from the back stack.
                                    finish()
                                    dismissDialog()
                                }

                                // A failed auto-login goes on to the login screen rather than
                                // leaving the splash up.
                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                    startActivity<LoginActivity>()
                                    finish()
                                }
                            })
                } else {
                    //未登陆
                    startActivity<LoginActivity>()
                    // Finishing here keeps back navigation from returning to the splash.
                    finish()
                }
            }
        }.start()
    }

    /**
     * This list is reused and cleared on each call, so it only holds the permissions not yet
     * granted.
     */
    private val permissionsList = arrayListOf<String>()
    /**
     * Only missing permissions are requested. For example, if location is granted but phone state
     * is not, only phone state is asked for. With nothing missing, or below API 23, the flow moves
     * straight on to locating.
     */
    fun judgePermission(requestCode: Int, vararg permissions: String) {
        if (Build.VERSION.SDK_INT >= 23) {
            permissionsList.clear()
            permissions.forEach {
                if (checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(it)
                }
            }
            if (permissionsList.size == 0) {
                //已经授权
                requestPermissionSuccess(requestCode)
            } else {
                //没授权，申请授权
                requestPermissions(permissionsList.toTypedArray(), requestCode)
            }
        } else {
            //6.0才用动态权限
            requestPermissionSuccess(requestCode)
        }
    }

    /**
     * `requestCode` is not used; the client is configured before starting so the listener is
     * attached first.
     */
    private fun requestPermissionSuccess(requestCode: Int) {
        initLocationOption()
        aMapLocationClient.startLocation()
    }

    private fun requestPermissionFailure(requestCode: Int) {
        myToast("获取城市失败，已为您默认切换到泸州市")
        SyvaliaApp.cityCode = "0830"
        SyvaliaApp.cityName = "泸州市"
        SyvaliaApp.lat = 28.87096
        SyvaliaApp.lon = 105.44189
        SyvaliaApp.chooseCityName = "泸州市"
        checkLogin()
    }

    /**
     * A single denied permission routes to the default city and returns early; locating starts
     * only if no denial is found.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        grantResults.forEach {
            if (it != PackageManager.PERMISSION_GRANTED) {
                requestPermissionFailure(requestCode)
                return
            }
        }
        requestPermissionSuccess(requestCode)
    }

    override fun onDestroy() {
        super.onDestroy()
        aMapLocationClient.stopLocation()
        aMapLocationClient.onDestroy()
    }
}
