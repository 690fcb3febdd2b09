package cn.m4399.operate.recharge;

import android.os.Bundle;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.util.app.BaseActivity;

public class RechargeActivity extends BaseActivity {
    private boolean paymentReleased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (OperateCore.getInstance().getConfig() != null) {
            OperateCore.getInstance().getConfig();
            throw null;
        }

        super.onCreate(savedInstanceState);

        RechargeManager.getInstance().getStatus().applyCode(-1);
    }

    private void releasePayment() {
        if (!paymentReleased) {
            RechargeManager.getInstance().cancel();
            paymentReleased = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePayment();
    }
}
