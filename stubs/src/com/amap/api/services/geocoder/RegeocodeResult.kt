// Stand-in for AMap's RegeocodeResult; the screens only name it in their listener signatures.
package com.amap.api.services.geocoder

class RegeocodeResult
