/*
 * Base for the bridge tests. Each test launches the activity through UnityHost and captures
 * standard output, which is where the tests read Unity messages and server replies. await drains
 * the main looper between short sleeps until a condition holds.
 */
package com.unity3d.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as UnityHost does and reads what reaches Unity and the SDK server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    @Before
    public void launch() throws Exception {
        stdout = System.out;
        // Autoflush is on, so each print is visible to sent() at once.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        controller = UnityHost.launch();
        activity = controller.get();
    }

    @After
    public void close() {
        // The activity is destroyed while output is still captured; stdout is restored afterwards.
        controller.destroy();
        System.setOut(stdout);
    }

    protected String sent() {
        return out.toString();
    }

    protected int count(String text) {
        // A -1 limit keeps trailing empty pieces, so a match at the very end still counts.
        // Example: "ab ab" split on "ab" gives three pieces, so count is 2.
        return sent().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    protected void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s in all. Idling the main looper runs posted UI
        // work, and the sleep lets the HTTP worker threads finish.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out; sent so far:\n" + sent());
    }

    protected void await(String text) throws InterruptedException {
        await(() -> sent().contains(text));
    }

    protected void initChannel() throws InterruptedException {
        activity.init("GameRoot", "{}");
        await("GameRoot OnInitSuccess");
    }
}
