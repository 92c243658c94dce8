/*
 * Forwards the process lifecycle events of the Application to PlatformAPI, each call made after
 * the matching super method has run.
 */
package com.unity3d.player;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.privirix.android.channel.PlatformAPI;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        
        PlatformAPI.getInstance().onApplicationCreate(this);
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        
        // 强杀进程不会触发
        PlatformAPI.getInstance().onExitReact();
        // onExitReact is called before onApplicationTerminate.
        PlatformAPI.getInstance().onApplicationTerminate(this);
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    
        // 启用分包
        MultiDex.install(this);
        
        // Runs after MultiDex.install, so classes in secondary dex files are loadable by the time
        // the channel hook executes.
        PlatformAPI.getInstance().onApplicationAttachBaseContext(this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        PlatformAPI.getInstance().onAppConfigurationChanged(newConfig);
    }
}
