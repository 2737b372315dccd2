/*
 * Extends VolleyListener with an invalid-session callback whose result HrmesErrorListener acts on.
 */
package com.dalratra.dalratra.net;

public interface AuthVolleyListener<T> extends VolleyListener<T> {
    boolean onInvalidSession(boolean isRouterSession);
}
