/*
 * Click and compression listeners for DriverAuthActivity's driver application form. Deadline
 * listeners open a date dialog and write the date into one label. ActionClickListener validates
 * the form and either submits the audit or first checks the invite code, passing a DriverAuthForm
 * to the subscriber. Photos go through ImageCompressionPredicate, and CompressCompleteListener
 * uploads each compressed file to OBS and stores its URL in the activity field that
 * ActionClickListener later checks.
 */
package com.syvalia.user.ui.home

import android.view.View
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.utils.Const
import cn.sinata.xldutils.utils.myToast
import com.facebook.drawee.view.SimpleDraweeView
import com.obs.services.ObsClient
import com.obs.services.model.PutObjectRequest
import com.syvalia.user.dialog.ChooseDateDialog
import com.syvalia.user.network.HttpManager
import kotlinx.android.synthetic.main.activity_driver_auth.*
import top.zibin.luban.CompressionPredicate
import top.zibin.luban.OnCompressListener
import java.io.File

/**
 * The insurance deadlines are picked like the annual check date: a date dialog writes into the label.
 */
open class DeadlineClickListener(val activity: DriverAuthActivity, private val label: () -> TextView) : View.OnClickListener {
    /**
     * The label lambda is evaluated only when a date is picked, so the view is looked up then
     * rather than at construction.
     */
    override fun onClick(v: View?) {
        ChooseDateDialog().apply {
            setCallback(object : ChooseDateDialog.Callback {
                override fun onOk(date: String) {
                    label().text = date
                }
            })
        }.show(activity.supportFragmentManager, "year")
    }
}

/**
 * Each subclass binds the shared date behaviour to one insurance deadline label.
 */
class ForceDeadlineClickListener(activity: DriverAuthActivity) : DeadlineClickListener(activity, { activity.tv_force_deadline })

class BusinessDeadlineClickListener(activity: DriverAuthActivity) : DeadlineClickListener(activity, { activity.tv_business_deadline })

class ResponseDeadlineClickListener(activity: DriverAuthActivity) : DeadlineClickListener(activity, { activity.tv_response_deadline })

/**
 * Snapshot of the validated texts plus the originating listener, handed to the audit and invite
 * code subscribers.
 */
class DriverAuthForm(val listener: ActionClickListener, val carNum: String, val license: String, val force: String,
                         val business: String, val response: String, val year: String)

/**
 * Checks the form, then checks the invite code (when one is given) before the audit is submitted.
 */
class ActionClickListener(val activity: DriverAuthActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.run {
            val carNum = et_car_num.text.toString().trim()
            val license = et_license.text.toString().trim()
            val code = et_code.text.toString().trim()
            // Only the first failing check is reported: with a brand chosen but no plate number,
            // the tip asks for the plate even if every photo is missing too. Each insurance and
            // the annual check need both a date and a photo.
            val tip = when {
                brandId == 0 -> "请选择车辆品牌"
                carNum.isEmpty() -> "请输入车牌号"
                license.isEmpty() -> "请输入驾驶证号"
                licenseImg.isEmpty() -> "请上传驾驶证照片"
                tv_force_deadline.text.isEmpty() || forceImg.isEmpty() -> "请完善交强险信息"
                tv_business_deadline.text.isEmpty() || businessImg.isEmpty() -> "请完善商业险信息"
                tv_response_deadline.text.isEmpty() || responseImg.isEmpty() -> "请完善责任险信息"
                tv_year_check_deadline.text.isEmpty() || yearCheckImg.isEmpty() -> "请完善年检信息"
                else -> null
            }
            // Returns from onClick after showing the tip, so nothing is sent.
            if (tip != null) return myToast(tip)
            val form = DriverAuthForm(this@ActionClickListener, carNum, license, tv_force_deadline.text.toString(),
                    tv_business_deadline.text.toString(), tv_response_deadline.text.toString(), tv_year_check_deadline.text.toString())
            showDialog()
            if (code.isEmpty()) {
                // A driverId of 0 is sent as null.
                HttpManager.driverAudit(if (driverId == 0) null else driverId, userid, tv_brand.text.toString(), brandId,
                        carNum, null, license, licenseImg, form.force, forceImg, form.business, businessImg,
                        form.response, responseImg, form.year, yearCheckImg)
                        .defaultScheduler()
                        .subscribe(DriverAuditSubscriber(this, true, this, form))
            } else {
                HttpManager.checkInviteCode(2, code)
                        .defaultScheduler()
                        .subscribe(InviteCodeSubscriber(this, true, this, form, code))
            }
        }
    }
}

class ImageCompressionPredicate : CompressionPredicate {
    /**
     * Compresses only non-empty paths that don't end in .gif, in any letter case: "a.GIF" is
     * skipped and "a.jpg" is compressed.
     */
    override fun apply(path: String): Boolean = path.isNotEmpty() && !path.lowercase().endsWith(".gif")
}

/**
 * Uploads the compressed photo of request code 2..6 and shows it in its slot.
 */
class CompressCompleteListener(val activity: DriverAuthActivity, private val requestCode: Int) : OnCompressListener {
    override fun onStart() {
        activity.showDialog("上传中...")
    }

    override fun onSuccess(index: Int, file: File) {
        // Android forbids network calls on the main thread, so the upload runs on a new thread and
        // the UI is updated back through runOnUiThread.
        Thread {
            val url = try {
                ObsClient(Const.OBS_AK, Const.OBS_AKS, Const.OBS_END_POINT)
                        .putObject(PutObjectRequest(Const.BUCKET_NAME, file.name, file)).objectUrl
            } catch (e: Exception) {
                null
            }
            activity.runOnUiThread {
                activity.dismissDialog()
                if (url == null) return@runOnUiThread activity.myToast("图片上传失败")
                // Codes 2 to 5 pick their own slot, and any other code goes to the annual check
                // slot.
                val view: SimpleDraweeView = when (requestCode) {
                    2 -> { activity.licenseImg = url; activity.iv_license }
                    3 -> { activity.forceImg = url; activity.iv_force }
                    4 -> { activity.businessImg = url; activity.iv_business }
                    5 -> { activity.responseImg = url; activity.iv_response }
                    else -> { activity.yearCheckImg = url; activity.iv_year_check }
                }
                view.setImageURI(url)
            }
        }.start()
    }

    override fun onError(index: Int, e: Throwable?) {
        activity.dismissDialog()
        activity.myToast("图片压缩失败")
    }
}
