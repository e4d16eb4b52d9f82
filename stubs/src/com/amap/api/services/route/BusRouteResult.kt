// Stand-in for AMap's BusRouteResult; the screens only name it in their listener signatures.
package com.amap.api.services.route

class BusRouteResult
