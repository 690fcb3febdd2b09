package cn.m4399.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delegate The Uri Connection To Execute The Incoming Request.
 */
class HttpExecutor {

    /**
     * Map HttpURLConnection error to request error code.
     *
     * @param statusCode The HttpURLConnection error code when the request error occurs.
     * @return The real request error code.
     */
    static int toErrorCode(int statusCode) {
        // 401 and 403 must be tested before the generic 400–499 range, or they would map to 182.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            return 181;
        } else if ((HttpURLConnection.HTTP_BAD_REQUEST <= statusCode)
                && (statusCode <= 499)) {
            return 182;
        } else if (HttpURLConnection.HTTP_INTERNAL_ERROR <= statusCode
                && statusCode <= 599) {
            return 186;
        } else if (statusCode == -1) {
            // getResponseCode() gives -1 when the response is not valid HTTP
            return 183;
        }
        // 0 means no error. It covers 1xx, 2xx and 3xx, and any code outside the ranges above.
        return 0;
    }

    /**
     * Map a Volley error of the queued requests to the same request error codes.
     *
     * @param error The error Volley delivered.
     * @return 181 to 187.
     */
    static int toErrorCode(VolleyError error) {
        if (error instanceof TimeoutError) {
            return 187;
        } else if (error instanceof NoConnectionError) {
            // Unknown host or refused connection: no answer at all.
            return 184;
        } else if (error instanceof ParseError) {
            return 185;
        }
        int code = null == error.networkResponse ? 0 : toErrorCode(error.networkResponse.statusCode);
        if (0 != code) {
            return code;
        } else if (error instanceof AuthFailureError) {
            return 181;
        } else if (error instanceof ServerError) {
            return 186;
        }
        return 183;
    }

    private InputStream getResponseStream(HttpURLConnection connection) {
        // Falls back to the error stream when the input stream cannot be read.
        InputStream r;
        try {
            r = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            r = connection.getErrorStream();
        }
        return r;
    }

    /**
     * Whether the response of HTTP status codes can have entities.
     *
     * @param method   The current request method.
     * @param httpCode The current response status code.
     * @return true if can have entities.
     */
    private static boolean isBodyAllowed(int method, int httpCode) {
        // HEAD responses, 1xx, 204 and 304 carry no entity. For these, execute returns without
        // opening a stream.
        return !(method == HttpMethod.HEAD.getCode()
                || (100 <= httpCode && httpCode < 200)  // 1xx informational
                || httpCode == HttpURLConnection.HTTP_NO_CONTENT       // 204
                || httpCode == HttpURLConnection.HTTP_NOT_MODIFIED     // 304
        );
    }

    public HttpResponse execute(HttpRequest request) {
        request.logRequest();
        HttpURLConnection connection = null;
        try {
            connection = request.method.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A connection that could not be opened is reported with the same code as an unknown host,
        // 184.
        if (null == connection) {
            return new HttpResponse().setStatusCode(184);
        }

        InputStream in = null;
        ByteArrayOutputStream swap = null;
        final HttpResponse response = new HttpResponse();
        try {
            int code = connection.getResponseCode();
            // Checking HTTP error status
            int errorCode = toErrorCode(code);
            if (0 != errorCode) {
                // End request
                return response.setStatusCode(errorCode).setHttpStatus(code);
            }

            // Record response headers and final status
            Map<String, String> headers = new HashMap<>();
            Map<String, List<String>> rawHeaders = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> header : rawHeaders.entrySet()) {
                // The status line has a null key and is skipped. For repeated headers only the
                // first value is kept.
                if (null != header.getKey()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            response.setHeaders(headers)
                    .setHttpStatus(code);

            // If response code does not allow contain body, like HttpHead, return now
            if (!isBodyAllowed(request.method.getCode(), code)) {
                response.setStatusCode(0).setValid(true);
                response.logResponse();
                return response;
            }

            // Get the responsed body, or error info
            in = getResponseStream(connection);
            if (null == in) {
                // Returned before logResponse, with valid left false and the body still empty.
                return response.setStatusCode(183);
            }

            // Read the body
            swap = new ByteArrayOutputStream();
            // Read in 16 KiB chunks until end of stream.
            byte[] buffer = new byte[16384];
            int len;
            while ((len = in.read(buffer)) != -1) {
                swap.write(buffer, 0, len);
            }
            // Content length is as the connection reports it, -1 when unknown, and may differ from
            // the bytes actually read.
            response.setBody(swap.toByteArray(), connection.getContentLength())
                    .setValid(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response.setStatusCode(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response.setStatusCode(187);
        } catch (IOException e) {
            e.printStackTrace();
            response.setStatusCode(185);
        } finally {
            // connection is non-null here because the null case returned earlier. Any close
            // failure is only printed and never replaces the response.
            try {
                if (null != in) in.close();
                connection.disconnect();
                if (null != swap) swap.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        response.logResponse();
        return response;
    }
}
