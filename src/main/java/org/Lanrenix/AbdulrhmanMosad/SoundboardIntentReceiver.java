/*
 * Receives broadcasts but takes no action on any of them, since onReceive has an empty body.
 */
package org.Lanrenix.AbdulrhmanMosad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
