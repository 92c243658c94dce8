package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import sdkserver.SdkServer;

/**
 * The host's part, for a try from the command line (mvn -q test -Dtest=UnityHost -Dcalls=FILE): it
 * does what Unity and the device do. It starts the SDK server stand-in, gives the device a
 * validated network, launches the app from the manifest and UnityPlayerActivity, then calls each
 * line of FILE on the activity as Unity would: "method arg...", the last argument taking the rest
 * of the line. What reaches Unity is printed by the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    static ActivityController<UnityPlayerActivity> launch() throws Exception {
        SdkServer.start();
        setNetwork(true);
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /**
     * A Wi-Fi network; Robolectric's own is connected but not validated, and validated says that it
     * reaches out.
     */
    static void setNetwork(boolean validated) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Lets the main looper and the server's answers run for a second.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        UnityPlayerActivity activity = launch().get();
        Toast toast = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            String[] words = line.trim().split(" ", 2);
            Method method = null;
            for (Method m : UnityPlayerActivity.class.getDeclaredMethods()) {
                if (m.getName().equals(words[0]) && java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
                    method = m;
                }
            }
            if (method == null) {
                System.out.println("no bridge method " + words[0]);
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            String[] args = types.length == 0 ? new String[0] : (words.length > 1 ? words[1] : "").split(" ", types.length);
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == int.class ? Integer.parseInt(args[i]) : args[i];
            }
            System.out.println("> " + line);
            Object result = method.invoke(activity, values);
            if (result != null) {
                System.out.println("< " + result);
            }
            settle();
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("device opens " + intent.getAction() + " " + intent.getDataString());
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("device toast " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
