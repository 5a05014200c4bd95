/*
 * Base for activities that use the player service. Every resume starts and binds SRPlayerService
 * and onStop unbinds it. Once the binder arrives, the service instance is stored and the subclass
 * hook onServiceConnectedReady runs. Subclasses read the service through getServiceInstance, which
 * stays null until the first connection.
 */
package com.cynovel.staroeradio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.cynovel.staroeradio.service.SRPlayerService;

public abstract class BaseActivity extends AppCompatActivity {
    Intent intent ;

    private SRPlayerService playerServiceInstance;

    private SRPlayerServiceConnection serviceConnection = new SRPlayerServiceConnection();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here; onResume and onStop rely on it being non-null.
        intent = new Intent(this, SRPlayerService.class);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binding with flags 0 does not create the service, so startService must come first; it
        // also keeps the service alive after onStop unbinds.
        startService(intent);
        bindService(intent, serviceConnection, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

    private class SRPlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be the one SRPlayerService returns.
            playerServiceInstance = ((SRPlayerService.SRPLayerServiceBinder) service).getService();
            setPlayerServiceInstance(playerServiceInstance);

            onServiceConnectedReady();
        }

        /**
         * Leaves playerServiceInstance untouched, so getServiceInstance keeps returning the last
         * instance after a disconnect.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    public SRPlayerService getServiceInstance() {
        return playerServiceInstance;
    }

    public void setPlayerServiceInstance(SRPlayerService playerServiceInstance) {
        this.playerServiceInstance = playerServiceInstance;
    }

    public abstract void onServiceConnectedReady();
}
