package cn.m4399.operate.support.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class JsonRequestDispatcher {

    /**
     * Logs before queueing, so the log line appears even if the request never runs.
     */
    public <T> void send(HttpRequest request, Class<T> clazz, ResultCallback<T> caller) {
        request.logRequest();
        NetworkConfig.requestQueue
                .add(new JsonTask<T>(request, clazz, caller));
    }

    /**
     * Turns the platform's reply {"code": 200, "message": "...", "result": {...}} into a Result on
     * the main thread: the reply's code and message, and the response class filled from the
     * "result" object ("data" when there is no "result" object, else the whole reply). Success is
     * the class's own isSuccess(int, JSONObject) when it has one (UserModel), otherwise code 200 or
     * 100. A failed request gives one of HttpExecutor's codes 181 to 187 with its message.
     */
    private static class JsonTask<T> extends HttpTask<JSONObject> {
        final Class<T> responseType;
        final ResultCallback<T> callback;

        JsonTask(HttpRequest request, Class<T> responseType, final ResultCallback<T> callback) {
            super(request, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int code = HttpExecutor.toErrorCode(error);
                    Logger.debugFormat("Request failed: %s, %s", code, error);
                    callback.onResult(HttpTask.<T>failure(code, null));
                }
            });
            this.responseType = responseType;
            this.callback = callback;
            // Every JSON task uses the single shared retry policy from NetworkConfig.
            setRetryPolicy(NetworkConfig.retryPolicy);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String text = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                Logger.debugFormat("\nResponse: %s %s\n\tBody: %s", response.statusCode, getUrl(), text);
                return Response.success(new JSONObject(text),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                // Not JSON: delivered as a parse error, 185.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject reply) {
            callback.onResult(toResult(reply));
        }

        private Result<T> toResult(JSONObject reply) {
            int code = reply.optInt("code");
            String message = reply.optString("message");
            JSONObject payload = reply.optJSONObject("result");
            if (payload == null) {
                payload = reply.optJSONObject("data");
            }
            if (payload == null) {
                payload = reply;
            }

            try {
                T data = fromJson(responseType, payload);
                // Request.Method is Volley's method codes, so the reflection type is named in full.
                java.lang.reflect.Method check = findMethod(responseType, "isSuccess", int.class, JSONObject.class);
                boolean success = check != null
                        ? (Boolean) check.invoke(data, code, reply)
                        : code == 200 || code == 100;
                return new Result<>(code, success, message, data);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Logger.logFormatError("Reply does not fit %s: %s", responseType.getName(), e);
                return failure(185, null);
            }
        }
    }

    /**
     * Makes the object with its no-argument constructor. A class with parse(JSONObject) reads the
     * JSON itself; any other class gets each field from the key of the same name (or its
     * snake_case form): strings, ints, booleans, JSONObject, JSONArray, and nested objects
     * filled the same way. Missing keys and JSON nulls leave the field as it was.
     */
    static <T> T fromJson(Class<T> type, JSONObject json) throws ReflectiveOperationException {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T object = constructor.newInstance();

        Method parse = findMethod(type, "parse", JSONObject.class);
        if (parse != null) {
            parse.invoke(object, json);
            return object;
        }

        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                        || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                String key = json.has(field.getName()) ? field.getName() : toSnakeCase(field.getName());
                if (json.isNull(key)) {
                    continue;
                }
                Object value = readValue(field.getType(), json, key);
                if (value != null) {
                    field.setAccessible(true);
                    field.set(object, value);
                }
            }
        }
        return object;
    }

    private static Object readValue(Class<?> type, JSONObject json, String key)
            throws ReflectiveOperationException {
        if (type == String.class) {
            return json.optString(key);
        } else if (type == int.class || type == Integer.class) {
            return json.optInt(key);
        } else if (type == boolean.class || type == Boolean.class) {
            return json.optBoolean(key);
        } else if (type == JSONObject.class) {
            return json.optJSONObject(key);
        } else if (type == JSONArray.class) {
            return json.optJSONArray(key);
        }
        JSONObject nested = json.optJSONObject(key);
        return nested == null ? null : fromJson(type, nested);
    }

    /**
     * "webMainUrl" gives "web_main_url".
     */
    private static String toSnakeCase(String name) {
        StringBuilder builder = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isUpperCase(ch)) {
                builder.append('_').append(Character.toLowerCase(ch));
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * The method declared by the class or a superclass, made accessible; null when there is none.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // Look in the superclass.
            }
        }
        return null;
    }
}
