/*
 * Exposes the backend's endpoints as plain Kotlin functions, each building the service with
 * request() and forwarding its arguments to the matching ApiService method, returning that
 * method's result unchanged except in suggestLine, which maps it. The object keeps no mutable
 * state; its only shared value is PAGE_SIZE, appended to most of the paged list calls. The work
 * here is small but easy to get wrong: several wrappers send arguments in a different order than
 * they take them (latitude and longitude, site and line, time fields), two turn zero coordinates
 * or distances into null, and some pick between service calls by a flag. No function depends on
 * another, so callers may use them in any order.
 */
package com.syvalia.user.network

import cn.sinata.xldutils.data.ResultData

import com.syvalia.user.network.entity.OrderRecord

import io.reactivex.Flowable

import java.util.ArrayList

/**
 * 网络请求管理类
 */
object HttpManager {

    /**
     * Every wrapper calls this afresh, so each request goes through RRetrofit.instance() at the
     * moment it is made rather than through a service object held by this class.
     */
    private fun request() = RRetrofit.instance().create(ApiService::class.java)
    /**
     * The page length sent by every paged call here that passes one: orders, custom orders, news,
     * taxi orders, coupons, wallet records, invites, hitch orders and matched trips. msgList sends
     * only the page number, so its size is left to the service.
     */
    private const val PAGE_SIZE = 20

    /**
     * id is optional and defaults to null. type is forwarded ahead of phone, following the
     * service's parameter order rather than this function's.
     */
    fun sendSms(phone: String, type: Int, id: Int? = null) = request().getCode(type, phone, id)

    /**
     * Sends type ahead of phone, the same reordering as sendSms.
     */
    fun verifyCode(phone: String, type: Int, code: String) = request().verifyCode(type, phone, code)

    fun login(phone: String, citycode: String) = request().login(phone, citycode)

    fun servicePhone() = request().servicePhone()

    fun getVersions() = request().getVersions()

    fun addInviter(code: String, userId: Int) = request().addInviter(code, userId)

    fun homeData(userId: Int) = request().homeData(userId)

    /**
     * 分享注册
     */
    fun shareLink(userId: Int, type: Int) = request().shareLink(userId, type)

    /**
     * 获取开通城市
     */
    fun openCity() = request().openCity()

    /**
     * 首页获取站点，站点经纬度坐标
     */
    fun cityCountryHome(cityId: Int, lon: Double, lat: Double, type: Int = 1, name: String? = null) =
        request().cityCountryHome(cityId, lon, lat, type, name)

    /**
     * 获取推荐站点
     */
    fun hotSite(cityId: Int, userId: Int) = request().hotSite(cityId, userId)

    /**
     * 模糊搜索线路
     */
    fun suggestLine(cityId: Int, startLat: Double, startLon: Double, endLat: Double, endLon: Double, realTime: Boolean = false): Flowable<ResultData<Any>> =
        if (realTime) request().suggestRealLine(cityId, startLon, startLat, endLon, endLat).map { it }
        else request().suggestLine(cityId, startLon, startLat, endLon, endLat).map { it }


    /**
     * 模糊搜索线路->获取站点
     */
    fun suggestLineDetail(cityId: Int, startLat: Double, startLon: Double, lineId: Int, dis: Long) =
        request().suggestLineDetail(cityId, startLon, startLat, lineId, dis)

    /**
     * Unlike suggestLineDetail, which sends longitude before latitude, this passes lat and then
     * lon in the order it receives them.
     */
    fun suggestRealLineDetail(cityId: Int, lat: Double, lon: Double, lineId: Int) =
        request().suggestRealLineDetail(cityId, lat, lon, lineId)

    /**
     * 模糊搜索实时线路->班次
     */
    fun realLineDetail(cityId: Int, carId: Int, shiftId: Int, siteId: Int, lineId: Int) =
        request().realLineDetail(cityId, carId, shiftId, lineId, siteId)

    /**
     * 点击站点获取站点下线路
     */
    fun clickLine(sitId: Int) = request().clickLine(sitId)

    /**
     * 点击站点获取站点下实时线路
     */
    fun clickRealLine(sitId: Int) = request().clickLineReal(sitId)

