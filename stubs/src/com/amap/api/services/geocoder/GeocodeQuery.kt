// Stand-in for AMap's GeocodeQuery: a place or city name to find, optionally within a city.
package com.amap.api.services.geocoder

class GeocodeQuery(val locationName: String?, val city: String?)
