/*
 * A validation failure that carries a machine-readable error code beside the user message.
 */
package com.valvimex.mobile

internal class ApkUpdateValidationException(val errorCode: String, message: String) :
    IllegalArgumentException(message)
