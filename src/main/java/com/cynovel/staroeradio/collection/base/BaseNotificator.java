/*
 * Base for notifiers that talk through broadcasts: subclasses name the intent actions they use in
 * getIntentFilters, registerActivity subscribes one receiver to each of those actions on an
 * activity, and sendIntent broadcasts through the context given at construction.
 */
package com.cynovel.staroeradio.collection.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BaseNotificator {

    private Context m_context = null;

    public BaseNotificator(Context context) {
        m_context = context;
    }

    public void registerActivity(Activity activity, BroadcastReceiver receiver) {
        String[] intentFilters  = getIntentFilters();

        for(int i = 0; i < intentFilters.length; ++i) {
            // One filter is registered per action, all for the same receiver, so the single
            // unregisterReceiver call in unregisterActivity removes every one of them.
            activity.registerReceiver(receiver, new IntentFilter(intentFilters[i]));
        }
    }

    public void unregisterActivity(Activity activity, BroadcastReceiver receiver) {
        activity.unregisterReceiver(receiver);
    }

    protected void sendIntent(Intent intent) {
        m_context.sendBroadcast(intent);
    }

    /**
     * The base returns no actions, so registering through it needs a subclass that overrides this
     * with the action names.
     */
    protected String[] getIntentFilters() {
        return null;
    }

}
