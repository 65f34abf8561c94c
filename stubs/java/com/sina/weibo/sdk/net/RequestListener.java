/*
 * Stand-in for the Sina Weibo SDK's RequestListener (com.sina.weibo.sdk.net): the answer to a Weibo
 * API request, on the main thread.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
