/*
 * ResultCallback whose onResult ignores every result it receives.
 */
package cn.m4399.operate.account.carrier.ui;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class NoopCallback implements ResultCallback {
    @Override
    public void onResult(Result result) {
    }
}
