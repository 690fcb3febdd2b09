/*
 * An outcome carrying a code, a success flag, a message and optional data, handed to
 * ResultCallback.onResult. Its fields are set only by constructors. SUCCESS (code 0) and FAILED
 * (code 3) are shared constants without data. data is transient, so a deserialized copy keeps
 * code, flag and message but has null data. The success flag is stored separately and is not
 * derived from the code.
 */
package cn.m4399.operate.util;

import java.io.Serializable;

public class Result<Data> implements Serializable {
    public static final Result<Void> SUCCESS = new Result<>(0, true, "success");
    public static final Result<Void> FAILED = new Result<>(3, false, "failed");

    private final int code;
    private final boolean success;
    private final String message;
    private transient Data data;

    public Result(int code, boolean success, int description) {
        // The message is read from a string resource at construction, so SdkConfig's context must
        // already be set.
        this(code, success, ResUtils.getStringValue(description));
    }

    public Result(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    public Result(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    /**
     * Copies code, message and success flag of another result, without its data.
     *
     * @param rhs the source result
     */
    public Result(Result<?> rhs) {
        code = rhs.code;
        message = rhs.message;
        success = rhs.success;
    }

    /**
     * Copies code, message and flag from rhs and attaches new data, for example to pass a reply on
     * with a different payload type.
     */
    public Result(Result<?> rhs, Data data) {
        this(rhs);
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public final Data getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "Result{mCode=" + code + ", mMessage='" + message + "', mSuccess=" + success +
                ", mData=" + data + "}";
    }
}
