/*
 * Confirms a taxi order between a start and an end point passed in as intent extras, shows both on
 * an AMap view and lets the rider choose another passenger and an optional prepaid red packet
 * before submitting. Picking a packet runs SetRedPackageDialog, then TipDialog, then
 * showPayDialog, which reads the balance, shows PayDialog and creates an envelope order whose id
 * lands in redId before payment starts. The shared state is money, redId, phone and lxName, plus
 * the texts of tv_red and tv_person, which create() reads as flags to choose the order and
 * passenger types. The activity registers itself with PayUtil in initView and unregisters in
 * onDestroy, and forwards every lifecycle call to mapView.
 */
package com.syvalia.user.ui.taxi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optDouble
import cn.sinata.xldutils.utils.optInt
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.cdyltl.flower.utils.pay.PayUtil
import com.google.gson.JsonObject
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.dialog.PayDialog
import com.syvalia.user.dialog.SetRedPackageDialog
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.utils.pay.PayInfo
import com.syvalia.user.utils.pay.PayListener
import kotlinx.android.synthetic.main.activity_create_order.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * Implementing PayListener lets PayUtil call onPaySuccess, which is where the red packet label is
 * updated after any payment.
 */
class CreateOrderActivity : TransparentStatusBarActivity(), PayListener {


    /**
     * Resolved on first use, in initMap, rather than when the activity is constructed and the
     * synthetic mapView cannot yet be looked up.
     */
    private val aMap by lazy { mapView.map }
    private var startMarker: Marker?=null
    private var endMarker: Marker?=null
    private var phone:String="" //乘客电话
    private var lxName:String="" //乘客名字
    /**
     * The declared type is non-null, so if the extra is absent, the first read of this property
     * throws instead of yielding null.
     */
    private val startName:String by lazy {intent.getStringExtra("startName") }
    private val endName:String  by lazy{  intent.getStringExtra("endName") }
    /**
     * A missing coordinate reads as 0.0, which still places a marker and is still sent to
     * orderTaxi.
     */
    private val startLat:Double by lazy{ intent.getDoubleExtra("startLat",0.0) }
    private val startLon:Double by lazy{  intent.getDoubleExtra("startLon",0.0) }
    private val endLat:Double by lazy{  intent.getDoubleExtra("endLat",0.0) }
    private val endLon:Double by lazy{  intent.getDoubleExtra("endLon",0.0) }

    /**
     * Whole-unit packet amount, shown as "${money}元" and sent to orderTaxi as a Double; 0 means no
     * packet.
     */
    var money:Int=0  //红包的钱
    /**
     * Stays 0 until envelopeOrder returns an id; choosing an amount of 0 resets it so create()
     * sends no packet id.
     */
    private var redId = 0  //红包的id
    var payDialog: PayDialog? = null  //支付弹窗
    /**
     * A single instance is reused across picks; only its callback is replaced each time.
     */
    val tipDialog: TipDialog by lazy {
        TipDialog().apply {
            arguments= bundleOf("msg" to "红包金额需提前支付，\n更快有司机接单","cancel" to "取消")
        }
    }
    private val dialog: SetRedPackageDialog by lazy {
        SetRedPackageDialog().apply {
            setCallback(object : SetRedPackageDialog.Callback {
                override fun onOk(amount: Int) {
                    // Example: 5 is already paid and the label reads "5元"; the rider enters 8 and
                    // cancels, so money returns to 5. If nothing was paid, the label still reads
                    // "红包" and money keeps 8, but create() then sends type 2 because of the label.
                    val paid = this@CreateOrderActivity.money
                    this@CreateOrderActivity.money= amount
                    // An amount of 0 needs no payment, so the label and id are cleared at once.
                    if(amount==0){
                        this@CreateOrderActivity.tv_red.text = "红包"
                        redId=0
                    }else{
                        // The callback is set again on every non-zero amount, so confirming pays
                        // the latest amount. Cancel leaves the label as it was, and a packet
                        // already paid keeps its amount.
                        tipDialog.setCallback(object:TipDialog.OnClickCallback{
                            override fun onOk() {
                                showPayDialog(amount)
                            }
                            override fun onCancel() {
                                if (this@CreateOrderActivity.tv_red.text != "红包") this@CreateOrderActivity.money = paid
                            }
                        })
                        tipDialog.show(supportFragmentManager, "tip")
                    }
                }
            })
        }
    }

