/*
 * Exception whose message ResultDataSubscriber's onError reports with code -1.
 */
package cn.sinata.xldutils.rxutils

class ResultException(message: String) : Exception(message)
