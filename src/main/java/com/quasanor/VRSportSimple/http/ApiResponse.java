/*
 * Gson-mapped envelope for server replies, used as the framework's ServiceResponse. The "result"
 * field decides success, and "msg" carries a generic payload that doubles as the error text. Extra
 * optional fields carry user data, growth, param and owner info. The request id passed in through
 * setRequestId is kept in the timestamp field.
 */
package com.quasanor.VRSportSimple.http;

import android.text.TextUtils;

import com.quasanor.VRSportSimple.httpbean.SignlistInfo;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.google.gson.annotations.SerializedName;
import com.solrolin.framework.ServiceResponse;

public class ApiResponse<T> implements ServiceResponse<T> {

    @SerializedName("result")
    protected String result;
    @SerializedName("msg")
    protected T message;
    /**
     * Filled by setRequestId rather than from the "result" or "msg" keys.
     */
    protected long timestamp;
    @SerializedName("userMsg")
    private T userMsg;
    @SerializedName("user")
    private UserInfo user;
    @SerializedName("growth")
    private String growth;
    @SerializedName("param")
    private String param;
    @SerializedName("checkOwner")
    private SignlistInfo checkOwner;

    public T getMessage() {
        return message;
    }

    @Override
    public void setRequestId(long requestId) {
        timestamp = requestId;
    }

    @Override
    public boolean isSuccess() {
        // True only for the exact string "success"; a missing or null result gives false.
        return "success".equals(result);
    }

    @Override
    public String getErrorMessage() {
        // Casts the generic payload, so this works only when "msg" was a string; any other payload
        // type throws ClassCastException.
        return ((String) message);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public T getUserMsg() {
        return userMsg;
    }

    public SignlistInfo getCheckOwner() {
        return checkOwner;
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * Returns the text only when it parses to a positive integer: "5" gives "5", while "0", "-3",
     * null or empty give null. Non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public String getGrowth() {
        if (TextUtils.isEmpty(growth))
            return null;
        if (Integer.valueOf(growth) > 0)
            return growth;
        else return null;
    }

    public String getParam() {
        return param;
    }

}
