/*
 * Subclasses the JPush common service without overriding or adding any behavior.
 */
package com.syvalia.user.jpush

import cn.jpush.android.service.JCommonService

class MyJService : JCommonService()
