/*
 * Helpers for Flutter MethodCall arguments: isCall checks the method name and requires every
 * listed argument to be present, and get throws when the argument is missing or null.
 */
package com.dravalor.android.vegas.upload.extensions

import io.flutter.plugin.common.MethodCall

fun MethodCall.hasArguments(vararg args: String) = args.all { hasArgument(it) }

fun MethodCall.isCall(name: String, vararg withParams: String) =
    this.method == name && hasArguments(*withParams)

inline operator fun <reified T> MethodCall.get(key: String): T = argument(key)!!