    /**
     * 首页我的位置和目的地->班次
     */
    fun shiftList(cityId: Int, time: String, endSitId: Int, startLat: Double, startLon: Double) =
        request().shiftList(cityId, time, endSitId, startLon, startLat)

    /**
     * 查看班次站点
     */
    fun linePoints(shiftId: Int, sitId: Int, endSiteId: Int) =
        request().linePoints(shiftId, sitId, endSiteId)

    /**
     * 起终点坐标和距离为 0 时按未填写处理，传 null
     */
    fun createCityCountryOrder(
        shiftId: Int,
        sitId: Int,
        endId: Int,
        userLon: Double,
        userLat: Double,
        busTime: String,
        userInfo: String,
        startTime: String,
        yjddsjc: String,
        money: Double,
        num: Int,
        isDai: Int,
        stopTime: Int,
        userId: Int,
        lxPhone: String?,
        cityName: String,
        yjdd: String,
        isTu: Int,
        startName: String?,
        startLon: Double?,
        startLat: Double?,
        endName: String?,
        endLon: Double?,
        endLat: Double?,
        jlStart: Long?, jsEnd: Long?
    ) = request().createCityCountryOrder(
        shiftId,
        sitId,
        endId,
        userLon,
        userLat,
        busTime,
        userInfo,
        startTime,
        yjddsjc,
        money,
        num,
        isDai,
        stopTime,
        userId,
        lxPhone,
        cityName,
        yjdd, isTu,
        startName, if (startLon == 0.0) {
            // Example: a startLon of 0.0 becomes null here and 113.5 is sent as it is. A null
            // startLon fails the equality test, so it passes through the else branch still null.
            null
        } else {
            startLon
        },
        if (startLat == 0.0) {
            null
        } else {
            startLat
        },
        endName, if (endLon == 0.0) {
            null
        } else {
            endLon
        },
        if (endLat == 0.0) {
            null
        } else {
            endLat
        },
        if (jlStart == 0L) {
            // The distances are compared with the Long literal 0L. A distance of 0 is sent as
            // null, while any other value, including null, is forwarded unchanged.
            null
        } else {
            jlStart
        },
        if (jsEnd == 0L) {
            null
        } else {
            jsEnd
        }
    )

    /**
     * Ticket details use separate service calls for the two order kinds: city-country orders here
     * and real-time orders in realTimeTicketDetail.
     */
    fun cityCountryTicketDetail(id: Int) = request().cityCountryOrder(id)

    fun realTimeTicketDetail(id: Int) = request().realTimeOrder(id)

    fun cancelOrder(id: Int) = request().cancelOrder(id)

    /**
     * 获取取消费用
     */
    fun cancelRealOrder(id: Int, number: Int? = null, fl: Double? = null) =
        request().cancelRealOrder(id, number, fl)

    fun tuiFl(id: Int) = request().tuiFl(id)


    /**
     * The return type is declared explicitly, so each item is typed as OrderRecord inside a
     * java.util.ArrayList. page is forwarded unchanged together with PAGE_SIZE; for example, page
     * 2 is sent with a size of 20.
     */
    fun orderList(
        id: Int,
        type: Int,
        page: Int
    ): Flowable<ResultData<ArrayList<OrderRecord>>> {
        return request().orderList(id, type, page, PAGE_SIZE)
    }

    /**
     * fl and num are required here, while cancelRealOrder lets both default to null.
     */
    fun tuiTicket(id: Int, fl: Double, num: Int) = request().tuiTicket(id, fl, num)

    /**
     * money defaults to null, so balance(id) sends the id with a null amount.
     */
    fun balance(id: Int, money: Double? = null) = request().balance(id, money)

    fun userInfo(id: Int) = request().userInfo(id)

    fun updateUserInfo(id: Int, name: String, url: String) =
        request().updateUserInfo(id, name, url)

    fun msgList(id: Int, page: Int) = request().msgList(id, page)

    fun msgRead(id: Int) = request().msgRead(id)

    /**
     * 获取微信、支付宝支付参数
     */
    fun payInfo(
        orderId: Int,
        type: Int,
        payType: Int,
        isBalance: Int,
        couponId: Int? = null
    ) =
        request().payInfo(orderId, type, payType, isBalance, couponId)

