// Stand-in for the push service's message receiver: a plain BroadcastReceiver; subclasses handle
// the message intents.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;

public abstract class GcmReceiver extends BroadcastReceiver {
}
