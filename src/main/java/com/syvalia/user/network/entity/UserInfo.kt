package com.syvalia.user.network.entity

/**
 * Every property has a default, so an instance can be built with no arguments, and absent values
 * read as an empty string or zero. isSubmitInformation, isAuthenticationRide and
 * isFaceAuthenticationRide are var and count in equals and hashCode, so changing them changes
 * equality.
 */
data class UserInfo(
    val addTime: String = "",//添加时间
    val area: String = "",//区域
    val balance: Double = 0.00,//余额
    val inviteMoney: Double = 0.00,//商户推广余额
    val inviteMoneyRide: Double = 0.00,//网约车司机推荐佣金
    val headImg: String = "",//头像
    val identity: String = "",//状态,根据这个确定用户处于哪个类型, 1 普通用户,2 推广人,3 司机身份
    val realName: String = "",//名字
    val id: Int = 0,
    val isPromotion: Int = 0,//是否推广
    val isPromotionRide: Int = 0,//网约车司机是否是推荐人
    val applyState: Int = 0,//申请是否推广,5是正在申请
    val applyStateRide: Int = 0,//司机申请是否推广,5是正在申请
    val isRead: Int = 0,//消息是否已读
    val isReadCount: Int = 0,//未读消息数量
    val isXf: Int = 0,
    val lastTime: String = "",
    val inviteCode: String = "",//推荐码（商户）
    val inviteCodeRide: String = "",//推荐码（司机）
    val nameBank: String = "",//开户人
    val openingBank: String = "",//开户行
    val cardNumber: String = "",//银行卡号
    val nickName: String = "",//网名
    val phone: String = "",//手机号
    val sex: String = "",//性别
    val state: Int = 0,
    val isDriverRide: Int = 0,//是否是网约车司机,0不是司机 1是司机，2是开通中
    var isSubmitInformation: Int = 0,//0表示未提交0
    val driverId: Int = 0,
    var isAuthenticationRide: Int = 0,//1表示审核通过，-1表示未通过， 0表示还在审核中
    var isFaceAuthenticationRide: Int = 0,//是否人脸识别
    val userId: Int = 0//存当前登录用户的 userId
)
