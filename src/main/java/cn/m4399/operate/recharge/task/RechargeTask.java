package cn.m4399.operate.recharge.task;

public class RechargeTask {
    public void execute() {
        throw null;
    }
}
