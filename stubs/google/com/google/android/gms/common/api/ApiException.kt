// Stand-in for Play services' ApiException and Scope, part of the Google Sign-In stand-in.
package com.google.android.gms.common.api

/**
 * Play services builds this message as "code: status message", not "status N".
 */
class ApiException(val statusCode: Int) : Exception("status $statusCode")

class Scope(val scopeUri: String)
