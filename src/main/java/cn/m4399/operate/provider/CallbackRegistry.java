package cn.m4399.operate.provider;

public class CallbackRegistry {
    /**
     * Declares no methods, so any implementing class can be registered.
     */
    public interface Callback {
    }


    public abstract static class BaseCallback implements Callback {
    }


    public void reset() {
        throw null;
    }


    public void register(Callback callback) {
        throw null;
    }
}
