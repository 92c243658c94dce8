/*
 * Small builder over AlertDialog.Builder. create sets the title and message, setPositiveBtn
 * attaches the single action and returns the same object for chaining, and show builds and
 * displays the dialog, so setPositiveBtn must come before show.
 */
package com.privirix.android.channel.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A title, a message and one button. It cannot be cancelled, so the button is the way on.
 */
class QCChanAlertDialog {
    private final AlertDialog.Builder mBuilder;

    private QCChanAlertDialog(Activity activity, String title, String message) {
        mBuilder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
    }

    static QCChanAlertDialog create(Activity activity, String title, String message) {
        return new QCChanAlertDialog(activity, title, message);
    }

    QCChanAlertDialog setPositiveBtn(String text, final Runnable action) {
        mBuilder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // action must not be null; it runs when the button is clicked.
                action.run();
            }
        });
        return this;
    }

    void show() {
        mBuilder.show();
    }
}
