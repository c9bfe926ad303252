// Stand-in for the registrant that the Flutter tool generates (not served). The only plugin the
// app uses here is the file picker, whose FileUtils is called directly, so there is nothing to
// register.
package io.flutter.plugins

import io.flutter.app.FlutterActivity

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(registry: FlutterActivity) {
    }
}
