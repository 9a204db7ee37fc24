/*
 * Sends a multipart form upload through Volley and parses the reply as a JSON object. Subclasses
 * implement buildMultipartEntity and call addContentForText or addContentForFile from it. getBody
 * runs that hook once and then serializes the shared builder. getBodyContentType builds the same
 * builder separately just to read its Content-Type header. The reply is decoded with the charset
 * named in its headers and passed to the listener, or becomes a ParseError. Each instance also
 * sets the process-wide http.keepAlive system property to false.
 */
package com.alradex.android.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.alradex.android.AlradexLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The base implementation of {@link com.android.volley.Request} to create multipart based requests.
 *
 */
public abstract class BaseMultipartRequest extends Request<JSONObject> {

    /**
     * One builder per request collects all parts. It is built twice, once for the body and once
     * for the content type, so both calls must see the same settings.
     */
    private final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
    /**
     * Guards buildMultipartEntity so it runs only on the first getBody call.
     */
    private boolean partsAdded;
    private final Response.Listener<JSONObject> listener;
    private static final String BOUNDARY_PREFIX = "ExampleFormBoundary";
    protected Map<String, String> headers;
    private static final String DEFAULT_TEXT_NAME = "text";

    {
        // disable HTTP keep-alive connections.
        System.setProperty("http.keepAlive", "false");
    }

    public BaseMultipartRequest(final int method, @NonNull final String url,
                                final Response.ErrorListener errorListener,
                                final Response.Listener<JSONObject> listener) {

        super(method, url, errorListener);

        this.listener = listener;
        // The boundary is fixed rather than random, so every build() of this builder writes the
        // same boundary into the body that the separate getBodyContentType call reports in the
        // header.
        entityBuilder.setBoundary(BOUNDARY_PREFIX + "150625Wm").setCharset(Charset.forName("utf-8")).setLaxMode();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> headers = super.getHeaders();

        // equals compares contents, so any empty map is swapped for a new HashMap, including an
        // immutable Collections.emptyMap(). The puts below would throw
        // UnsupportedOperationException on an immutable map.
        if ((headers == null)
                || headers.equals(Collections.<String, String>emptyMap())) {
            headers = new HashMap<>();
        }

        // These defaults go in first, so a subclass that calls super.getHeaders() and then puts
        // its own values can override them.
        headers.put("Cache-Control", "no-cache");
        headers.put("Accept", ContentType.APPLICATION_JSON.getMimeType());
        return headers;
    }

    protected void addContentForText(@Nullable final String fieldName, @NonNull final Object fieldValue) {

        // Anything other than a String, including a File, is silently ignored rather than
        // converted.
        if (!(fieldValue instanceof String)) {
            return;
        }

        // A null or empty field name falls back to "text", so a value with no name is still sent
        // under a usable key.
        final String fieldNameAdj = TextUtils.isEmpty(fieldName) ? DEFAULT_TEXT_NAME : fieldName;
        entityBuilder.addTextBody(fieldNameAdj, (String) fieldValue, ContentType.DEFAULT_TEXT.withCharset("utf-8"));
    }

    protected void addContentForFile(@Nullable final String fieldName, @NonNull final Object fieldValue) {

        // Values that are not a File add no part.
        if (!(fieldValue instanceof File)) {
            return;
        }

        final File file = (File) fieldValue;
        // Without a field name, the file's own name is used. For example, photo.jpg becomes field
        // photo.jpg. The filename attribute is always the file's name, whatever field name is
        // used.
        final String fieldNameAdj = TextUtils.isEmpty(fieldName) ? file.getName() : fieldName;
        entityBuilder.addBinaryBody(fieldNameAdj, file, ContentType.DEFAULT_BINARY, file.getName());
    }

    @Override
    public String getBodyContentType() {
        // Builds the entity only to read its header, which carries the multipart type and the
        // fixed boundary set in the constructor.
        return entityBuilder.build().getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        // Subclasses fill the builder here, once, just before the body is first serialized.
        if (!partsAdded) {
            // Volley may call getBody again on a retry. Without the flag, each call would append
            // every part to the shared builder again and send duplicates.
            buildMultipartEntity();
            partsAdded = true;
        }

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entityBuilder.build().writeTo(bos);
        } catch (IOException e) {
            // The error is only logged, and whatever bytes were written before the failure are
            // returned as the body.
            AlradexLog.e(e, "IOException writing to ByteArrayOutputStream bos, building the multipart request.");
        }

        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response Content-Type header, defaulting to utf-8 when
            // none is given.
            final String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            // Both decoding and JSON failures become a ParseError, which Volley passes to the
            // error listener instead of deliverResponse.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null listener means the parsed result is dropped without notice.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     *
     * responsible for appending multiparts to the current request
     * This method SHOULD be implemented if appending additional content is needed.
     *
     */
    public abstract void buildMultipartEntity();
}
