/*
 * Uses startService, not a broadcast: each call becomes one onStartCommand of FlashService, with
 * the action string as the intent's action.
 */
package com.evtavia.flashalertoncallsms.call.Utils;

import android.content.Context;
import android.content.Intent;

import com.evtavia.flashalertoncallsms.call.flashlight.FlashService;

/**
 * Hands an action to FlashService, starting the service if it is not running yet.
 */
public class BroadcastSender {

    public static void send(Context context, String action) {
        context.startService(new Intent(context, FlashService.class).setAction(action));
    }
}
