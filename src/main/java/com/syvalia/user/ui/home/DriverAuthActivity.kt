/*
 * Screen where a driver enters vehicle and insurance details for certification, and where an
 * earlier submission is loaded to prefill the fields when a stored driverId exists. The brand and
 * photo slots open other screens for a result, keyed by request code, and onActivityResult stores
 * the brand or compresses the picked photo. Submission goes through ActionClickListener, and the
 * brand and image fields here are read back through the form when the audit request is built.
 */
package com.syvalia.user.ui.home

import android.content.Intent
import cn.sinata.xldutils.activity.SelectPhotoDialog
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.SpanBuilder
import com.syvalia.user.R
import com.syvalia.user.dialog.ChooseDateDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.DriverData
import com.syvalia.user.ui.TransparentStatusBarActivity
import java.io.File
import kotlinx.android.synthetic.main.activity_driver_auth.*
import org.jetbrains.anko.startActivityForResult
import top.zibin.luban.Luban

/**
 *  司机认证
 */
class DriverAuthActivity : TransparentStatusBarActivity() {

    /**
     * Read once, on first use. A value of 0 means no driver is stored: nothing is prefilled, and
     * the audit is sent without an id.
     */
    val driverId: Int by lazy {
        SPUtils.instance().getInt("driverId", 0)
    }

    override fun setContentView(): Int = R.layout.activity_driver_auth

    override fun initView() {
        setTitle("司机认证")

        // Indices 3 to 8 cover the bracketed part of this eight-character label, so only that part
        // gets the other text size.
        tv_code.text = SpanBuilder("邀请码(非必填)").size(3, 8, 11).build()

        if(driverId != 0)
            getData()
    }

    private fun getData() {
        HttpManager.driverInfo(driverId)
            .defaultScheduler()
            .subscribe(object : ResultDataSubscriber<DriverData>(this){
                // Copies every field of the earlier submission, including the image references, so
                // a resubmission keeps them unless the user replaces them.
                override fun onSuccess(msg: String?, data: DriverData?) {
                    data?.let {
                        tv_brand.text = it.carType
                        brandId = it.brandId
                        et_car_num.setText(it.carNum)
                        et_code.setText(it.inviteCodeRide)
                        et_license.setText(it.license)
                        licenseImg = it.licenseImg
                        iv_license.setImageURI(licenseImg)
                        tv_force_deadline.text = it.comInsuranceTime
                        forceImg = it.comInsuranceImg
                        iv_force.setImageURI(forceImg)
                        tv_business_deadline.text = it.businessInsuranceTime
                        businessImg = it.businessInsuranceImg
                        iv_business.setImageURI(businessImg)
                        tv_response_deadline.text = it.dutyInsuranceTime
                        responseImg = it.dutyInsuranceImg
                        iv_response.setImageURI(responseImg)
                        tv_year_check_deadline.text = it.annualInspectionTime
                        yearCheckImg = it.annualInspectionImg
                        iv_year_check.setImageURI(yearCheckImg)
                    }

                    // The dialog is dismissed on both the success path and the error path.
                    dismissDialog()
                }

                override fun isShowToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }

            })
    }

    /**
     * Empty until filled from the server or set after a photo is picked; InviteCodeSubscriber
     * reads them when it builds the audit request.
     */
    var licenseImg = ""
    var forceImg = ""
    var businessImg = ""
    var responseImg = ""
    var yearCheckImg = ""
    var brandId = 0//品牌id
    /**
     * Request code 1 picks the brand and codes 2 to 6 pick the five photos; onActivityResult tells
     * them apart by these numbers.
     */
    override fun initClick() {
        tv_brand.setOnClickListener {
            startActivityForResult<ChooseBrandActivity>(1)
        }

        iv_license.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(2)
        }

        iv_force.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(3)
        }

        iv_business.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(4)
        }

        iv_response.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(5)
        }

        iv_year_check.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(6)
        }

        tv_force_deadline.setOnClickListener(ForceDeadlineClickListener(this))

        tv_business_deadline.setOnClickListener(BusinessDeadlineClickListener(this))

        tv_response_deadline.setOnClickListener(ResponseDeadlineClickListener(this))

        // Unlike the other three deadlines, this one is wired inline, and the chosen date string
        // is written straight into the field.
        tv_year_check_deadline.setOnClickListener {
            ChooseDateDialog().apply {
                setCallback(object : ChooseDateDialog.Callback{
                    override fun onOk(date: String) {
                        this@DriverAuthActivity.tv_year_check_deadline.text = date
                    }
                })

            }.show(supportFragmentManager, "year")
        }

        tv_action.setOnClickListener(ActionClickListener(this))
    }

    /**
     * Cancelled or empty results are ignored, so the earlier values stay in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == RESULT_OK && data != null){
            if(requestCode == 1){
                tv_brand.text = data.getStringExtra("name")
                // If the id extra is missing, brandId falls back to 0.
                brandId =  data.getIntExtra("id", 0)
            }
            else{
                // Any other code is a photo slot: the picked file is compressed with Luban, and
                // the request code (2 to 6) is handed to the completion listener along with the
                // result.
                Luban.with(this)
                        .load(File(data.getStringExtra("path")))
                        .ignoreBy(100)
                        .setTargetDir(getPath())
                        .filter(ImageCompressionPredicate())
                        .setCompressListener(CompressCompleteListener(this, requestCode))
                        .launch()
            }
        }
    }



}
