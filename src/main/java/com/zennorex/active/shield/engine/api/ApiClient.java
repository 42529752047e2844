package com.zennorex.active.shield.engine.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the App-Insight API: gson with threetenbp dates, over an OkHttp client that
 * callers may add interceptors to before building the adapter.
 */
public class ApiClient {

    /** Used only when no App-Insight URL is set (AppServiceHandler.setAppInsightURL). */
    public static final String INSIGHT_APP_ENDPOINT_DEV = "https://dev.appinsight.example/";
    public static final String INSIGHT_APP_ENDPOINT_PROD = "https://appinsight.example/";

    private final String mBaseUrl;
    private final OkHttpClient.Builder mOkBuilder = new OkHttpClient.Builder();
    private DateTimeFormatter mOffsetDateTimeFormat = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    public ApiClient(String baseUrl) {
        // Retrofit needs a base URL that ends in a slash.
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public ApiClient setOffsetDateTimeFormat(DateTimeFormatter format) {
        mOffsetDateTimeFormat = format;
        return this;
    }

    public OkHttpClient.Builder getOkBuilder() {
        return mOkBuilder;
    }

    /**
     * The OkHttp client is built here, so interceptors added before this call take part.
     */
    public Retrofit.Builder getAdapterBuilder() {
        Gson gson = new GsonBuilder().registerTypeAdapter(OffsetDateTime.class, new TypeAdapter<OffsetDateTime>() {
            @Override
            public void write(JsonWriter out, OffsetDateTime date) throws IOException {
                if (date == null) out.nullValue();
                else out.value(mOffsetDateTimeFormat.format(date));
            }

            @Override
            public OffsetDateTime read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return OffsetDateTime.parse(in.nextString(), mOffsetDateTimeFormat);
            }
        }).create();
        return new Retrofit.Builder()
                .baseUrl(mBaseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(mOkBuilder.build());
    }
}
