/*
 * Declares the contract for the app's backend HTTP calls, which Retrofit implements at runtime.
 * Each method is one POST endpoint covering login, home and news data, ride-sharing orders,
 * city–countryside bus lines and orders, real-time lines, custom routes, taxi orders, wallet,
 * coupons and payments. Arguments go into a form-encoded body under the key in each @Field
 * annotation. Every reply is parsed into a ResultData wrapper around an entity type, a raw
 * JsonObject or JsonNull, or a String, Int or Double. The interface holds no state, and a request
 * is sent only when the returned Flowable is subscribed.
 */
package com.syvalia.user.network

import cn.sinata.xldutils.data.ResultData

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.syvalia.user.network.entity.Brand
import com.syvalia.user.network.entity.CityCountryHome
import com.syvalia.user.network.entity.Coupon
import com.syvalia.user.network.entity.CustomOrder
import com.syvalia.user.network.entity.DriverData
import com.syvalia.user.network.entity.HitchRideOrder
import com.syvalia.user.network.entity.HomeData
import com.syvalia.user.network.entity.InviteRecord
import com.syvalia.user.network.entity.Line
import com.syvalia.user.network.entity.LinePointList
import com.syvalia.user.network.entity.LoginData
import com.syvalia.user.network.entity.Manager
import com.syvalia.user.network.entity.Msg
import com.syvalia.user.network.entity.NetCarData
import com.syvalia.user.network.entity.NewsBanner
import com.syvalia.user.network.entity.NewsHome
import com.syvalia.user.network.entity.OpenCity
import com.syvalia.user.network.entity.Order
import com.syvalia.user.network.entity.OrderDetail
import com.syvalia.user.network.entity.OrderRecord
import com.syvalia.user.network.entity.RealLineDetail
import com.syvalia.user.network.entity.RealName
import com.syvalia.user.network.entity.RealTimeLine
import com.syvalia.user.network.entity.SearchEndData
import com.syvalia.user.network.entity.SearchStation
import com.syvalia.user.network.entity.ShiftList
import com.syvalia.user.network.entity.SitePoint
import com.syvalia.user.network.entity.SuggestRealLine
import com.syvalia.user.network.entity.TaxiOrder
import com.syvalia.user.network.entity.UserInfo
import com.syvalia.user.network.entity.WalletRecord
import com.syvalia.user.utils.pay.PayInfo

import io.reactivex.Flowable

