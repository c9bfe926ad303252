// Stand-in for the Flutter engine's io.flutter.app.FlutterActivity (the engine is not served): an
// Activity whose FlutterView, the Dart side's end of every channel, exists from its onCreate on.
package io.flutter.app

import android.app.Activity
import android.os.Bundle
import io.flutter.view.FlutterView

open class FlutterActivity : Activity() {

    lateinit var flutterView: FlutterView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterView = FlutterView(this)
        setContentView(flutterView)
    }
}
