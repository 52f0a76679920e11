package com.solrolin.framework;

import android.os.Handler;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the requests of the activities: posts the parameters that the AppComponent builds,
 * form-encoded, to its address off the main thread, parses the answer with the AppComponent and
 * hands it to the handler as a Message whose what is the request id and whose obj is the
 * response. A transport or parse failure arrives as a failed response with a readable message.
 */
public class RequestDispatcher {

    /**
     * The setting that names the server's base (scheme, host and port, e.g. http://127.0.0.1:8080).
     * Unset, the addresses stay as the AppComponent gives them.
     */
    public static final String SERVER_PROPERTY = "vrsport.server";

    private static final RequestDispatcher instance = new RequestDispatcher();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static RequestDispatcher getInstance() {
        return instance;
    }

    /**
     * Points an address at the server that the setting names.
     */
    public static String toServerUrl(String url) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || url == null || !url.matches("^https?://.*")) {
            return url;
        }
        return base + url.replaceFirst("^https?://[^/]*", "");
    }

    public void sendRequest(BaseApplicationImpl application, int requestId, List<Object> reqParams,
                            boolean isRefreshRequest, Handler handler) {
        sendIntervalRequest(requestId, 0, reqParams, isRefreshRequest, handler, application);
    }

    /**
     * The interval is handed back with the response through setRequestId.
     */
    public void sendIntervalRequest(final int requestId, final long requestInterval, final List<Object> reqParams,
                                    boolean isRefreshRequest, final Handler handler, BaseApplicationImpl application) {
        final AppComponent component = application.getAppComponent();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ServiceResponse response = execute(component, requestId, reqParams);
                response.setRequestId(requestInterval);
                handler.sendMessage(handler.obtainMessage(requestId, response));
            }
        });
    }

    private ServiceResponse execute(AppComponent component, int requestId, List<Object> reqParams) {
        String error;
        try {
            ServiceResponse response = component.parseResponse(requestId,
                    post(toServerUrl(component.getUrl(requestId)), component.buildParams(requestId, reqParams)));
            if (response != null) {
                return response;
            }
            error = "No answer could be read for request " + requestId;
        } catch (Exception e) {
            error = "The server could not be reached: " + e.getMessage();
        }
        JsonObject failure = new JsonObject();
        failure.addProperty("result", "fail");
        failure.addProperty("msg", error);
        ServiceResponse response = component.parseResponse(requestId, failure.toString());
        return response != null ? response : new Failure(error);
    }

    private String post(String url, Map<?, ?> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<?, ?> pair : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(String.valueOf(pair.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : String.valueOf(pair.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The failure handed on when the AppComponent cannot parse one of its own.
     */
    private static class Failure implements ServiceResponse<String> {

        private final String message;

        Failure(String message) {
            this.message = message;
        }

        @Override
        public void setRequestId(long id) {
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public String getErrorMessage() {
            return message;
        }
    }
}
