/*
 * Holds shared constants in one singleton: page addresses, a call key, storage and sign-in
 * settings, message type strings exchanged over the order channel, app status codes and keys for
 * stored user fields. Nested objects group them, so callers write Const.Method.X or Const.User.X.
 * Most values are compile-time const and are inlined where they are used. The storage settings are
 * var instead, so code can reassign them at runtime and every later read sees the new value.
 */
package cn.sinata.xldutils.utils

object Const {


    const val ABOUT_US = "http://www.baidu.com"

    //用户协议
    const val PLATFORM_PROTOCOL = "http://www.baidu.com"
    const val RULE = "http://www.baidu.com"
    const val SERVICE_PHONE = "service_phone"//拨打电话
    /**
     * These four are var rather than const, so they are read at each use instead of being inlined,
     * and can be replaced after startup.
     */
    var OBS_END_POINT = "obs.cn-north-1.myhuaweicloud.com"//华为云
    var OBS_AK = "YOUR_OBS_ACCESS_KEY"
    var OBS_AKS = "YOUR_OBS_SECRET_KEY"
    var BUCKET_NAME = "qwerpoiu147"

    const val UMENG_KEY = "YOUR_UMENG_KEY"
    //微信支付和登录
    const val PAY_ACTION = "cn.dznev.wx.pay"
    const val WX_APP_ID = "YOUR_WX_APP_ID"//微信控制台注册的第三方appID
    const val WX_SECRET = "YOUR_WX_SECRET"//微信控制台注册的第三方appSecret
    const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    const val QQ_SECRET = "YOUR_QQ_SECRET"
    const val SINA_APP_ID = ""
    const val SINA_SECRET = ""

    //响应业务
    object Method {
        const val LOTICO = "LOTICO"//定位上报
        const val USER_ORDER_BEGIN = "USER_ORDER_BEGIN"  //乘客发起下单
        const val USER_ORDER_DAODA = "USER_ORDER_DAODA"  //乘客到达接客点
        const val USER_ORDER_SETOff = "USER_ORDER_SETOff"  //到达目的点
        const val USER_ORDER_OVER = "USER_ORDER_OVER"  //乘客订单结束

        const val DRIVER_INVITE_ORDERS = "DRIVER_INVITE_ORDERS"  //司机接收订单
        const val DRIVER_DELIVERY_USER = "DRIVER_DELIVERY_USER" //司机点击送达乘客
        const val DRIVER_RECEIVE_USER = "DRIVER_RECEIVE_USER" //司机点击接到乘客
        const val RECEIVE_ORDER_USER = "RECEIVE_ORDER_USER" //司机点击抢单

        const val RIDE_DRIVER_CANCLE = "RIDE_DRIVER_CANCLE" //乘客或司机取消进行中订单
        const val RIDE_USER_CANCLE = "RIDE_USER_CANCLE" //乘客或司机取消进行中订单
        const val PLAT_CANCEL = "ORDER_CANCLE_PLAT"//平台取消订单
        /**
         * The incoming heartbeat text differs from the outgoing one below (PING_SEND), so the two
         * must not be swapped when matching or sending.
         */
        const val PING_RECEIVE = "PING"//接收的心跳字符


        const val USER_LOGIN = "USER_LOGIN"


        const val ORDER_FINISH = "ORDER_END"
        const val ORDER_MOVING = "ORDER_MOVING"

        const val ORDER_NOANSWER = "ORDER_NOANSWER" //所有人没有应答


        const val PING_SEND = "OK"//心跳成功发送的字符


    }

    object AppStatus {
        const val STATUS_NORMAL = 1
        const val STATUS_RECYCLE = -1
    }


    object User {
        /**
         * These are key names under which user fields are stored or passed, not the field values
         * themselves.
         */
        const val CITY_CODE = "cityCode"
        const val CITY = "cityName"
        const val USER_PHONE = "userPhone"
        const val IS_AGREE = "isAgree"
        const val TYPE = "type"
        const val DRIVER_ID = "driverId"
        const val USER_ID = "userId"
    }


}
