/*
 * Callback set for request results: success, failure as text or as an ErrorPrompt, cancel, and
 * cleanup.
 */
package com.dalratra.dalratra.net;

public interface VolleyListener<T> {
    public void onSuccess(T response);
    public void onFailure(String errorMessage);
    public void onCancel();
    public void onFailure(ErrorPrompt message);
    public void cleanup();
}
