/*
 * Forwards only ACTION_BOOT_COMPLETED broadcasts to the subclass's onDeviceBoot, passing the
 * receiving Context; every other action, and an intent with no action, is ignored.
 */
package com.elnelio.androidstep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 端末の起動完了を受け取るレシーバーの基底クラス<br/>
 * このクラスを継承し、「onDeviceBoot」に起動時の処理を実装してください。
 */
public abstract class OnBootReceiverBase extends BroadcastReceiver {

    /**
     * 端末の起動完了時に実行される処理
     */
    protected abstract void onDeviceBoot(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is the receiver of equals, so a null action compares false instead of
        // throwing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            onDeviceBoot(context);
        }
    }
}
