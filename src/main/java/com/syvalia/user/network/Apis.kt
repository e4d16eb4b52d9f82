/*
 * Holds the server addresses and endpoint paths for the app's HTTP and socket traffic. Most
 * entries are compile-time paths relative to BASE_URL, with no host and no leading slash. A few
 * entries are full URLs built here from BASE_URL. BASE_URL is fixed once, when the object is first
 * initialized. The socket host and port are kept apart from the HTTP root.
 */
package com.syvalia.user.network

object Apis {

    /**
     * Read only while BASE_URL is initialized, and only when no syvalia.api property is set. It is
     * declared above BASE_URL, so it is already assigned when that initializer runs. Changing it
     * later does not change BASE_URL.
     */
    private var isTest = false

    /**
     * The socket host and port are constants, so they do not follow the syvalia.api override that
     * BASE_URL honors.
     */
    const val SOCKET_SERVER: String = "transit-app.example"

    const val SOCKET_PORT: Int = 8888

    /**
     * Both roots end in a slash, so the relative paths below can be appended to either one
     * directly.
     */
    private const val LINE_URL = "https://transit-app.example:9527/api/"

    private const val TEST_URL = "http://203.0.113.10:8080/rest/api/"

    /**
     * The syvalia.api system property wins when set; otherwise isTest picks the root. For example,
     * with no property and isTest false, BASE_URL equals LINE_URL.
     */
    val BASE_URL: String = System.getProperty("syvalia.api") ?: if (isTest) TEST_URL else LINE_URL

    /**
     * These are val, not const, because they depend on BASE_URL, which is only known at runtime. A
     * page URL is this prefix plus a numeric type. For example, ABOUT is BASE_URL +
     * "param/getH5?type=4".
     */
    val BASE_H5 = BASE_URL + "param/getH5?type="

    val ABOUT = BASE_H5 + "4"

    val PROBLEM = BASE_H5 + "5"

    val RULE = BASE_H5 + "6"

    val LAW = BASE_H5 + "8"

    val TAXI_RULE = BASE_H5 + "9"

    /**
     * The type values in use are 4, 5, 6, 8, 9 and 16. A new page is added by appending its own
     * type to BASE_H5 in the same way.
     */
    val CALCEL_RULE = BASE_H5 + "16"
    
    /**
     * From here on every entry is a const relative path, except NEWS_DETAIL, which is a full URL.
     */
    const val GET_CODE = "smsCode/send"// 获取验证码

    const val VERIFY_CODE = "smsCode/verify"// 校验验证码

    const val LOGIN = "usercomment/login"// 登录

    const val MSG_READ = "usercomment/messageRead"

    const val USER_INFO = "usercomment/getMyInfo" // 获取用户信息

    /**
     * Distinct from BALANCE_PAY, which pays against payInfo rather than userTaxi.
     */
    const val PAY_BALANCE = "userTaxi/payBalance"// 金额支付

    /**
     * The fee path under userTaxi; cancelServiceMoney is the one under rideComment.
     */
    const val CANCEL_MONEY = "userTaxi/getServiceMoney" // 取消费

    const val NET_CAR = "ride/car"

    const val updatePhone = "usercomment/updatePhone"//换绑手机号

    //************************************  首页接口  ************************************

    //    同城拼车接口

    const val shareLink = "usercomment/shareLink"//分享链接

    const val getCouponList = "usercomment/getCouponList"//优惠券列表

    const val inviteList = "usercomment/inviteList"//邀请记录列表

    const val tobeVip = "usercomment/addInviteUser"//成为vip成员

    //    订单接口
    const val getOrderCount = "rideComment/homeOrderCount"//订单数量
    const val orderList = "rideComment/homeOrderList"//订单列表
    const val walletRecord = "usercomment/expenditure"//钱包记录
    const val orderPrice = "rideComment/orderPrice"//订单价格
    const val evaluate = "rideComment/evaluate"//评价
    const val userAddOrder = "rideComment/userAddOrder"//乘客再次发单
    const val rechargeOrder = "usercomment/rechargeOrder"//创建充值订单
    const val withdrawal = "usercomment/withdrawal"//提现
    const val getPointByAddress = "areasbus/getPointByAddress"
    const val certification = "rideComment/authentication"//乘客认证
    const val driverAudit = "rideComment/driverAudit"//司机认证
    const val driverInfo = "rideComment/driverInfo"//获取司机认证信息
    /**
     * The driver and passenger matching lists are separate paths, userMatchingOrderList being the
     * passenger one.
     */
    const val driverMatchingOrderList = "rideComment/driverMatchingOrderList"//司机手机匹配预约单列表
    const val cancelServiceMoney = "rideComment/cancelServiceMoney"// 取消费
    const val driverOperation = "rideComment/driverOperation"// 司机上下线
    const val driverCancel = "rideComment/driverCancel"
    const val complaints = "rideComment/complaints"//投诉
    const val userMatchingOrderList = "rideComment/userMatchingOrderList"//乘客手机匹配预约单列表
    const val orderInfo = "rideComment/orderInfo"//获取订单详情
    const val userCancel = "rideComment/userCancel"
    const val userInvite = "rideComment/userInvite"
    const val checkInsuranceTime = "rideComment/checkInsuranceTime"//校验保险时间
    const val faceAuth = "rideComment/faceAuthentication"//人脸识别
    const val binding = "usercomment/binding"//绑定邀请码
    const val checkInviteCode = "rideComment/checkInviteCode"
    const val driverAddTravel = "rideComment/driverAddTravel"//司机开始行程