    /**
     * type defaults to 1. couponId has no default and must always be passed, though it may be
     * null.
     */
    fun balancePay(id: Int, couponId: Int?, type: Int = 1) = request().balancePay(id, couponId, type)

    fun realStations(cityId: Int, lineId: Int, shiftId: Int) =
        request().realStations(cityId, lineId, shiftId)

    fun realOrderPath(id: Int) = request().realOrderPath(id)

    /**
     * Forwards to realBusPostion, which is the service method's own spelling. The argument order
     * is unchanged.
     */
    fun realBusposition(lineId: Int, siteId: Int, carId: Int) =
        request().realBusPostion(lineId, siteId, carId)

    fun calculate(cityId: Int, lineId: Int, siteId: Int, endId: Int) =
        request().calculate(cityId, lineId, siteId, endId)

    /**
     * Each point is taken with latitude before longitude, but the service receives startLon,
     * startLat, endLon and endLat in that order.
     */
    fun realOrderData(
        cityId: Int,
        lineId: Int,
        siteId: Int,
        endId: Int,
        shiftId: Int,
        startLat: Double?,
        startLon: Double?,
        endLat: Double?,
        endLon: Double
    ) =
        request().realOrderData(
            cityId,
            lineId,
            siteId,
            endId,
            shiftId,
            startLon,
            startLat,
            endLon,
            endLat
        )

    /**
     * The service receives the time strings in a different order from these parameters:
     * busStartTime fourth, then userInfo, busTime and startTime. The user's position goes as
     * userLon and userLat after the end point. Zero coordinates and zero distances become null,
     * using the same rule as createCityCountryOrder.
     */
    fun createRealOrder(
        shiftId: Int,
        sitId: Int,
        endId: Int,
        busTime: String,
        userInfo: String,
        startTime: String,
        busStartTime: String,
        money: Double,
        num: Int,
        isDai: Int,
        stopTime: Int,
        userId: Int,
        lxPhone: String?,
        cityName: String,
        yjdd: String,
        isTu: Int,
        startName: String?,
        startLon: Double?,
        startLat: Double?,
        userLat: Double,
        userLon: Double,
        endName: String?,
        endLon: Double?,
        endLat: Double?,
        jlStart: Long?, jsEnd: Long?
    ) = request().createRealOrder(
        shiftId,
        sitId,
        endId,
        busStartTime,
        userInfo,
        busTime,
        startTime,
        money,
        num,
        isDai,
        stopTime,
        userId,
        lxPhone,
        cityName,
        yjdd,
        isTu,
        startName, if (startLon == 0.0) {
            null
        } else {
            startLon
        },
        if (startLat == 0.0) {
            null
        } else {
            startLat
        },
        endName, if (endLon == 0.0) {
            null
        } else {
            endLon
        },
        if (endLat == 0.0) {
            null
        } else {
            endLat
        },
        userLon,
        userLat,
        if (jlStart == 0L) {
            null
        } else {
            jlStart
        },
        if (jsEnd == 0L) {
            null
        } else {
            jsEnd
        }
    )


    /**
     * All ten arguments pass through in their declared order. endTime is the only nullable one.
     */
    fun createCustomOrder(
        cityId: Int,
        userId: Int,
        area: String,
        start: String,
        end: String,
        num: Int,
        startTime: String,
        endTime: String?,
        name: String,
        phone: String
    ) = request().createCustomOrder(
        cityId,
        userId,
        area,
        start,
        end,
        num,
        startTime,
        endTime,
        name,
        phone
    )

    /**
     * The service receives page, then PAGE_SIZE, then userId. For taxiOrders the id comes before
     * the page instead.
     */
    fun customOrders(page: Int, userId: Int) =
        request().customOrders(page, PAGE_SIZE, userId)

    fun customDetail(id: Int) = request().customDetail(id)

    fun netCar(cityId: Int) = request().netCar(cityId)

    fun newsList(cityId: Int, page: Int, userId: Int) =
        request().newsList(cityId, page, PAGE_SIZE, userId)

    fun newsBanner(cityId: Int, userId: Int) = request().newsBanner(cityId, userId)

