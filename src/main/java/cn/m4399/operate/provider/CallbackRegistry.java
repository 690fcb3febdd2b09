package cn.m4399.operate.provider;

import java.util.ArrayList;
import java.util.List;

public class CallbackRegistry {
    /**
     * Declares no methods, so any implementing class can be registered.
     */
    public interface Callback {
    }


    public abstract static class BaseCallback implements Callback {
    }


    private final List<Callback> callbacks = new ArrayList<>();

    /**
     * Forgets every registered callback.
     */
    public void reset() {
        callbacks.clear();
    }


    /**
     * A callback is held once; null and repeated registrations are ignored.
     */
    public void register(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
}
