// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodCall (not served): a method name
// and its arguments, a map of named values as the Dart side sends them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?

    fun hasArgument(key: String) = (arguments as Map<*, *>?)?.containsKey(key) == true
}
