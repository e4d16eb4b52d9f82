// Stand-in for AMap's GeocodeAddress: where a geocoded name lies.
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

class GeocodeAddress(val latLonPoint: LatLonPoint)
