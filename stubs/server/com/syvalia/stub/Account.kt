// Stand-in for the server's account paths: SMS codes, login, open cities.
package com.syvalia.stub

private val phoneRegex = Regex("1\\d{10}")

internal fun accountRoutes() {
    val s = StubServer.store
    on("smsCode/send") { r ->
        val phone = r.str("phone")
        if (!phoneRegex.matches(phone)) throw Fail("请输入正确的手机号码")
        val type = r.int("type", 1)
        if (type == 3) {
            val id = r.intOrNull("id")
            if (id != null && s.user(id).phone != phone) throw Fail("手机号与当前账号不一致")
            if (id == null && s.userByPhone(phone) != null) throw Fail("该手机号已被注册")
        }
        val code = s.newSmsCode(phone, type)
        println("[stub] 短信验证码 $phone: $code")
        Ok(null, "发送成功")
    }
    on("smsCode/verify") { r ->
        s.checkSms(r.str("phone"), r.int("type", 1), r.str("code"))
        Ok(null, "验证成功")
    }
    on("usercomment/login") { r ->
        val phone = r.str("phone")
        if (!phoneRegex.matches(phone)) throw Fail("请输入正确的手机号码")
        val user = s.userByPhone(phone) ?: s.newUser(phone)
        val city = s.cityByCode(r.str("citycode"))
        val invite = if (user.firstLogin && user.inviterId == 0) 1 else 0
        user.firstLogin = false
        user.lastTime = timeText()
        if (city != null) user.cityId = city.id
        Ok(mapOf(
            "userId" to user.id, "cityId" to (city?.id ?: 0), "iskai" to (if (city != null) 2 else 1),
            "cxModule" to (city?.cxModule ?: 1), "ssModule" to (city?.ssModule ?: 1),
            "texModule" to (city?.texModule ?: 1), "dzModule" to (city?.dzModule ?: 1),
            "wycModule" to (city?.wycModule ?: 1), "sfcModule" to (city?.sfcModule ?: 1),
            "sort" to (city?.sort ?: "1,2,3,4,5,6"), "isGenerationCalling" to (city?.isGenerationCalling ?: 1),
            "isAuthentication" to (city?.isAuthentication ?: 1), "isInvite" to invite
        ), "登录成功")
    }
    on("usercomment/getCityList") {
        s.seed.cities.map {
            mapOf(
                "id" to it.id, "name" to it.name, "adcode" to it.adcode, "addTime" to it.addTime,
                "companyId" to it.companyId, "cxModule" to it.cxModule, "ssModule" to it.ssModule,
                "texModule" to it.texModule, "dzModule" to it.dzModule, "wycModule" to it.wycModule,
                "sfcModule" to it.sfcModule, "sort" to it.sort, "isGenerationCalling" to it.isGenerationCalling,
                "isAuthentication" to it.isAuthentication
            )
        }
    }
    on("usercomment/getMyInfo") { r -> userInfo(s.user(r.int("userId"))) }
    on("usercomment/updatePhone") { r ->
        val user = s.user(r.int("userId"))
        val phone = r.str("phone")
        if (!phoneRegex.matches(phone)) throw Fail("请输入正确的手机号码")
        s.checkSms(phone, r.int("type", 3), r.str("code"))
        if (s.userByPhone(phone).let { it != null && it !== user }) throw Fail("该手机号已被注册")
        user.phone = phone
        s.sms.remove(phone)
        Ok(mapOf("phone" to phone), "修改成功")
    }
    on("usercomment/updateUserInfo") { r ->
        val user = s.user(r.int("userId"))
        val name = r.str("nickName").trim()
        if (name.isEmpty()) throw Fail("请输入昵称")
        if (name.length > 20) throw Fail("昵称不能超过20个字")
        user.nickName = name
        if (r.has("headImg")) user.headImg = r.str("headImg")
        Ok(mapOf("nickName" to user.nickName, "headImg" to user.headImg), "修改成功")
    }
    on("usercomment/addInviteCode") { r ->
        val user = s.user(r.int("userId"))
        val code = r.str("inviteCode").trim().uppercase()
        if (user.inviterId != 0) throw Fail("您已绑定邀请人")
        val inviter = s.users.values.firstOrNull { code.isNotEmpty() && it.inviteCode == code } ?: throw Fail("邀请码不存在")
        if (inviter === user) throw Fail("不能填写自己的邀请码")
        user.inviterId = inviter.id
        user.invitedTime = timeText()
        Ok(null, "提交成功")
    }
    on("rideComment/authentication") { r ->
        val user = s.user(r.int("userId"))
        val name = r.str("name").trim()
        val id = r.str("identity").trim().uppercase()
        if (!Regex("[\\u4e00-\\u9fa5·]{2,15}").matches(name) || !validIdCard(id)) {
            Ok(mapOf("auditState" to 2), "认证失败")
        } else {
            user.realName = name
            user.identity = id
            user.sex = if ((id[16] - '0') % 2 == 1) "男" else "女"
            user.authenticated = 1
            Ok(mapOf("auditState" to 1), "认证成功")
        }
    }
}

internal fun validIdCard(id: String): Boolean {
    if (!Regex("\\d{17}[\\dX]").matches(id)) return false
    val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    val sum = (0 until 17).sumOf { (id[it] - '0') * w[it] }
    return "10X98765432"[sum % 11] == id[17]
}

internal fun userInfo(u: User): Map<String, Any?> {
    val s = StubServer.store
    val d = s.driverOf(u)
    val unread = s.messages.count { it.userId == u.id && it.isRead == 0 }
    return mapOf(
        "id" to u.id, "userId" to u.id, "phone" to u.phone, "nickName" to u.nickName, "headImg" to s.url(u.headImg),
        "sex" to u.sex, "addTime" to u.addTime, "lastTime" to u.lastTime, "balance" to u.balance,
        "realName" to u.realName, "identity" to u.identity, "isAuthenticationRide" to u.authenticated,
        "inviteCode" to u.inviteCode, "inviteCodeRide" to u.inviteCodeRide, "isPromotion" to u.isPromotion,
        "applyState" to u.applyState, "isPromotionRide" to u.isPromotionRide, "applyStateRide" to u.applyStateRide,
        "inviteMoney" to u.inviteMoney, "inviteMoneyRide" to u.inviteMoneyRide, "cardNumber" to u.cardNumber,
        "openingBank" to u.openingBank, "nameBank" to u.nameBank, "isReadCount" to unread, "isRead" to (if (unread > 0) 0 else 1),
        "isFaceAuthenticationRide" to u.faceAuth, "driverId" to (d?.id ?: 0), "isSubmitInformation" to (d?.audit ?: 0),
        "isDriverRide" to when (d?.audit) { 2 -> 1; 1 -> 2; else -> 0 }
    )
}
