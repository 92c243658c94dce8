// Stand-in for the store's game SDK, which cannot be had here. Login answers 0 with a new account;
// payment answers unpaid (-1) unless a test's own call sets the next code; exit answers 10001.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Random;
import java.util.UUID;

public class MiCommplatform {
    private static final MiCommplatform sInstance = new MiCommplatform();
    private final Random random = new Random();
    private int nextLoginCode = 0;
    private int nextPayCode = -1;

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    public void onUserAgreed(Activity activity) {
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        int code = nextLoginCode;
        nextLoginCode = 0;
        MiAccountInfo account = code != 0 ? null
                : new MiAccountInfo(String.valueOf(1 + random.nextInt(Integer.MAX_VALUE)), UUID.randomUUID().toString());
        listener.finishLoginProcess(code, account);
    }

    public void miUniPay(Activity activity, MiBuyInfo info, OnPayProcessListener listener) {
        int code = nextPayCode;
        nextPayCode = -1;
        listener.finishPayProcess(code);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(10001);
    }

    /** For tests: the code that the next login answers. */
    public void setNextLoginCode(int code) {
        nextLoginCode = code;
    }

    /** For tests: the code that the next payment answers. */
    public void setNextPayCode(int code) {
        nextPayCode = code;
    }
}
