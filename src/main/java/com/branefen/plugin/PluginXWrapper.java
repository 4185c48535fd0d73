/*
 * Initializes the SDK, and other plugin classes use this instance's runOnGLThread. init stores the
 * init key in SDKCallback. Then, on that thread, it registers the result, pay and platform-pay
 * observers before calling ViewUtil.initialize, so SDKCallback is already registered when
 * initialization reports through startsResult.
 */
package com.branefen.plugin;

import com.branefen.feidou.SDKCallback;
import com.branefen.feidou.SDKConfig;
import com.branefen.feidou.SDKPayCallback;
import com.branefen.feidou.SDKPlatformPayCallback;
import com.branefen.plugin.base.PluginXWrapperInterface;
import com.branefen.plugin.utils.CustomUtils;
import com.welriria.androidsdk.util.ViewUtil;

public class PluginXWrapper extends PluginXWrapperInterface {

    private static PluginXWrapper instance;
    private PluginXWrapper(){}

    public static PluginXWrapper getInstance(){
        if (instance == null) {
            synchronized (PluginXWrapper.class) {
                if (instance == null) {
                    instance = new PluginXWrapper();
                }
            }
        }

        return instance;
    }

    @Override
    public void init(Object ctx, String param, final String key) {
        super.init(ctx,param,key);
        SDKCallback.getInstance().setInitKey(key);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                ViewUtil.registerIKXResultObserver(SDKCallback.getInstance());
                ViewUtil.registerIKXPayObserver(SDKPayCallback.getInstance());
                ViewUtil.registerIKXPlatformPayObserver(SDKPlatformPayCallback.getInstance());
                // Uses the inherited ctx, the app's version name from CustomUtils and the fixed
                // ids in SDKConfig.
                ViewUtil.initialize(PluginXWrapper.this.ctx,SDKConfig.gameId,CustomUtils.getVersionName(PluginXWrapper.this.ctx),SDKConfig.f_code,"extradata");

                ViewUtil.getKeyHash("com.hw.and.sdbpen");
            }
        });
    }

    @Override
    public String packageChannel() {
        // Fixed channel identifier for this package.
        return "24";
    }
}
