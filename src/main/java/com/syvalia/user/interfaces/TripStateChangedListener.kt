/*
 * Callbacks for the stages of a taxi trip, from waiting for a response at a start point through
 * driver arrival to the trip's end.
 */
package com.syvalia.user.interfaces

import com.amap.api.maps.model.LatLng
import com.syvalia.user.network.entity.TaxiOrder

interface TripStateChangedListener {
    fun onWaitingResponse(from: LatLng)

    fun onResponse()

    fun onNoResponse()

    fun onWaitingDriver(order: TaxiOrder)

    fun onDriverArrived(order: TaxiOrder)

    fun onTripping(order: TaxiOrder)

    fun onTripFinished(order: TaxiOrder)
}
