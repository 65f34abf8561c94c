/*
 * Callbacks for a request's start, its parsed success JSON, or an error message and code.
 */
package com.evrevex.njsw.cputil.network;

import org.json.JSONObject;

public interface CPHttpResultListener {
    void onStart();
    void onSuccess(JSONObject j);
    void onError(String msg, String code);
}
