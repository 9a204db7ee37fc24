/*
 * Gson model of an error body with an integer code and a message string.
 */
package com.alradex.android.net;

import com.google.gson.annotations.SerializedName;

public class ResponseError {
    @SerializedName("code")
    public int code;
    @SerializedName("message")
    public String message;
}
