/*
 * Handles JPush notification events, routing an opened notification to a screen chosen from its
 * extras. Empty or missing extras open the trip list with index 2. Extras with an orderId key
 * store type 2 in SPUtils and open the hitch trip screen with ids read from the nested object. Any
 * other extras store type 1 and open the orders list. Arrived notifications get the default
 * handling and are then logged.
 */
package com.syvalia.user.jpush

import android.content.Context
import android.util.Log
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import cn.sinata.xldutils.utils.SPUtils
import com.syvalia.user.ui.hitchride.HitchTripActivity
import com.syvalia.user.ui.hitchride.MyOrdersActivity
import com.syvalia.user.ui.mine.MyTripActivity
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import org.json.JSONObject

class MyReceiver : JPushMessageReceiver(){

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        val json = message?.notificationExtras
        if (json.isNullOrEmpty()) {
            // newTask adds FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
            // started from a non-Activity context such as this receiver's.
            context?.startActivity(context.intentFor<MyTripActivity>("index" to 2).newTask())
        } else {
            // JSONObject throws JSONException when the extras are not valid JSON, and nothing here
            // catches it.
            val obj = JSONObject(json)
            if (obj.has("orderId")) {
                SPUtils.instance().put("type",2).apply()
                // "orderId" carries a nested JSON object with the driver and user order ids
                val order = JSONObject(obj.optString("orderId"))
                // optInt returns 0 for a missing or non-numeric id, so the screen still opens,
                // with 0 as that id.
                context?.startActivity(context.intentFor<HitchTripActivity>(
                    "myId" to order.optInt("driverOrderId"),
                        "id" to order.optInt("userOrderId"),
                        "goHomePage" to false
                ).newTask())
            } else {
                SPUtils.instance().put("type",1).apply()
                context?.startActivity(context.intentFor<MyOrdersActivity>().newTask())
            }
        }
    }

    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage) {
        super.onNotifyMessageArrived(context, message)
        Log.e("mmp", "$message")
    }
}
