/*
 * Single callback for API results: a success flag, an optional result, and the error on failure.
 */
package com.zennorex.smartblocker.service;

public interface APICommonListener {
    void callback(boolean success, Object result, Exception error);
}
