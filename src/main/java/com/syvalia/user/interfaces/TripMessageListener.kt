/*
 * Callback contract that delivers a trip cancellation message as a raw JSON object.
 */
package com.syvalia.user.interfaces

import org.json.JSONObject

interface TripMessageListener {
    fun onCancel(obj: JSONObject)
}
