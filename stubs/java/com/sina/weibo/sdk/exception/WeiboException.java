/*
 * Stand-in for the Sina Weibo SDK's WeiboException (com.sina.weibo.sdk.exception), which no registry
 * serves: a failed Weibo request; the message is Weibo's error JSON where there is one.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, Throwable cause) {
        super(message, cause);
    }
}
