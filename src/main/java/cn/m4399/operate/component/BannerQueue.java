/*
 * Holds FloatBanner instances waiting for display in first-in, first-out order. FloatBanner.show
 * adds to it while another banner is on screen, and FloatBanner.dismiss polls the next one.
 */
package cn.m4399.operate.component;

import java.util.LinkedList;
import java.util.Queue;

public class BannerQueue {
    private static final BannerQueue instance = new BannerQueue();
    private final Queue<FloatBanner> banners;

    public BannerQueue() {
        this.banners = new LinkedList<>();
    }

    /**
     * 获取单例对象
     */
    public static BannerQueue getInstance() {
        return instance;
    }

    /**
     * 将banner放入队列中
     */
    private void enqueue(FloatBanner banner) {
        banners.offer(banner);
    }

    /**
     * 将对象放入队列中
     */
    void addBanner(FloatBanner banner) {
        // Null banners are dropped. Others always go into the shared instance's queue, whichever
        // instance this is called on.
        if (banner != null) {
            getInstance().enqueue(banner);
        }
    }

    /**
     * 从队列中取出是一个对象
     */
    FloatBanner pollBanner() {
        return banners.poll();
    }
}
