// Stand-in for AMap's RideRouteResult; the screens only name it in their listener signatures.
package com.amap.api.services.route

class RideRouteResult