    override fun setContentView(): Int {
        return R.layout.activity_create_order
    }

    override fun onPaySuccess() {
        toast("红包支付成功")
        payDialog?.dismiss()
        tv_red.text="${money}元"
    }

     /**
      * The parameter shadows the field of the same name; both hold the amount just chosen, because
      * onOk assigns the field first.
      */
     fun showPayDialog(money: Int) {
         HttpManager
            .balance(userid)
            .defaultScheduler()
            .subscribe(object : ResultDataSubscriber<JsonObject>(this) {

                override fun onSuccess(msg: String?, data: JsonObject?) {
                    data?.run {
                        val balance = optDouble("balanc")
                        payDialog = PayDialog()
                        payDialog?.setCallback(object : PayDialog.Callback {
                            override fun onOk(way: Int) {
                                // 提交订单
                                HttpManager
                                    .envelopeOrder(userid, money)
                                    .defaultScheduler()
                                    .subscribe(object : ResultDataSubscriber<JsonObject>(this@CreateOrderActivity) {

                                        override fun onSuccess(msg: String?, data: JsonObject?) {
                                            // The envelope id is stored before payment, and both
                                            // payment calls and create() send this value; a null
                                            // response body throws here.
                                            redId = data!!.optInt("id")
                                            // Way 3 settles in one payBalnce call and reports
                                            // success directly; every other way first fetches a
                                            // PayInfo for the external payment.
                                            if (way == 3) {
                                                    HttpManager
                                                        .payBalnce(redId, 1)
                                                        .defaultScheduler()
                                                        .subscribe(object : ResultDataSubscriber<String>(this@CreateOrderActivity) {
                                                            override fun onSuccess(msg: String?, data: String?) {
                                                                // This path calls onPaySuccess itself, since no
                                                                // external payment app is involved to report back.
                                                                onPaySuccess()
                                                                dismissDialog()
                                                            }

                                                            override fun isShowToast(): Boolean {
                                                                return true
                                                            }

                                                            override fun onError(code: Int, msg: String) {
                                                                super.onError(code, msg)
                                                                dismissDialog()
                                                            }


                                                        })
                                                } else {
                                                    HttpManager.payInfo(redId, 3, way, 1)
                                                        .defaultScheduler()
                                                        .subscribe(object : ResultDataSubscriber<PayInfo>(this@CreateOrderActivity) {
                                                            override fun onSuccess(msg: String?, data: PayInfo?) {
                                                                // Way 1 passes the order string to Alipay, with an
                                                                // empty string when PayInfo is missing; any other
                                                                // way goes to WeChat.
                                                                if (way == 1) {
                                                                    // tv_red is not changed here; the label moves to the
                                                                    // amount only when onPaySuccess is called through
                                                                    // the registered PayListener.
                                                                    PayUtil.aliPay(
                                                                        this@CreateOrderActivity,
                                                                        data?.orderInfo ?: ""
                                                                    )
                                                                } else {
                                                                    // A null PayInfo throws here rather than opening
                                                                    // WeChat.
                                                                    PayUtil.weChatPay(data!!)
                                                                }
                                                                dismissDialog()
                                                            }

                                                            override fun isShowToast(): Boolean {
                                                                return true
                                                            }

                                                            override fun onError(code: Int, msg: String) {
                                                                super.onError(code, msg)
                                                                dismissDialog()
                                                            }


                                                        })
                                            }
                                            dismissDialog()
                                        }

                                        override fun isShowToast(): Boolean {
                                            return true
                                        }

                                        override fun onError(code: Int, msg: String) {
                                            super.onError(code, msg)
                                            dismissDialog()
                                        }


                                    })
                            }
                        })
                        // The dialog receives the amount and the balance read above as fragment
                        // arguments before it is shown.
                        payDialog?.arguments = bundleOf(
                            "money" to money.toDouble(),
                            "balance" to balance
                        )
                        payDialog?.show(supportFragmentManager, "pay")
                    }
                    // Runs even when the response body is null, in which case no PayDialog
                    // appears.
                    dismissDialog()
                }

                override fun isShowToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }

            })
    }

    override fun initClick() {
        tv_person.setOnClickListener {
            // Request code 1 is the only one onActivityResult accepts.
            startActivityForResult<EditPassengerActivity>(1)
        }
        tv_red.setOnClickListener {
            // The lazily built dialog is the same instance each time, so its callback is attached
            // only once.
            dialog.show(supportFragmentManager, "money")

        }
        tv_action.setOnClickListener {
            create()
        }
    }

    /**
     * Registering the pay listener here pairs with its removal in onDestroy.
     */
    override fun initView() {
        setTitle("确认呼叫")
        initMap()
        PayUtil.addPayListener(this)
        PayUtil.initWeChatPay(this, "YOUR_WECHAT_APP_ID")
    }

    private fun initMap() {
        aMap.uiSettings.isCompassEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
        //设置起点和终点的标注
        val startLatLng = LatLng(startLat, startLon)
        val endLatLng = LatLng(endLat, endLon)
        setMarker(startLatLng,true)
        setMarker(endLatLng,false)
        //缩放到合适位置
        val boundsBuilder = LatLngBounds.builder()
        boundsBuilder.include(startLatLng).include(endLatLng)
        // The bounds are built from both points so the camera fits the whole trip, with 400 pixels
        // of padding around it.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 400))
    }

    private fun create(){
        // The button stays disabled until the request answers, which blocks a second submission;
        // both callbacks enable it again.
        tv_action.isEnabled=false
        HttpManager
            .orderTaxi(redId,SyvaliaApp.cityId,userid,
                if (tv_red.text=="红包") 2 else 1,
                money.toDouble(),
                if (tv_person.text=="更换乘车人") 2 else 1,
                phone,
                lxName,
                startName,
                startLon,
                startLat,
                endName,
                endLon,
                endLat
                )
            .defaultScheduler()
            .subscribe(object :ResultDataSubscriber<JsonObject>(this){
                override fun onSuccess(msg: String?, data: JsonObject?) {
                    tv_action.isEnabled=true
                    // The new order id is taken from the response, a null body throws, and
                    // finish() removes this screen so Back does not return to it.
                    startActivity<TripActivity>("id" to data!!.optInt("id"))
                    finish()
                    dismissDialog()
                }

                override fun isShowToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    tv_action.isEnabled=true
                    dismissDialog()
                }

            })
    }

    //地图上设置标注
    private fun setMarker(latLon: LatLng,isStart:Boolean) {
        // The marker view is inflated without a parent because it is only drawn into a bitmap by
        // fromView below.
        val markerTextView = layoutInflater.inflate(R.layout.marker_with_text, null, false)
        val textView: TextView = markerTextView.findViewById(R.id.tv_content)
        val imageView: ImageView = markerTextView.findViewById(R.id.img)
        textView.text = if (isStart) "起点" else "目的地"
        // The start and the end differ only in their caption and icon.
        imageView.setImageResource(if(isStart)R.mipmap.coord else R.mipmap.coord2)

        val options = MarkerOptions()
        options.position(latLon)
        options.icon(BitmapDescriptorFactory.fromView(markerTextView))
        if (isStart){
            startMarker=aMap.addMarker(options)
        }else{
            endMarker=aMap.addMarker(options)
        }
    }

    //---------------返回的是乘车人信息-------------------//

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request, a cancelled result or a missing data intent leaves the passenger
        // fields unchanged.
        if(requestCode==1&&resultCode == Activity.RESULT_OK && data != null) {
            // Assigning to a non-null String throws if the result lacks "name" or "phone".
            lxName = data.getStringExtra("name")
            tv_person.text = lxName
            phone = data.getStringExtra("phone")
        }
    }

    //---------------地图的生命周期-------------------//

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view has its own lifecycle, so each activity callback below is forwarded to it
        // after the superclass call.
        mapView.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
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
        // Removing the listener and unregistering the app stops PayUtil from calling into a
        // destroyed activity.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Lets the map view save its own state into the same bundle that onCreate later passes
        // back to it.
        mapView.onSaveInstanceState(outState)
    }
}
