/*
 * Shows a ProgressDialog through a UIHandler and lets the caller dismiss it later with finished.
 * Showing and dismissing both happen inside runnables posted to the same handler instance, so the
 * dialog field is only written and read there. One variant also starts a caller-supplied action on
 * a new thread.
 */
package com.fenvolia.common.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import com.fenvolia.common.UIHandler;
import com.fenvolia.common.Util;

public class DialogProgress {
    private UIHandler handler = new UIHandler();

    public static DialogProgress show(final Context context, final String title, final String text){
        return new DialogProgress().showInternal(context, title, text);
    }

    public static DialogProgress show(final Context context, final String title, final String text, final Runnable actionToRunInNewThread){
        // The background action starts before the dialog is posted, and this method returns
        // without waiting for it.
        new Thread(){
            @Override
            public void run() {
                actionToRunInNewThread.run();
            }
        }.start();
        return new DialogProgress().showInternal(context, title, text);
    }

    private DialogProgress showInternal(final Context context, final String title, final String text){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the window token is invalid, the exception is swallowed and dialog stays
                    // null.
                    dialog = ProgressDialog.show(context, title, text);
                } catch (WindowManager.BadTokenException e) {
                    // the window is gone, so there is nothing to show the dialog in
                }
            }
        });
        return this;
    }

    private ProgressDialog dialog;

    public void finished(){
        finished(null);
    }

    /**
     * The dismissal and the optional callback both run on the handler, with the callback always
     * running after the dismiss call.
     */
    public void finished(final Runnable runnable){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Util.dismissDialog(dialog);
                if (runnable != null) runnable.run();
            }
        });
    }

}
