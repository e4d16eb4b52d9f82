// Stand-in for AMap's GeocodeResult.
package com.amap.api.services.geocoder

class GeocodeResult(val geocodeAddressList: List<GeocodeAddress>)