import java.util.ArrayList

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    /**
     * Both fields are non-null, so phone and citycode are always in the body. citycode is a String
     * here, while most other methods identify a city by an Int cityId, so callers must pass the
     * form this endpoint expects rather than reuse a cityId. A successful reply is parsed into
     * LoginData inside ResultData.
     */
    @FormUrlEncoded
    @POST("usercomment/login")
    fun login(@Field("phone") phone: String,@Field("citycode")citycode:String): Flowable<ResultData<LoginData>>

    /**
     * The only argument is the user's Int id. The reply is parsed into a HomeData entity rather
     * than a raw JsonObject, so fields the server adds are dropped unless HomeData declares them.
     * Each new subscription to the returned Flowable sends the request again, so callers that
     * subscribe twice fetch twice.
     */
    @FormUrlEncoded
    @POST("usercomment/getHome")
    fun homeData(@Field("userId") userId: Int): Flowable<ResultData<HomeData>>
    //更多网约车
    @FormUrlEncoded
    @POST("ride/car")
    fun netCar(@Field("cityId")cityId:Int):Flowable<ResultData<NetCarData>>
    //更多服务电话
    @POST("param/getPhone")
    fun servicePhone():Flowable<ResultData<JsonObject>>
    //更多车友拼团
    @FormUrlEncoded
    @POST("usercomment/shareLink")
    fun shareLink(@Field("userId") userId: Int,@Field("type")type:Int): Flowable<ResultData<JsonObject>>

    //分享优惠券
    @FormUrlEncoded
    @POST("usercomment/getShareCoupon")
    fun getShareCoupon(@Field("userId")userId: Int):Flowable<ResultData<JsonObject>>

    //邀请记录
    @FormUrlEncoded
    @POST("usercomment/inviteList")
    fun inviteList(@Field("userId")userId: Int,@Field("current")current: Int,
                   @Field("size")size: Int,@Field("type")type: Int):Flowable<ResultData<ArrayList<InviteRecord>>>

    //成为会员
    @FormUrlEncoded
    @POST("usercomment/addInviteUser")
    fun tobeVip(@Field("userId")userId: Int,@Field("type")type: Int):Flowable<ResultData<String>>

    //消息列表
    @FormUrlEncoded
    @POST("usercomment/getMessage")
    fun msgList(@Field("id")userId: Int,@Field("current")page: Int,
                @Field("size")size: Int=20,@Field("type")type: Int=1):Flowable<ResultData<ArrayList<Msg>>>

    //消息已读
    @FormUrlEncoded
    @POST("usercomment/messageRead")
    fun msgRead(@Field("id")userId: Int,@Field("type")type: Int=1):Flowable<ResultData<JsonNull>>

    //修改手机号
    @FormUrlEncoded
    @POST("usercomment/updatePhone")
    fun updatePhone(@Field("userId")userId: Int,@Field("type")type: Int,
                    @Field("phone")phone:String,@Field("code")code:String):Flowable<ResultData<JsonObject>>

    //修改用户信息
    @FormUrlEncoded
    @POST("usercomment/updateUserInfo")
    fun updateUserInfo(@Field("userId")userId: Int,@Field("nickName")nickName:String,
                       @Field("headImg")headImg:String):Flowable<ResultData<JsonObject>>

    //网约车列表
    @FormUrlEncoded
    @POST("rideComment/homeOrderList")
    fun hitchOrderList(@Field("userId") userId: Int,@Field("type")type: Int,
                       @Field("current") current:Int,@Field("size") size:Int):Flowable<ResultData<ArrayList<HitchRideOrder>>>
    //网约车订单数量
    @FormUrlEncoded
    @POST("rideComment/homeOrderCount")
    fun getOrderCount(@Field("userId") userId: Int,@Field("type")type: Int):Flowable<ResultData<Int>>
    //网约车详情
    @FormUrlEncoded
    @POST("rideComment/orderInfo")
    fun orderInfo(@Field("orderId") orderId: Int,@Field("type")type:Int,
                  @Field("lon")lon:Double,@Field("lat")lat:Double):Flowable<ResultData<HitchRideOrder>>

    //开城
    @POST("usercomment/getCityList")
    fun openCity():Flowable<ResultData<ArrayList<OpenCity>>>
    //短信验证码参数1验证码类型，2手机号，3--唯一key
    @FormUrlEncoded
    @POST("smsCode/send")
    fun getCode(@Field("type")type:Int, @Field("phone")phone:String, @Field("id")id:Int?):Flowable<ResultData<String>>
    //验证验证码
    @FormUrlEncoded
    @POST("smsCode/verify")
    fun verifyCode(@Field("type")type: Int, @Field("phone")phone:String, @Field("code")code:String): Flowable<ResultData<String>>
    //网约车申请成为车主
    @FormUrlEncoded
    @POST("rideComment/driverAudit")
    fun driverAudit(@Field("driverId")driverId:Int?,@Field("userId") userId:Int,@Field("carType")carType:String,@Field("brandId")brandId:Int
                    ,@Field("carNum")carNum:String,@Field("inviteCodeRide")inviteCodeRide:String?,@Field("license")license:String,@Field("licenseImg")licenseImg:String
                    ,@Field("comInsuranceTime")comInsuranceTime:String,@Field("comInsuranceImg")comInsuranceImg:String,@Field("businessInsuranceTime")businessInsuranceTime:String
                    ,@Field("businessInsuranceImg")businessInsuranceImg:String,@Field("dutyInsuranceTime")dutyInsuranceTime:String,@Field("dutyInsuranceImg")dutyInsuranceImg:String
                    ,@Field("annualInspectionTime")annualInspectionTime:String,@Field("annualInspectionImg")annualInspectionImg:String
    ):Flowable<ResultData<JsonObject>>

    //车主信息
    @FormUrlEncoded
    @POST("rideComment/driverInfo")
    fun driverInfo(@Field("driverId")driverId:Int):Flowable<ResultData<DriverData>>

    //查汽车品牌列表
    @POST("rideComment/getBrandList")
    fun getBrandList():Flowable<ResultData<ArrayList<Brand>>>

    //检查保险是否过期
    @FormUrlEncoded
    @POST("rideComment/checkInsuranceTime")
    fun checkInsuranceTime( @Field("driverId")driverId:Int):Flowable<ResultData<Int>>
    //检测邀请码是否存在
    @FormUrlEncoded
    @POST("rideComment/checkInviteCode")
    fun checkInviteCode( @Field("inviteCode")inviteCode:String,@Field("type")type:Int):Flowable<ResultData<Int>>
    //认证
    @FormUrlEncoded
    @POST("rideComment/authentication")
    fun certification(@Field("userId")userId:Int, @Field("identity")identity:String, @Field("name") realName:String):Flowable<ResultData<JsonObject>>

    //查询实名认证
    @FormUrlEncoded
    @POST("usercomment/getDefaultInfo")
    fun getDefaultInfo(@Field("userId")userId: Int):Flowable<ResultData<RealName>>
    //添加邀请人
    @FormUrlEncoded
    @POST("usercomment/addInviteCode")
    fun addInviter(@Field("inviteCode")inviteCode:String, @Field("userId") userId:Int):Flowable<ResultData<String>>

    //车主添加运营路线
    @FormUrlEncoded
    @POST("rideComment/driverAddTravel")
    fun driverAddTravel(@Field("driverId")driverId:Int, @Field("startTime")startTime:String, @Field("num") num:Int,
                        @Field("startName")startName:String, @Field("endName")endName:String, @Field("startLat")startLat:Double,@Field("startLon")startLon:Double,
                        @Field("endLat")endLat:Double,@Field("endLon")endLon:Double):Flowable<ResultData<Int>>

    //乘客添加行程
    @FormUrlEncoded
    @POST("rideComment/userAddOrder")
    fun userAddOrder(@Field("userId")userId:Int, @Field("startTime")startTime:String, @Field("num") num:Int,
                        @Field("startName")startName:String, @Field("endName")endName:String, @Field("money")money:Double,
                        @Field("isDai")isDai:Int,@Field("lxPhone")lxPhone:String,
                        @Field("startLat")startLat:Double, @Field("startLon")startLon:Double,
                        @Field("endLat")endLat:Double,@Field("endLon")endLon:Double):Flowable<ResultData<Int>>

    //乘客车主下单行程、人员匹配--网约车新
    @FormUrlEncoded
    @POST
    fun matchTripList(@Field("orderId")orderId:Int, @Field("type")type:Int, @Field("current")current:Int,@Field("size")size: Int,
                      @Field("lon") lon:Double,@Field("lat")lat:Double, @Url url:String):Flowable<ResultData<ArrayList<HitchRideOrder>>>

    //车主取消订单-网约车
    @FormUrlEncoded
    @POST("rideComment/driverOperation")
    fun driverOperation(@Field("userOrderId")userOrderId: Int,@Field("driverOrderId")driverOrderId: Int,@Field("type")type: Int): Flowable<ResultData<String>>
    //取消网约车订单
    @FormUrlEncoded
    @POST
    fun cancelHitchRide(@Field("orderId")orderId: Int,@Url url:String):Flowable<ResultData<String>>

    //车主取消订单,计算扣款金额
    @FormUrlEncoded
    @POST("rideComment/cancelServiceMoney")
    fun cancelServiceMoney(@Field("orderId")orderId:Int,@Field("type")type:Int):
            Flowable<ResultData<Double>>

    //通知乘客、上车、用户是否邀请/取消
    @FormUrlEncoded
    @POST("rideComment/userInvite")
    fun userInvite(@Field("orderId")orderId: Int,@Field("userId")userId: Int): Flowable<ResultData<String>>
    //获取用户详情--网约车新
    @FormUrlEncoded
    @POST("usercomment/getMyInfo")
    fun userInfo(@Field("userId") userId:Int): Flowable<ResultData<UserInfo>>

    //获取用户钱包明细--网约车新
    @FormUrlEncoded
    @POST("usercomment/expenditure")
    fun walletRecord(@Field("current")current:Int,@Field("userId")userId:Int,@Field("size")size:Int):
            Flowable<ResultData<ArrayList<WalletRecord>>>
    /**
     * type has a Kotlin default of 1, so Kotlin callers can write getVersions(). The compiler
     * fills in the 1 before the Retrofit proxy sees the call, and the field is always sent. Java
     * callers get no default and must pass type themselves. The reply stays a raw JsonObject, so
     * callers read version fields by name, and a renamed server key shows up only at run time.
     */
    @FormUrlEncoded
    @POST("set/getVersions")
    fun getVersions(@Field("type") type:Int=1):Flowable<ResultData<JsonObject>>

    //乘客认证人脸识别
    @FormUrlEncoded
    @POST("rideComment/faceAuthentication")
    fun faceAuth(@Field("userId")userId: Int,@Field("headImg")headImg:String):Flowable<ResultData<JsonObject>>
    //网约车订单价格
    @FormUrlEncoded
    @POST("rideComment/orderPrice")
    fun orderPrice(@Field("num")num:Int,@Field("startLat")startLat: Double,@Field("startLon")startLon: Double,
                   @Field("endLat")endLat: Double,@Field("endLon")endLon: Double):Flowable<ResultData<Double>>
    //车主申请提现
    @FormUrlEncoded
    @POST("usercomment/withdrawal")
    fun withdrawal(@Field("userId")userId:Int,@Field("money")money:Double):Flowable<ResultData<JsonObject>>
    //评价
    @FormUrlEncoded
    @POST("rideComment/evaluate")
    fun evaluate(@Field("driverId")driverId:Int,@Field("userId")userId: Int,
                 @Field("content")content:String,@Field("score")score:Int,@Field("orderId")orderId:Int):Flowable<ResultData<Int>>

    //乘客新下单行程、推荐线路---专线
    @FormUrlEncoded
    @POST("areasbus/urbanBus")
    fun cityCountryHome(@Field("cityId") cityId:Int, @Field("lon")lon: Double, @Field("lat")lat: Double,
                    @Field("type")type:Int,@Field("name")name:String?):Flowable<ResultData<CityCountryHome>>
    //按地址查询站点
    @FormUrlEncoded
    @POST("areasbus/getPointByAddress")
    fun getPointByAddress(@Field("cityId") cityId:Int,@Field("name")name:String):Flowable<ResultData<CityCountryHome>>
    //热门站点
    @FormUrlEncoded
    @POST("areasbus/getHotSite")
    fun hotSite(@Field("cityId") cityId:Int,@Field("userId")userId: Int):Flowable<ResultData<SearchEndData>>
    //城乡班车获取订单详情化
    @FormUrlEncoded
    @POST("areasbus/orderInfo")
    fun cityCountryOrder(@Field("orderId") orderId: Int):Flowable<ResultData<OrderDetail>>
    //城乡班车--取消订单
    @FormUrlEncoded
    @POST("areasbus/canlOrder")
    fun cancelOrder(@Field("orderId") orderId: Int):Flowable<ResultData<String>>
    @POST("usercomment/getPhoneList")
    fun getPhoneList():Flowable<ResultData<ArrayList<Manager>>>
    //城乡点路线站点列表
    @FormUrlEncoded
    @POST("areasbus/clickSiteGetLine")
    fun clickLine(@Field("siteId")siteId: Int):Flowable<ResultData<ArrayList<Line>>>
    //真实线路--点击站点获取线路
    @FormUrlEncoded
    @POST("realTimeLine/clickSiteGetLine")
    fun clickLineReal(@Field("siteId")siteId: Int):Flowable<ResultData<ArrayList<RealTimeLine>>>
    //城乡---建议路线
    @FormUrlEncoded
    @POST("areasbus/inputGetLine")
    fun suggestLine(@Field("cityId")cityId: Int,@Field("startLon")startLon:Double,
                    @Field("startLat") startLat:Double,@Field("endLon")endLon: Double,
                    @Field("endLat")endLat:Double):Flowable<ResultData<ArrayList<Line>>>
    //立即乘车--站点列表
    @FormUrlEncoded
    @POST("areasbus/getStartSiteList")
    fun suggestLineDetail(@Field("cityId")cityId: Int,@Field("startLon")startLon: Double,
                    @Field("startLat") startLat:Double,@Field("lineId")lineId:Int,@Field("dis")dis:Long):Flowable<ResultData<ArrayList<SearchStation>>>

    //城乡班车--查询车次
    @FormUrlEncoded
    @POST("areasbus/getShiftByLine")
    fun shiftList(@Field("cityId")cityId: Int,@Field("time")time:String,
                  @Field("endSiteId")siteId:Int,@Field("startLon")startLon:Double,
                  @Field("startLat") startLat:Double):Flowable<ResultData<ShiftList>>
    //城乡班车--查询站点列表
    @FormUrlEncoded
    @POST("areasbus/getSiteList")
    fun linePoints(@Field("shiftId")shiftId: Int,@Field("siteId")siteId:Int, @Field("endSiteId") endSiteId:Int):Flowable<ResultData<LinePointList>>
    //城乡班车--查询退票费率
    @FormUrlEncoded
    @POST("areasbus/getCanlFl")
    fun tuiFl(@Field("orderId") orderId:Int):Flowable<ResultData<JsonObject>>
    //城乡班车--确认退票费率
    @FormUrlEncoded
    @POST("areasbus/qxOrder")
    fun tuiTicket(@Field("orderId")orderId:Int,@Field("fl")fl: Double,@Field("num")num:Int):Flowable<ResultData<String>>
    //城乡班车--创建订单
    @FormUrlEncoded
    @POST("areasbus/creadOrder")
    fun createCityCountryOrder(@Field("shiftId")shiftId:Int,@Field("siteId")siteId:Int,@Field("endId")endId:Int,
                               @Field("userLon")userLon:Double,@Field("userLat")userLat:Double,@Field("busTime")busTime:String,
                               @Field("passengerInfo")passengerInfo:String,@Field("startTime")startTime:String,
                               @Field("yjddsjc")yjddsjc:String,@Field("money")money:Double,
                               @Field("num")num:Int,@Field("isDai")isDai:Int,@Field("stopTime")stopTime:Int,@Field("userId")userId:Int,
                               @Field("lxPhone")lxPhone:String?,@Field("cityName")cityName:String,
                                @Field("yjdd")yjdd:String,
                                @Field("isTu")isTu:Int,@Field("startName") startName:String?,@Field("startLon")startLon:Double?,@Field("startLat")startLat:Double?,
                                @Field("endName") endName:String?,@Field("endLon")endLon:Double?,@Field("endLat")endLat:Double?,
                                @Field("jlStart")jlStart:Long?,@Field("jsEnd") jsEnd:Long?
    ):Flowable<ResultData<Order>>
    //用户获取优惠券列表
    @FormUrlEncoded
    @POST("usercomment/getCouponList")
    fun getCouponList(@Field("type")type:Int,@Field("current")current: Int,@Field("userId")userId: Int,
                      @Field("size")size: Int,@Field("money")money:Double?):Flowable<ResultData<ArrayList<Coupon>>>
    //查询真实线路
    @FormUrlEncoded
    @POST("realTimeLine/searchLine")
    fun suggestRealLineDetail(@Field("cityId")cityId:Int,
                              @Field("lat")lat:Double, @Field("lon")lon:Double,@Field("lineId")lineId: Int
    ):Flowable<ResultData<ArrayList<SuggestRealLine>>>
    //查询真实线路
    @FormUrlEncoded
    @POST("realTimeLine/recommendedLine")
    fun suggestRealLine(@Field("cityId")cityId:Int,
                        @Field("startLon")startLon:Double, @Field("startLat") startLat:Double,@Field("endLon")endLon:Double, @Field("endLat")endLat:Double
    ):Flowable<ResultData<ShiftList>>

    /**
     * This complaint goes to the rideComment endpoint, and all six values are non-null, so every
     * key is always sent. The similar tousu method posts to userTaxi/complaints with content and
     * reMark nullable and defaulting to null, so those keys are left out there. The key reMark
     * uses that exact casing, and the server key comes from the annotation.
     */
    @FormUrlEncoded
    @POST("rideComment/complaints")
    fun complaints(@Field("driverId")driverId: Int,@Field("userId")userId: Int,
                   @Field("content")content: String,@Field("reMark")reMark:String,
                   @Field("type")type:Int,@Field("orderId")orderId: Int):Flowable<ResultData<String>>
    //资讯首页
    @FormUrlEncoded
    @POST("usercomment/getMationRecommend")
    fun newsBanner(@Field("cityId")cityId: Int,@Field("userId")userId: Int):Flowable<ResultData<ArrayList<NewsBanner>>>

    /**
     * Paged with current and size like the other list calls. The reply, though, is a single
     * NewsHome object rather than an ArrayList, so paging data and items are read from that
     * wrapper. It takes the same cityId and userId pair as newsBanner, which fetches the
     * recommended items for the same screen.
     */
    @FormUrlEncoded
    @POST("usercomment/getMation")
    fun newsList(@Field("cityId")cityId: Int,@Field("current")current: Int,@Field("size")size: Int,@Field("userId")userId: Int):Flowable<ResultData<NewsHome>>


    /**
     * The five Int ids are always sent. Each of the four coordinates is nullable, and any that is
     * null is dropped from the body on its own. For example, passing startLon and startLat but
     * null end values sends only the start point. The server's confirmation comes back as a raw
     * JsonObject, so callers pick out its fields by key.
     */
    @FormUrlEncoded
    @POST("realTimeLine/lineConfirm")
    fun realOrderData(@Field("cityId")cityId: Int,@Field("lineId")lineId:Int,
                      @Field("siteId")siteId:Int,@Field("endId")endId:Int,
                      @Field("shiftId")shiftId: Int,@Field("startLon")startLon:Double?,
                      @Field("startLat")startLat:Double?,@Field("endLon")endLon:Double?,
                      @Field("endLat")endLat:Double?):Flowable<ResultData<JsonObject>>
    //可购票站点
    @FormUrlEncoded
    @POST("realTimeLine/buyableSite")
    fun realStations(@Field("cityId")cityId: Int,@Field("lineId")lineId: Int,@Field("shiftId")shiftId:Int):Flowable<ResultData<ArrayList<SitePoint>>>

    /**
     * Parses into OrderDetail, the same entity cityCountryOrder uses for areasbus/orderInfo. Any
     * change to OrderDetail's fields affects how both endpoints' replies are read. Gson leaves
     * fields absent from either reply at their defaults.
     */
    @FormUrlEncoded
    @POST("realTimeLine/orderInfo")
    fun realTimeOrder(@Field("orderId")orderId: Int):Flowable<ResultData<OrderDetail>>
    //提支付宝
    @FormUrlEncoded
    @POST("usercomment/binding")
    fun binding(@Field("userId")userId: Int,
                @Field("payType")payType: Int,@Field("cardNumber")cardNumber: String,
                @Field("openingBank")openingBank:String?,
                @Field("nameBank")nameBank:String?):Flowable<ResultData<String>>
    //判断充值送钱数
    @FormUrlEncoded
    @POST("areasbus/getBalanc")
    fun balance(@Field("userId")userId: Int,
                @Field("money")money:Double?):Flowable<ResultData<JsonObject>>
    //充值
    @FormUrlEncoded
    @POST("usercomment/rechargeOrder")
    fun rechargeOrder(@Field("userId")userId: Int,
                      @Field("money")money:Double):Flowable<ResultData<JsonObject>>
    //在线支付余额
    @FormUrlEncoded
    @POST("payInfo/payBalance")
    fun balancePay(@Field("orderId")orderId: Int,
                   @Field("couponId")couponId:Int?,@Field("type")type:Int
    ):Flowable<ResultData<String>>
    //支付信息
    @FormUrlEncoded
    @POST("payInfo/payOnline")
    fun payInfo(@Field("orderId")orderId: Int, @Field("type")type:Int, @Field("payType")payType:Int,
                @Field("isBalance")isBalance:Int, @Field("couponId")couponId:Int?):Flowable<ResultData<PayInfo>>
    //实时查询车辆位置
    @FormUrlEncoded
    @POST("realTime/getCarLocation")
    fun realBusPostion(@Field("lineId")lineId: Int,
    @Field("siteId")siteId:Int,@Field("carId")carId: Int):Flowable<ResultData<JsonObject>>
    //订单列表
    @FormUrlEncoded
    @POST("areasbus/orderList")
    fun orderList(@Field("userId")userId: Int,@Field("type")type:Int,
                  @Field("current")current: Int,@Field("size")size: Int):Flowable<ResultData<ArrayList<OrderRecord>>>
    //订单途经站点
    @FormUrlEncoded
    @POST("realTimeLine/getUserSites")
    fun realOrderPath(@Field("orderId")orderId:Int):Flowable<ResultData<ArrayList<SitePoint>>>
    //真实线路详情
    @FormUrlEncoded
    @POST("realTimeLine/lineDetail")
    fun realLineDetail(@Field("cityId")cityId:Int,@Field("carId")carId:Int,
                       @Field("shiftId")shiftId:Int,@Field("lineId")lineId:Int,
                       @Field("siteId") siteId:Int
    ):Flowable<ResultData<RealLineDetail>>


    /**
     * Only orderId is required. number and fl are nullable, and each is left out of the body when
     * null, so this call can be made with the order id alone. tuiTicket, in contrast, always sends
     * its Double fl and Int num. This method's reply is a raw JsonObject, while tuiTicket's is a
     * String.
     */
    @FormUrlEncoded
    @POST("realTimeLine/orderCancel")
    fun cancelRealOrder(@Field("orderId")orderId:Int,@Field("number")number:Int?,
                        @Field("fl")fl:Double?):Flowable<ResultData<JsonObject>>

    //城乡班车--计算费用
    @FormUrlEncoded
    @POST("realTimeLine/sitePrice")
    fun calculate(@Field("cityId")cityId:Int,@Field("lineId")lineId:Int,
                  @Field("siteId")siteId:Int,@Field("endId")endId:Int):Flowable<ResultData<JsonObject>>


    //城乡班车--创建订单
    @FormUrlEncoded
    @POST("realTimeLine/creadOrder")
    fun createRealOrder(@Field("shiftId")shiftId:Int,@Field("siteId")siteId:Int,
                        @Field("endId")endId:Int, @Field("busStartTime")busStartTime:String,
                        @Field("passengerInfo")passengerInfo:String,
                        @Field("busTime")busTime:String,@Field("startTime")startTime:String,
                        @Field("money")money:Double,@Field("num")num:Int,@Field("isDai")isDai:Int,
                        @Field("stopTime")stopTime:Int,@Field("userId")userId:Int,@Field("lxPhone")lxPhone:String?,
                        @Field("cityName")cityName:String,@Field("yjdd")yjdd:String,@Field("isTu")isTu:Int,
                        @Field("startName")startName:String?,@Field("startLon")startLon:Double?,@Field("startLat")startLat:Double?,
                        @Field("endName")endName:String?,@Field("endLon")endLon:Double?,@Field("endLat")endLat:Double?,
                        @Field("userLon")userLon:Double?,@Field("userLat")userLat:Double?,
                        @Field("jlStart")jlStart:Long?,@Field("jsEnd")jsEnd:Long?
    ):Flowable<ResultData<Order>>

    //自定义线路

    @FormUrlEncoded
    @POST("customization/creadShift")
    fun createCustomOrder(@Field("cityId")cityId:Int,@Field("userId") userId:Int, @Field("area") area:String,
                          @Field("start")start:String,@Field("end")end:String,@Field("number")number:Int,
                          @Field("startTime")startTime:String,@Field("endTime")endTime:String?,
                          @Field("name")name:String,@Field("phone")phone:String):Flowable<ResultData<JsonObject>>

    @FormUrlEncoded
    @POST("customization/shiftList")
    fun customOrders(@Field("current") current:Int,
                     @Field("size")size:Int,@Field("userId")userId: Int):Flowable<ResultData<ArrayList<CustomOrder>>>

    /**
     * Looks up one custom route by shiftId, not by an order id. It returns a single CustomOrder,
     * the same entity that fills each element of the customOrders list, so the id can be taken
     * from a list item. Changes to CustomOrder affect both the list and the detail screen.
     */
    @FormUrlEncoded
    @POST("customization/shiftDetail")
    fun customDetail(@Field("shiftId")shiftId:Int):Flowable<ResultData<CustomOrder>>

    //获取服务电话
    @FormUrlEncoded
    @POST("userTaxi/getCityPhone")
    fun getCityPhone(@Field("cityId")cityId: Int):Flowable<ResultData<JsonObject>>

    //标准订单下单
    @FormUrlEncoded
    @POST("userTaxi/createOrder")
    fun orderTaxi(@Field("orderId")orderId: Int,@Field("cityId")cityId: Int,
                  @Field("userId")userId: Int,@Field("isEnvelope")isEnvelope: Int,
                  @Field("money")money: Double,@Field("isDai")isDai: Int,
                  @Field("lxPhone")lxPhone: String,@Field("lxName")lxName: String,
                  @Field("startName")startName: String,@Field("startLon")startLon: Double,
                  @Field("startLat")startLat: Double,@Field("endName")endName: String,
                  @Field("endLon")endLon: Double, @Field("endLat")endLat: Double
                  ):Flowable<ResultData<JsonObject>>

    //支付宝离线支付
    @FormUrlEncoded
    @POST("userTaxi/payBalance")
    fun payBalance(@Field("orderId")orderId: Int,
                   @Field("type")type:Int
    ):Flowable<ResultData<String>>

    //订单列表 点击查看详情数据
    @FormUrlEncoded
    @POST("userTaxi/details")
    fun taxiOrder(@Field("orderId")orderId: Int):Flowable<ResultData<TaxiOrder>>
    //历史订单---列表
    @FormUrlEncoded
    @POST("userTaxi/orderList")
    fun taxiOrders(@Field("userId")userId: Int,@Field("current")current: Int,@Field("size")size: Int):Flowable<ResultData<ArrayList<TaxiOrder>>>

    //评价
    @FormUrlEncoded
    @POST("userTaxi/evaluate")
    fun evaluate(@Field("orderId")orderId: Int,@Field("driverId") driverId:Int,
                 @Field("userId") userId:Int,@Field("score")score:Int,
                 @Field("content")content:String):Flowable<ResultData<JsonObject>>
    //开车省
    @FormUrlEncoded
    @POST("userTaxi/envelopeOrder")
    fun envelopeOrder(@Field("userId")userId:Int,@Field("money") money:Int):Flowable<ResultData<JsonObject>>

    //车主投诉
    @FormUrlEncoded
    @POST("userTaxi/complaints")
    fun tousu(@Field("driverId")driverId:Int,@Field("userId")userId:Int,
              @Field("content")content:String?=null,@Field("reMark")reMark:String?=null):Flowable<ResultData<String>>
    //接通用户电话
    @FormUrlEncoded
    @POST("userTaxi/push")
    fun waitePush(@Field("orderId")orderId:Int):Flowable<ResultData<String>>


    //得到取消订单金额
    @FormUrlEncoded
    @POST("userTaxi/getServiceMoney")
    fun cancelMoney(@Field("orderId")orderId:Int):Flowable<ResultData<JsonObject>>

    //取消订单
    @FormUrlEncoded
    @POST("userTaxi/cancel")
    fun cancelTaxiOrder(@Field("orderId")orderId:Int,
                        @Field("cancelReason")cancelReason:String?=null,
                        @Field("cancelMark")cancelMark:String?=null):Flowable<ResultData<JsonObject>>


}