    /**
     * Unlike the bus order builders, these coordinates are non-null and sent as given, so a 0.0
     * reaches the service unchanged.
     */
    fun orderTaxi(
        orderId: Int,
        cityId: Int,
        userId: Int,
        isEnvelope: Int,
        money: Double,
        isDai: Int,
        lxPhone: String,
        lxName: String,
        startName: String,
        startLon: Double,
        startLat: Double,
        endName: String,
        endLon: Double,
        endLat: Double
    ) = request().orderTaxi(
        orderId,
        cityId,
        userId,
        isEnvelope,
        money,
        isDai,
        lxPhone,
        lxName,
        startName,
        startLon,
        startLat,
        endName,
        endLon,
        endLat
    )

    /**
     * money is an Int here, while rechargeOrder and withdrawal take Double amounts.
     */
    fun envelopeOrder(userId: Int, money: Int) = request().envelopeOrder(userId, money)

    /**
     * Forwards to the service's payBalance. The wrapper's name is spelled differently, so search
     * for both names when tracing calls.
     */
    fun payBalnce(orderId: Int, type: Int) = request().payBalance(orderId, type)

    fun taxiOrder(orderId: Int) = request().taxiOrder(orderId)

    fun waitePush(orderId: Int) = request().waitePush(orderId)

    fun taxiOrders(id: Int, page: Int) = request().taxiOrders(id, page, PAGE_SIZE)

    fun cancelMoney(orderId: Int) = request().cancelMoney(orderId)
    /**
     * reason and remark default to null, so cancelTaxiOrder(orderId) sends only the id. tousu
     * below follows the same pattern.
     */
    fun cancelTaxiOrder(orderId: Int, reason: String? = null, remark: String? = null) =
        request().cancelTaxiOrder(orderId, reason, remark)

    fun tousu(driverId: Int, userId: Int, reason: String? = null, remark: String? = null) =
        request().tousu(driverId, userId, reason, remark)

    /**
     * This overloads the later evaluate. This version takes (orderId, driverId, userId, score,
     * content); the other takes (driverId, userId, content, score, orderId). Kotlin picks between
     * them by the parameter types in each position, so a call with a String third argument reaches
     * the other service call.
     */
    fun evaluate(orderId: Int, driverId: Int, userId: Int, score: Int, content: String) =
        request().evaluate(
            orderId,
            driverId,
            userId,
            score, content
        )

    /**
     * PAGE_SIZE is inserted between userId and money, and money defaults to null.
     */
    fun getCouponList(type: Int, page: Int, userId: Int, money: Double? = null) =
        request().getCouponList(type, page, userId, PAGE_SIZE, money)

    fun walletRecord(page: Int, userId: Int) = request().walletRecord(page, userId, PAGE_SIZE)

    fun rechargeOrder(userId: Int, money: Double) = request().rechargeOrder(userId, money)

    fun withdrawal(userId: Int, money: Double) = request().withdrawal(userId, money)

    fun getShareCoupon(userId: Int) = request().getShareCoupon(userId)

    fun tobeVip(userId: Int, type: Int) = request().tobeVip(userId, type)

    /**
     * name is taken before idCard, but idCard is sent first.
     */
    fun certification(userId: Int, name: String, idCard: String) =
        request().certification(userId, idCard, name)

    fun updatePhone(userId: Int, type: Int, phone: String, code: String) =
        request().updatePhone(userId, type, phone, code)

    fun getDefaultInfo(userId: Int) = request().getDefaultInfo(userId)

    fun inviteList(userId: Int, page: Int, type: Int) =
        request().inviteList(userId, page, PAGE_SIZE, type)

    /**
     * bank and name default to null, so callers may leave them out.
     */
    fun binding(userId: Int, type: Int, num: String, bank: String? = null, name: String? = null) =
        request().binding(userId, type, num, bank, name)

    fun getPointByAddress(cityId: Int, name: String) =
        request().getPointByAddress(cityId, name)

    fun getPhoneList() = request().getPhoneList()

    /**
     * 组行程和执行中订单数量
     */
    fun getOrderCount(userId: Int, type: Int) = request().getOrderCount(userId, type)

    /**
     * 人脸认证
     */
    fun faceAuth(userId: Int, img: String) = request().faceAuth(userId, img)

    /**
     * 品牌列表
     */
    fun getBrandList() = request().getBrandList()

