/*
 * Keeps process-wide static state that the Unity bridge classes share: the Application captured by
 * init, and a list of registered activities whose last entry counts as the current one. The toast
 * helpers resolve their Context through that Application, so init must run before any of them.
 * SendMessageToUnity forwards calls to the Unity GameObject that the current UnityPlayerActivity
 * names. runOnUIThread posts work to the main looper.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

final class ActivityMgr {
    private static ActivityMgr sInstance = new ActivityMgr();
    ///     应用上下文对象，通过 init 函数获取
    ///     可以用来加载资源
    private static Application sApp = null;
    ///     所有的 Activity，根据 Activity 的创建和销毁时机动态添加
    ///     可以通过 getCurrentActivity() 获取当前的 Activity
    private static List<Activity> activityList = new ArrayList<Activity>();
    ///     sdk 是否已初始化
    public static Boolean Initialized = false;


    /**
     * The Application starts out null, so this must run before getAppContext or any showToast
     * overload.
     */
    static void init(Activity activity) {
        sApp = activity.getApplication();
    }

    /**
     * Appends to the end, so the most recently added activity becomes the current one; adding the
     * same activity twice keeps two entries.
     */
    static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Removes only the first matching entry; an activity that was never added leaves the list
     * unchanged.
     */
    static void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    static Activity getCurrentActivity() {
        // Returns null when nothing is registered; with [A, B] it returns B, and after B is
        // removed it returns A.
        if (activityList.isEmpty())
            return null;
        else
            return activityList.get(activityList.size() - 1);
    }

    static Context getAppContext() {
        // Throws NullPointerException if init has not stored an Application yet.
        return sApp.getApplicationContext();
    }

    // -------------------------------------------------------------------------
    ///     弹出提示信息 Toast 的方法
    public static void showToast(String message) {
        Toast.makeText(getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The resource ID is resolved to text through the application context before the toast is
     * built.
     */
    public static void showToast(int stringID) {
        Toast.makeText(getAppContext(), getAppContext().getString(stringID), Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String message, boolean longTime) {
        Toast.makeText(getAppContext(), message, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int stringID, boolean longTime) {
        Toast.makeText(getAppContext(), getAppContext().getString(stringID), longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String message, int gravity, boolean longTime) {
        // The gravity is applied with zero x and y offsets.
        Toast toast = Toast.makeText(getAppContext(), message, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    // -------------------------------------------------------------------------
    ///     Android -> Unity
    public static void SendMessageToUnity(String methodName, String jsonMessage) {
        // instanceof is false for null, so having no registered activity also takes the error
        // branch and nothing reaches Unity.
        if (getCurrentActivity() instanceof UnityPlayerActivity) {
            UnityPlayerActivity activity = (UnityPlayerActivity) getCurrentActivity();
            // A null or empty payload is replaced with "", so UnitySendMessage never receives
            // null.
            if (jsonMessage == null || jsonMessage.length() == 0) {
                Log.d("[QC]", String.format("SendMessageToUnity, funcName: %s", methodName));
                UnityPlayer.UnitySendMessage(activity.ObjectName, methodName, "");
            } else {
                Log.d("[QC]", String.format("SendMessageToUnity, funcName: %s, json: %s", methodName, jsonMessage));
                UnityPlayer.UnitySendMessage(activity.ObjectName, methodName, jsonMessage);
            }
        } else {
            Log.e("[QC]", "SendMessageToUnity: 当前Activity不是UnityPlayerActivity");
        }
    }

    // -------------------------------------------------------------------------
    ///     UI 线程
    public static void runOnUIThread(Runnable runnable) {
        // A new main-looper Handler is made on each call; the runnable runs later even when the
        // caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
