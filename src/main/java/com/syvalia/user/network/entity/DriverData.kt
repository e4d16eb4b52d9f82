package com.syvalia.user.network.entity

/**
 * 司机用户
 */
data class DriverData(
        val addTime: String = "",
        val annualInspectionImg: String = "",
        val annualInspectionTime: String = "",
        val businessInsuranceImg: String = "",
        val businessInsuranceTime: String = "",
        val inviteCodeRide: String = "",
        val carNum: String = "",
        val carType: String = "",
        val comInsuranceImg: String = "",
        val comInsuranceTime: String = "",
        val dutyInsuranceImg: String = "",
        val dutyInsuranceTime: String = "",
        val id: Int = 0,
        val brandId: Int = 0,
        val license: String = "",
        val licenseImg: String = "",
        val userId: Int = 0,
        val yqId: Int = 0
)
