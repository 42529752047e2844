package com.zennorex.workspace.lib.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.slf4j.Logger;

/**
 * Logs each request and response to the given slf4j logger at info, in as much detail as the
 * level asks; the formatting is okhttp's logging interceptor.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    private final okhttp3.logging.HttpLoggingInterceptor mInterceptor;

    public HttpLoggingInterceptor(final Logger logger, Level level) {
        mInterceptor = new okhttp3.logging.HttpLoggingInterceptor(logger::info);
        mInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(
                (level == null ? Level.NONE : level).name()));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return mInterceptor.intercept(chain);
    }
}
