/*
 * A builder-style error record. Set the tag and the throwable, then report logs the tag together
 * with the full stack trace.
 */
package cn.m4399.operate;

import android.util.Log;

import cn.m4399.operate.util.Logger;

/**
 * An error caught by the SDK, with a tag saying where it happened, written to the SDK's log.
 */
public class ErrorReport {
    /**
     * Starts empty rather than null, so an unset tag does not print as "null" in the message.
     */
    private String tag = "";
    private Throwable exception;

    public ErrorReport setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public ErrorReport setException(Throwable exception) {
        this.exception = exception;
        return this;
    }

    public void report() {
        Logger.errorFormat("Error at %s: %s", tag, Log.getStackTraceString(exception));
    }
}
