/*
 * Receives upload broadcasts and forwards their payload to one of three sinks held by
 * MainActivity: result strings, error codes, or a serialized progress list. Each sink may be null,
 * and a broadcast arriving while its sink is null is dropped.
 */
package com.dravalor.android.vegas.upload.upload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dravalor.android.vegas.upload.MainActivity
import com.dravalor.android.vegas.upload.exceptions.DartErrorCode
import timber.log.Timber

class ProgressReceiver : BroadcastReceiver() {

    companion object {
        const val KEY_RESULT = "key_result"
        const val KEY_ERROR = "key_error"
        const val KEY_PROGRESS_LIST = "key_info_map"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Extras are checked in a fixed order, so an intent carrying both a result and an error is
        // handled only as a result. An intent with none of the keys is ignored.
        if (intent.hasExtra(KEY_RESULT)) {
            onResult(intent)
        } else if (intent.hasExtra(KEY_ERROR)) {
            onError(intent)
        } else if (intent.hasExtra(KEY_PROGRESS_LIST)) {
            onProgressInfo(intent)
        }
    }

    private fun onResult(intent: Intent) {
        val result = intent.getStringExtra(KEY_RESULT)
        Timber.i("UploadResult received")
        MainActivity.resultSink?.success(result)
    }

    private fun onError(intent: Intent) {
        // The fallback code is used only if the extra holds no int value.
        val errorCode = intent.getIntExtra(KEY_ERROR, DartErrorCode.ERROR_UNKNOWN.code)
        MainActivity.errorSink?.success(errorCode)
    }

    private fun onProgressInfo(intent: Intent) {
        val progressList = intent.getSerializableExtra(KEY_PROGRESS_LIST)
        MainActivity.progressInfoSink?.success(progressList)
    }
}
