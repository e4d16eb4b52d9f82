// Stand-in for AMap's InputtipsQuery: a keyword, and the city to keep tips to (empty for any).
package com.amap.api.services.help

class InputtipsQuery(val keyword: String, val city: String?)
