/*
 * Singleton entry point that forwards the app's lifecycle and game calls to ChannelAPIImpl. init
 * and onCreate record the current activity in a weak reference, and login, logout, purchase,
 * callFunction and onExitReact pass that activity on, so they act on whichever activity was given
 * last. onApplicationAttachBaseContext must run first, because it stores the application context
 * in CtxUtil, and setActivation in the base channel reads that context when the server answers.
 */
package com.privirix.android.channel;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import com.privirix.android.channel.impl.ChannelAPIImpl;
import com.privirix.android.channel.util.CtxUtil;

import java.lang.ref.WeakReference;

/**
 * The facade the game calls. Every call goes to ChannelAPIImpl, with the activity that init or
 * onCreate last gave.
 */
public final class PlatformAPI {
    /**
     * Eager single instance; the constructor is private, so getInstance is the only way to reach
     * it.
     */
    private static final PlatformAPI sInstance = new PlatformAPI();
    /**
     * Weak, so this singleton does not keep a destroyed activity alive. get() gives null before
     * init or onCreate, or once the activity is collected, and that null is passed on as it is.
     */
    private WeakReference<Activity> mActivityRef = new WeakReference<>(null);

    private PlatformAPI() {

    }

    public static PlatformAPI getInstance() {
        return sInstance;
    }

    public void onApplicationAttachBaseContext(Application app) {
        CtxUtil.init(app);
    }

    public void onApplicationCreate(Application app) {
        ChannelAPIImpl.getInstance().onApplicationCreate(app);
    }

    public void onApplicationTerminate(Application app) {
        // This channel keeps nothing to release.
    }

    public void onAppConfigurationChanged(Configuration newConfig) {
        // This channel does not depend on the configuration.
    }

    public void init(Activity activity, ChannelCallback cb, String params) {
        mActivityRef = new WeakReference<>(activity);
        ChannelAPIImpl.getInstance().init(activity, cb, params);
    }

    public void onCreate(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
        ChannelAPIImpl.getInstance().onCreate(activity);
    }

    /**
     * mActivityRef is not cleared here; it stays until another init or onCreate replaces it.
     */
    public void onDestroy(Activity activity) {
        ChannelAPIImpl.getInstance().onDestroy(activity);
    }

    /**
     * No params are passed for login or logout.
     */
    public void login() {
        ChannelAPIImpl.getInstance().login(mActivityRef.get(), null);
    }

    public void logout() {
        ChannelAPIImpl.getInstance().logout(mActivityRef.get(), null);
    }

    public void purchase(String params) {
        ChannelAPIImpl.getInstance().purchase(mActivityRef.get(), params);
    }

    public boolean isFuncAvailable(int code) {
        return ChannelAPIImpl.getInstance().isFuncAvailable(code);
    }

    public boolean callFunction(int code, String params) {
        return ChannelAPIImpl.getInstance().callFunction(code, mActivityRef.get(), params);
    }

    public String getChannelName() {
        return ChannelAPIImpl.getInstance().getChannelName();
    }

    public void onExitReact() {
        ChannelAPIImpl.getInstance().onExitReact(mActivityRef.get());
    }
}
