/*
 * Classifies a Volley error and forwards it to one VolleyListener. Without an HTTP response, the
 * error type decides: timeout, connect exception, the exact message "parse error", or
 * disconnected. A 5xx maps to cannot-connect. A 401 or 403 goes to
 * AuthVolleyListener.onInvalidSession when the listener implements it, and other statuses have
 * their body parsed as ErrorResponse and translated through ErrorPrompt. setRequest must run
 * before an error arrives for the session path to fire, and each dispatch ends with the listener's
 * cleanup and release of the request.
 */
package com.dalratra.dalratra.net;

import android.app.Application;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.laki.wifi.R;
import com.dalratra.dalratra.DalratraApplication;
import com.dalratra.dalratra.config.ServerUrls;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.ErrorResponse;
import com.dalratra.dalratra.store.AccountManager;

import kotlin.jvm.internal.Intrinsics;

import java.net.ConnectException;
import java.util.Map;

/*
 * A dispatcher to dispatch error response.
 * */
public final class HrmesErrorListener implements Response.ErrorListener {

    private final VolleyListener<?> mListener;
    /**
     * While null, a 401 or 403 for an AuthVolleyListener triggers no callback at all; it is
     * cleared after each error.
     */
    private BaseRequest<?> mRequest;

    public HrmesErrorListener(VolleyListener<?> volleyListener) {
        this.mListener = volleyListener;
    }

    /**
     * A body without an error object returns with no callback, and a known code goes out as its
     * ErrorPrompt. An unknown non-null code is formatted into a message, and any exception, such
     * as invalid JSON, reports E_PARSE_RESULT_FAIL.
     */
    private void showErrorDetail(NetworkResponse response, VolleyError volleyError) {
        try {
            byte[] data = response.data;
            VolleyHttpHeaderParser.Companion headerParser = VolleyHttpHeaderParser.Companion;
            Map<String, String> headers = response.headers;
            String json = new String(data, headerParser.parseCharset(headers));
            ErrorResponse errorResponse = GsonUtils.INSTANCE.gson().fromJson(json, ErrorResponse.class);

            Log.e("DALRATRA_DEBUG", Intrinsics.stringPlus("Server error: ", json));
            if ((errorResponse == null ? null : errorResponse.getError()) == null)
                return;
            ErrorPrompt.Companion errorPromptCompanion = ErrorPrompt.Companion;
            ErrorPrompt errorPrompt = errorPromptCompanion.getErrorPrompt(errorResponse.getError().getError());
            // Example: a code with no entry, say 777777, yields E_UNKNOWN_ERROR and is passed as
            // the format argument of that entry's string.
            if (ErrorPrompt.E_UNKNOWN_ERROR == errorPrompt && errorResponse.getError().getError() != null) {
                Application application = DalratraApplication.Companion.getInstance();
                VolleyListener errorHandler = this.mListener;
                // Stays empty when no application instance is available, so the listener then gets
                // an empty message.
                String errString = "";
                int messageId = R.string.trans0671;
                if (application != null) {
                    String string = application.getString(messageId, errorResponse.getError().getError());
                    if (string != null)
                        errString = string;
                }


                errorHandler.onFailure(errString);
            } else {
                // Also reached for a null code, which getErrorPrompt maps to E_UNKNOWN_ERROR
                // without formatting.
                this.mListener.onFailure(errorPrompt);
            }
        } catch (Exception e) {
            Log.e("DALRATRA_DEBUG", Intrinsics.stringPlus("Corrupted 400 server error: ", volleyError));
            this.mListener.onFailure(ErrorPrompt.E_PARSE_RESULT_FAIL);
        }

    }

    @SuppressWarnings("MethodOnlyUsedFromInnerClass")
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse == null) {
            // A timeout is tested before the cause, so it wins over a connect exception.
            if (volleyError instanceof TimeoutError) {
                mListener.onFailure(ErrorPrompt.E_CONNECT_TIME_OUT);

            } else if (volleyError.getCause() instanceof ConnectException) {
                mListener.onFailure(ErrorPrompt.E_CAN_NOT_CONNECT_SERVER);

            } else if (Intrinsics.areEqual(volleyError.getMessage(), "parse error")) {
                mListener.onFailure(ErrorPrompt.E_PARSE_RESULT_FAIL);

            } else {
                mListener.onFailure(ErrorPrompt.E_NETWORK_DISCONNECTED);
            }
        } else {
            // Example: 503 maps to E_CAN_NOT_CONNECT_SERVER without reading the body, while 400 or
            // 404 goes to showErrorDetail.
            if (networkResponse.statusCode != 403 && networkResponse.statusCode != 401) {
                if (500 <= networkResponse.statusCode && 599 >= networkResponse.statusCode) {
                    mListener.onFailure(ErrorPrompt.E_CAN_NOT_CONNECT_SERVER);

                } else {
                    showErrorDetail(networkResponse, volleyError);
                }

            } else if (mListener instanceof AuthVolleyListener) {
                if (this.mRequest != null) {
                        VolleyListener listener = this.mListener;
                        Intrinsics.checkNotNull(this.mRequest);

                        String url = this.mRequest.getUrl();
                        // isRouterUrl is true for the router's own server (ServerUrls' base URL):
                        // its session is renewed in the background and the local store is
                        // reinitialised. A cloud request clears the cloud session.
                        boolean isRouterUrl = kotlin.text.StringsKt.contains(url, ServerUrls.INSTANCE.getBaseUrl(), false);
                        // True resets account state below; false falls back to parsing the body
                        // like any other error.
                        if (((AuthVolleyListener) listener).onInvalidSession(isRouterUrl)) {
                            Log.e("DALRATRA_DEBUG", "账号过期，重新登录");
                            AccountManager accountManager = AccountManager.Companion.getInstance();
                            if (isRouterUrl) {
                                accountManager.initLocalStore();
                            } else {
                                accountManager.clearSession();
                            }
                        } else {
                            showErrorDetail(networkResponse, volleyError);
                        }
                }
            } else {
                // A listener without the session callback gets the body parsed instead.
                Log.e("DALRATRA_DEBUG", "Unexpected 403 or 401 response");
                showErrorDetail(networkResponse, volleyError);

            }
        }


        // Runs after every branch, including the ones without a response.
        mListener.cleanup();
        if (this.mRequest != null) {
            Intrinsics.checkNotNull(mRequest);

            // Marks the request clean, then drops it, so a later error on this instance skips the
            // session path.
            this.mRequest.setClean();
             this.mRequest = null;
        }

    }

    /**
     * The constructor takes only the listener, so the request reaches this instance separately
     * through here.
     */
    public final void setRequest(BaseRequest<?> request) {
        this.mRequest = request;
    }
}
