/*
 * Shows a map screen where the user picks a start point and chooses between two roles, then sends
 * the main button through a chain of verification screens before opening trip publishing. Location
 * fixes update the app-wide coordinates and centre the camera on the first two. Each time the
 * camera stops moving, a nearby place search runs and stores the closest result in startTip. The
 * fields lat, lon, startTip, type and userInfo are shared by the click handlers, the async
 * callbacks and onActivityResult. Each step of the chain marks its flag on the local userInfo and
 * then opens the next screen.
 */
package com.syvalia.user.ui.hitchride

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.ioScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.rxutils.ResultException
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.myToast
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.UserInfo
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.DriverAuthActivity
import com.syvalia.user.ui.home.DriverInAutActivity
import com.syvalia.user.ui.home.FaceAuthActivity
import com.syvalia.user.ui.home.HitchRideRealNameActivity
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.activity_hitch_ride.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class HitchRideActivity : TransparentStatusBarActivity() {

    /**
     * Counts how many location fixes have moved the camera; it stops at 2.
     */
    private var locationCount = 0

    /**
     * Created on first use from mapView, so it is only valid once the layout is set.
     */
    private val aMap by lazy { mapView.map }
    private val aMapLocationClient by lazy { AMapLocationClient(this) }
    /**
     * Role value read from preferences by setRoleUI; 1 selects the first set of labels and the
     * user-id order query, any other value the driver set.
     */
    var type = 1
    /**
     * Filled by getUserInfo and by the refresh in the action handler; the auth chain reads its
     * flags.
     */
    var userInfo: UserInfo? = null
    /**
     * Nearest place to the current map centre, or null when the last search found nothing or
     * failed; its name is passed as "start" to PublishTripActivity.
     */
    var startTip: Tip? = null
    /**
     * Latitude and longitude of the map centre when the camera last stopped, passed to
     * PublishTripActivity.
     */
    var lat = 0.0
    var lon = 0.0

    override fun setContentView(): Int {
        return R.layout.activity_hitch_ride
    }

    override fun initClick() {
        iv_location.setOnClickListener {
            // Recentres on the latest fix stored by the location listener, then sets zoom 15.
            aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(SyvaliaApp.lat, SyvaliaApp.lon)))
            aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        }
        tv_change.setOnClickListener {
            // Writes the new role to preferences first, because setRoleUI reads type back from
            // there.
            SPUtils.instance().put("type", if (type == 1) 2 else 1).apply()
            setRoleUI()
        }
        tv_order.setOnClickListener {
            startActivity<MyOrdersActivity>()
        }
        tv_action.setOnClickListener {
            // When needAuth is 0 and the role is 1, every verification step is skipped.
            if (SyvaliaApp.needAuth == 0 && type == 1) {
                startActivityForResult<PublishTripActivity>(4, "lat" to lat, "lon" to lon, "start" to (startTip?.name ?: ""), "sex" to userInfo!!.sex)
                return@setOnClickListener
            }
            // Order of checks: real-name, then face, then (role 2 only) driver status; each
            // missing step opens its screen for a result handled in onActivityResult.
            if (userInfo?.isAuthenticationRide == 1) {//实名认证
                if (userInfo?.isFaceAuthenticationRide == 1) {
                    if (type == 1) {
                        startActivityForResult<PublishTripActivity>(4, "lat" to lat, "lon" to lon, "start" to (startTip?.name ?: ""),"sex" to userInfo!!.sex)
                    } else {
                        if (userInfo?.isDriverRide == 1) {
                            // A result of 0 lets the driver publish; any other value sends them by
                            // isSubmitInformation: 1 to the in-review screen, 3 to the auth screen
                            // with a toast, anything else to the auth screen for request 3.
                            HttpManager.checkInsuranceTime(SPUtils.instance().getInt("driverId")).defaultScheduler().subscribe(object : ResultDataSubscriber<Int>(this) {
                                override fun onSuccess(msg: String?, data: Int?) {
                                    if (data == 0) {
                                        startActivityForResult<PublishTripActivity>(4, "lat" to lat, "lon" to lon, "start" to (startTip?.name ?: ""))
                                    } else {
                                        if (userInfo?.isSubmitInformation == 1) {
                                            startActivity<DriverInAutActivity>()
                                        } else {
                                            if (userInfo?.isSubmitInformation == 3) {
                                                myToast("资料审核不通过，请重新提交")
                                                startActivity<DriverAuthActivity>()
                                            } else {
                                                myToast("资料已过期，请重新提交")
                                                startActivityForResult<DriverAuthActivity>(3)
                                            }
                                        }
                                    }
                                    dismissDialog()
                                }

                                override fun isShowToast() = true

                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }
                            })
                        } else {
                            // Reloads the profile first, since the driver flag may have changed
                            // since getUserInfo ran; a driver publishes at once and has the
                            // driverId saved.
                            HttpManager.userInfo(userid).defaultScheduler().subscribe(object : ResultDataSubscriber<UserInfo>(this@HitchRideActivity) {
                                override fun onSuccess(msg: String?, data: UserInfo?) {
                                    userInfo = data
                                    if (userInfo?.isDriverRide == 1) {//已申请车主
                                        startActivityForResult<PublishTripActivity>(4, "lat" to lat, "lon" to lon, "start" to (startTip?.name ?: ""))
                                        SPUtils.instance().put("driverId", userInfo?.driverId ?: 0).apply()
                                    } else {//未申请车主
                                        if (userInfo?.isSubmitInformation == 1) {//走审核流程
                                            startActivity<DriverInAutActivity>()
                                        } else {
                                            if (userInfo?.isSubmitInformation == 3) {
                                                myToast("资料审核不通过，请重新提交")
                                                startActivity<DriverAuthActivity>()
                                            } else {
                                                startActivityForResult<DriverAuthActivity>(3)
                                            }
                                        }
                                    }
                                    dismissDialog()
                                }

                                override fun isShowToast() = true

                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }
                            })

                        }
                    }
                } else {//人脸识别
                    // Request 2 is picked up in onActivityResult, which continues the chain.
                    startActivityForResult<FaceAuthActivity>(2)
                }
            } else {
                // Request 1 leads on to face verification in onActivityResult.
                startActivityForResult<HitchRideRealNameActivity>(1)
            }
        }
    }

    override fun initView() {
        setTitle("顺风车")
        initMap()
        // Only the finished movement triggers a place search, so dragging the map does not send
        // one search per frame.
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
                // A missing target falls back to 0.0.
                lat = cameraPosition?.target?.latitude ?: 0.0
                lon = cameraPosition?.target?.longitude ?: 0.0
                getPoi(lat, lon)
            }

            override fun onCameraChange(cameraPosition: CameraPosition?) {
            }
        })
        // The location client starts after the camera listener is set, so moving the camera to a
        // fix also triggers a place search.
        initLocation()
        getUserInfo()

    }

    private fun initMap() {
        aMap.uiSettings.isCompassEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14f))
    }

    private fun initLocation() {
        val option = AMapLocationClientOption()
        // A fix is requested every 3000 ms, and each one updates SyvaliaApp.lat/lon for the
        // whole app.
        option.interval = 3000
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        aMapLocationClient.setLocationOption(option)
        aMapLocationClient.setLocationListener { location ->
            SyvaliaApp.lat = location.latitude
            SyvaliaApp.lon = location.longitude
            // First fix: 0 becomes 1 and the camera moves; second: 1 becomes 2 and it moves; from
            // the third on only the shared coordinates update, so the user can pan freely.
            if (locationCount == 2) return@setLocationListener
            locationCount++

            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude)))
        }
        aMapLocationClient.startLocation()
    }

    /**
     * Holds the subscriber of the latest search so that a newer search can cancel it.
     */
    private var poiSearchDisposable: DisposableSubscriber<PoiResult>? = null
    fun getPoi(lat: Double?, lng: Double?) {
        if (lat == null || lng == null) return
        // Disposes any search still running, so a slow older result cannot overwrite startTip
        // after the camera has moved again.
        if (poiSearchDisposable != null && !poiSearchDisposable!!.isDisposed) poiSearchDisposable?.dispose()
        poiSearchDisposable = object : DisposableSubscriber<PoiResult>() {
            override fun onComplete() {
            }

            override fun onNext(t: PoiResult?) {
                if (t != null) {
                    val pois = t?.pois
                    // Sorting by ascending distance puts the nearest place at index 0, which
                    // becomes startTip.
                    if (pois?.size!! > 1) {
                        pois.sortBy { it!!.distance }
                    }
                    if (t.pois.isNotEmpty()) {
                        startTip = Tip()
                        startTip?.setPostion(t?.pois?.get(0)?.latLonPoint)
                        startTip?.name = t?.pois?.get(0)?.title
                        t?.pois?.get(0)?.title
                    } else {
                        startTip = null
                    }
                } else {
                    startTip = null
                }
            }

            // A failed or empty search clears startTip, so "start" is sent as an empty string.
            override fun onError(t: Throwable?) {
                startTip = null
            }

        }
        val poiSearch = PoiSearch.Query("", "190000", "")
        val search = PoiSearch(this, poiSearch)
        // Limits results to a circle of radius 1000 around the map centre.
        search.bound = PoiSearch.SearchBound(LatLonPoint(lat, lng), 1000)
        Flowable.just(search)
                .ioScheduler()
                .flatMap {
                    // searchPOI blocks, so it runs on the IO scheduler; a null result is turned
                    // into an error so that onError clears startTip.
                    return@flatMap try {
                        search.searchPOI()?.let { result ->
                            Flowable.just(result)
                        }
                                ?: Flowable.error<PoiResult>(ResultException(""))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Flowable.error<PoiResult>(e)
                    }
                }.subscribe(poiSearchDisposable)
    }

    private fun getUserInfo() {
        HttpManager.userInfo(SPUtils.instance().getInt("userId")).defaultScheduler().subscribe(object : ResultDataSubscriber<UserInfo>(this@HitchRideActivity) {
            override fun isShowToast() = true

            override fun onSuccess(msg: String?, data: UserInfo?) {
                userInfo = data
                tv_name.text = userInfo?.nickName
                iv_head.setImageURI(userInfo?.headImg)
                // Stores driverId, or 0 when absent, in preferences for checkInsuranceTime and the
                // role 2 order count.
                SPUtils.instance().put("driverId", userInfo?.driverId?:0).apply()
                dismissDialog()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    private fun setRoleUI() {
        // Defaults to 1 when no role was saved.
        type = SPUtils.instance().getInt("type", 1)
        // Role 1 counts orders by user id, role 2 by the stored driverId.
        HttpManager.getOrderCount(if (type == 1) userid else SPUtils.instance().getInt("driverId"), type)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<Int>(this@HitchRideActivity) {
                    override fun isShowToast() = true

                    override fun onSuccess(msg: String?, data: Int?) {
                        data?.let {
                            // The count fills the %d in the button text, so 3 shows as 3 inside
                            // the brackets.
                            tv_order.text = String.format("查看待处理订单（%d个）", data)
                        }
                        dismissDialog()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()
                    }
                })
        tv_role.text = if (type == 1) "乘客身份" else "车主身份"
        tv_action.text = if (type == 1) "发布行程" else "接个顺路乘客"
        tv_change.text = if (type == 1) "切换为车主" else "切换为乘客"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed screens leave the chain where it stopped; the user taps again to
        // retry.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // Request codes: 1 real-name, 2 face, 3 driver documents; 4 (publish) has no branch
            // and is ignored.
            1 -> {
                // Sets the local flag so the next tap skips this step without reloading the
                // profile.
                userInfo!!.isAuthenticationRide = 1
                startActivityForResult<FaceAuthActivity>(2)
            }
            2 -> {
                userInfo!!.isFaceAuthenticationRide = 1
                if (type == 1) {
                    startActivityForResult<PublishTripActivity>(4, "lat" to lat, "lon" to lon, "start" to (startTip?.name ?: ""),"sex" to userInfo!!.sex)
                } else {
                    startActivityForResult<DriverAuthActivity>(3)
                }

            }
            3 -> {
                // Marks documents as submitted so the next tap goes to the in-review screen.
                userInfo!!.isSubmitInformation = 1
                startActivity<DriverInAutActivity>()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view must receive every lifecycle call, starting with onCreate and the saved
        // state.
        mapView.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Runs on each return to the screen, so the role labels and order count reflect changes
        // made elsewhere.
        setRoleUI()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        // Stops updates before the client is destroyed, so no fix reaches the listener after the
        // activity is gone.
        aMapLocationClient.stopLocation()
        aMapLocationClient.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

}
