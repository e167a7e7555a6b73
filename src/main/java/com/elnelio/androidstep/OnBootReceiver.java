/*
 * Starts CountService when OnBootReceiverBase calls onDeviceBoot, so step logging resumes after a
 * device restart.
 */
package com.elnelio.androidstep;

import android.content.Context;

public class OnBootReceiver extends OnBootReceiverBase {

    // Extended class  is "OnBootReceiverBase"
    @Override
    protected void onDeviceBoot(Context context) {
        new CountService().startResident(context);
    }
}
