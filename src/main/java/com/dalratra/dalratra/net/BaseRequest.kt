/*
 * Abstract Volley request base that wraps one VolleyListener. On success it calls onSuccess and
 * then cleanup; on cancel it calls onCancel and then cleanup. The error listener is built from the
 * same listener and is handed this request in init.
 */
package com.dalratra.dalratra.net

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

abstract class BaseRequest<T>(method: Int, url: String, listener: VolleyListener<T>) :
    Request<T>(method, url, HrmesErrorListener(listener)) {

    protected val listener: VolleyListener<T> = listener
    private var mClean: Boolean = false

    init {
        (errorListener as HrmesErrorListener).setRequest(this)
        // 15 s timeout, no retries, backoff multiplier 1.
        setRetryPolicy(DefaultRetryPolicy(15 * 1000, 0, 1f))
    }

    override fun deliverResponse(response: T) {
        listener.onSuccess(response)
        listener.cleanup()
        setClean()
    }

    fun setClean() {
        mClean = true
    }

    override fun cancel() {
        // Skips the callbacks when a delivery has already run cleanup; super.cancel still runs
        // either way.
        if (!mClean) {
            listener.onCancel()
            listener.cleanup()
            setClean()
        } else {
            Log.w("DALRATRA_DEBUG", "Request canceled after it has been cleaned up: "+url)
        }
        super.cancel()
    }
}
