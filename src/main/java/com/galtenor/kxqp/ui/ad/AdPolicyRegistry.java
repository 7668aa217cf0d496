package com.galtenor.kxqp.ui.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录创建过的 BannerAdLoader，释放广告时一并销毁
 */
public class AdPolicyRegistry {

    private static final AdPolicyRegistry instance = new AdPolicyRegistry();
    private final List<BannerAdLoader> loaders = new ArrayList<>();

    public static AdPolicyRegistry getInstance() {
        return instance;
    }

    public synchronized void register(BannerAdLoader loader) {
        loaders.add(loader);
    }

    /**
     * 销毁所有已登记的加载器并清空登记
     */
    public synchronized void destroyAll() {
        for (BannerAdLoader loader : loaders) {
            loader.destroy();
        }
        loaders.clear();
    }
}