    /**
     * 司机认证
     */
    fun driverAudit(
        driverId: Int?,
        userId: Int,
        carType: String,
        brandId: Int,
        carNum: String,
        inviteCodeRide: String?,
        license: String,
        licenseImg: String,
        comInsuranceTime: String,
        comInsuranceImg: String,
        businessInsuranceTime: String,
        businessInsuranceImg: String,
        dutyInsuranceTime: String,
        dutyInsuranceImg: String,
        annualInspectionTime: String,
        annualInspectionImg: String
    ) =
        request().driverAudit(
            driverId,
            userId,
            carType,
            brandId,
            carNum,
            inviteCodeRide,
            license,
            licenseImg,
            comInsuranceTime,
            comInsuranceImg,
            businessInsuranceTime,
            businessInsuranceImg,
            dutyInsuranceTime,
            dutyInsuranceImg,
            annualInspectionTime,
            annualInspectionImg
        )

    /**
     * type is taken first, but inviteCode is sent first.
     */
    fun checkInviteCode(type: Int, inviteCode: String) =
        request().checkInviteCode(inviteCode, type)

    fun checkInsuranceTime(driverId: Int) = request().checkInsuranceTime(driverId)

    /**
     * 新增行程
     */
    fun driverAddTravel(
        driverId: Int,
        startTime: String,
        num: Int,
        startName: String,
        endName: String,
        startLat: Double,
        startLon: Double,
        endLat: Double,
        endLon: Double
    ) =
        request().driverAddTravel(
            driverId,
            startTime,
            num,
            startName,
            endName,
            startLat,
            startLon,
            endLat,
            endLon
        )

    /**
     * 下单时获取订单价格
     */
    fun orderPrice(
        num: Int,
        startLat: Double,
        startLon: Double,
        endLat: Double,
        endLon: Double
    ) = request().orderPrice(num, startLat, startLon, endLat, endLon)

    /**
     * 乘客下单
     */
    fun userAddOrder(
        userId: Int,
        startTime: String,
        num: Int,
        startName: String,
        endName: String,
        money: Double,
        isDai: Int,
        lxPhone: String,
        startLat: Double,
        startLon: Double,
        endLat: Double,
        endLon: Double
    ) = request().userAddOrder(
        userId,
        startTime,
        num,
        startName,
        endName,
        money,
        isDai,
        lxPhone,
        startLat,
        startLon,
        endLat,
        endLon
    )

    fun hitchOrderList(userId: Int, type: Int, page: Int) =
        request().hitchOrderList(userId, type, page, PAGE_SIZE)

    /**
     * current is sent as the page, followed by PAGE_SIZE. url is forwarded as an ordinary argument
     * after the coordinates.
     */
    fun matchTripList(orderId: Int, type: Int, current: Int, lon: Double, lat: Double, url: String) =
        request().matchTripList(orderId, type, current, PAGE_SIZE, lon, lat, url)

    fun cancelServiceMoney(orderId: Int, type: Int) =
        request().cancelServiceMoney(orderId, type)

    /**
     * The path string is chosen by type: 1 sends rideComment/userCancel, and any other value, such
     * as 0 or 2, sends rideComment/driverCancel.
     */
    fun cancelHitchRide(orderId: Int, type: Int) =
        if (type == 1) request().cancelHitchRide(orderId, "rideComment/userCancel")
        else request().cancelHitchRide(orderId, "rideComment/driverCancel")


    fun orderInfo(orderId: Int, type: Int, lon: Double, lat: Double) =
        request().orderInfo(orderId, type, lon, lat)

    fun driverOperation(userOrderId: Int, driverOrderId: Int, type: Int) =
        request().driverOperation(userOrderId, driverOrderId, type)

    fun getCityPhone(cityId: Int) = request().getCityPhone(cityId)

    /**
     * 投诉
     */
    fun complaints(driverId: Int, userId: Int, content: String, reMark: String, type: Int, orderId: Int) =
        request().complaints(driverId, userId, content, reMark, type, orderId)

    /**
     * 评价
     */
    fun evaluate(driverId: Int, userId: Int, content: String, score: Int, orderId: Int) =
        request().evaluate(driverId, userId, content, score, orderId)

    /**
     * userId is taken first, but orderId is sent first.
     */
    fun userInvite(userId: Int, orderId: Int) = request().userInvite(orderId, userId)

    fun driverInfo(driverId: Int) = request().driverInfo(driverId)

}
