// Stand-in for the Flutter engine's FlutterJNI, which is not served here: it writes the log lines
// handed to the engine to android.util.Log.
package io.flutter.embedding.engine

import android.util.Log

class FlutterJNI {
    companion object {
        /** Logs the message under the tag "FlutterJNI". */
        @JvmStatic
        fun a(message: String) {
            Log.i("FlutterJNI", message)
        }
    }
}
