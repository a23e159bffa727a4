/*
 * Listens for DropBox entry-added broadcasts and asks the service to handle an entry only when the
 * service config holds settings for that entry's tag. The receiver registers itself with the
 * service when it is constructed, and both Unregister and finalization remove that registration.
 */
package com.qualcomm.qti.logkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.DropBoxManager;
import android.util.Log;

public class cDropboxReceiver extends BroadcastReceiver
{
    public static final String TAG = new String("qti-logkit.cDropboxReceiver");
    protected cService mService = null;

    public cDropboxReceiver(cService service) {
        Log.i(TAG, "constructor run");
        mService = service;
        IntentFilter intentFilter =
                new IntentFilter(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED);
        mService.registerReceiver(this, intentFilter);
    }

    public void Unregister()
    {
        Log.i(TAG, "Unregister() run");
        mService.unregisterReceiver(this);
    }

    @Override
    protected void finalize() throws Throwable {
        Unregister();
        super.finalize();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "onReceive() intent " + intent);
        String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED)) {
            String dropboxTag = intent.getStringExtra(DropBoxManager.EXTRA_TAG);
            // An entry whose tag has no dropbox config is ignored.
            if (mService.mConfig.GetDropboxConfig(dropboxTag) != null)
                mService.HandleDropboxEvent(dropboxTag);
        }
    }
}