    // 专线购票
    const val CITY_COUNTRY_HOME = "areasbus/urbanBus"//同城班次首页
    const val OPEN_CITY = "usercomment/getCityList"//开通城市列表
    const val CITY_COUNTRY_TICKET_DETAIL = "areasbus/orderInfo"//同城车票详情
    /**
     * Paths are sent exactly as spelled here, so they must match the server's names character for
     * character.
     */
    const val CANCEL_ORDER = "areasbus/canlOrder"//取消
    const val TUI_FL = "areasbus/getCanlFl"
    const val HOT_SITE = "areasbus/getHotSite"//热门站点
    const val SUGGEST_LINE = "areasbus/inputGetLine"//推荐线路
    const val SUGGEST_LINE_DETAIL = "areasbus/getStartSiteList"//推荐线路详情
    const val CALCULATE_PRICE = "realTimeLine/sitePrice"//计算线路价格
    const val CREATE_ORDER = "areasbus/creadOrder"//创建订单
    const val TUI_TICKET = "areasbus/qxOrder"//取消车票
    const val CLICK_LINE = "areasbus/clickSiteGetLine"
    const val LINE_POINTS = "areasbus/getSiteList"
    const val SHIFT_LIST = "areasbus/getShiftByLine"
    const val ORDER_LIST = "areasbus/orderList"
    /**
     * realTimeLine paths serve the real-time carpool lines, and areasbus paths serve the scheduled
     * intercity tickets.
     */
    const val REAL_STATIONS = "realTimeLine/buyableSite"
    const val SUGGEST_REAL_LINE = "realTimeLine/recommendedLine"//拼车推荐线路
    const val SUGGEST_REAL_LINE_DETAIL = "realTimeLine/searchLine"//拼车推荐线路详情
    const val REAL_BUS_POSITION = "realTime/getCarLocation"
    const val REAL_ORDER_DATA = "realTimeLine/lineConfirm"
    const val REAL_ORDER_DETAIL = "realTimeLine/orderInfo"
    const val REAL_ORDER_CANCEL = "realTimeLine/orderCancel"
    const val REAL_ORDER_PATH = "realTimeLine/getUserSites"
    const val CLICK_LINE_REAL = "realTimeLine/clickSiteGetLine"
    const val CREATE_REAL_ORDER = "realTimeLine/creadOrder"
    const val REAL_LINE_DETAIL = "realTimeLine/lineDetail"

    // 打车
    const val TAXI_ORDER = "userTaxi/details"
    const val TAXI_ORDERS = "userTaxi/orderList"
    /**
     * These taxi paths all sit under userTaxi except the three customization ones that follow.
     */
    const val ORDER_PUSH = "userTaxi/push"
    const val ORDER_TAXI = "userTaxi/createOrder"
    const val CANCEL_TAXI_ORDER = "userTaxi/cancel"
    const val EVALUATE = "userTaxi/evaluate"
    const val TOUSU = "userTaxi/complaints"
    const val envelopeOrder = "userTaxi/envelopeOrder"
    const val getCityPhone = "userTaxi/getCityPhone"
    /**
     * The custom shift paths are grouped with taxi here but live under customization on the
     * server.
     */
    const val CREATE_CUSTOM_ORDER = "customization/creadShift"
    const val CUSTOM_ORDERS = "customization/shiftList"
    const val CUSTOM_DETAIL = "customization/shiftDetail"

    //    首页接口
    const val HOME_DATA = "usercomment/getHome"
    const val NEWS_LIST = "usercomment/getMation"
    /**
     * A full URL awaiting an article id: id 12 gives BASE_URL + "usercomment/getMationH5?id=12".
     */
    val NEWS_DETAIL = BASE_URL + "usercomment/getMationH5?id="
    const val NEWS_BANNER = "usercomment/getMationRecommend"
    const val BALANCE = "areasbus/getBalanc"
    /**
     * Used for payInfo balance payment; PAY_BALANCE is the userTaxi counterpart.
     */
    const val BALANCE_PAY = "payInfo/payBalance" // 金额支付
    /**
     * The payInfo online payment path.
     */
    const val PAY_INFO = "payInfo/payOnline" // 获取交易号
    const val ADD_INVITER = "usercomment/addInviteCode"
    const val MSG_LIST = "usercomment/getMessage"
    const val UPDATE_USER_INFO = "usercomment/updateUserInfo"

    /**
     * Shares the param group with the H5 page endpoint, but it is relative and not prefixed here.
     */
    const val servicePhone = "param/getPhone"//客服电话
    const val getPhoneList = "usercomment/getPhoneList"//通讯录
    const val getVersions = "set/getVersions"//版本管理
    const val getDefaultInfo = "usercomment/getDefaultInfo"

    /**
     * A plain relative path under rideComment, like the ride endpoints above.
     */
    const val getBrandList = "rideComment/getBrandList"

}
