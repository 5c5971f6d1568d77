/*
 * Gives screens one ServiceApi that passes messages to the bound DialerService and keeps them in
 * pending until onServiceConnected hands over the binder. bind has to be called for that to
 * happen; unbind drops the service reference, so later sends are kept again until the next
 * connect.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a screen to DialerService. The API it hands out is never null: until the binding
 * connects, messages are kept and sent once it does.
 */
public class DialerServiceHelper {
    private final Context context;
    private final ServiceApi serviceApi = new ServiceApi();
    /**
     * Messages sent while unbound; when the binding connects they go to the service in order, each
     * with no runnable.
     */
    private final List<Message> pending = new ArrayList<>();
    private DialerService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type leaves service null and pending unsent.
            if (binder instanceof DialerService.LocalBinder) {
                service = ((DialerService.LocalBinder) binder).getService();
                // service is set before this loop, so each sendMessage posts straight to the
                // service instead of adding to the list being iterated.
                for (Message msg : pending) serviceApi.sendMessage(msg, null);
                pending.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public DialerServiceHelper(Context context) {
        this.context = context;
    }

    public DialerServiceHelper bind() {
        context.bindService(new Intent(context, DialerService.class), connection, Context.BIND_AUTO_CREATE);
        return this;
    }

    public void unbind() {
        context.unbindService(connection);
        service = null;
    }

    public ServiceApi getServiceApi() {
        return serviceApi;
    }

    public class ServiceApi {
        public Message obtainMessage() {
            // While unbound the message comes from the global pool, so it can wait in pending and
            // be posted later.
            return service != null ? service.obtainMessage() : Message.obtain();
        }

        /**
         * DialerService.postMessage: the message is handled on the service's handler thread,
         * then the runnable runs there.
         */
        public void sendMessage(Message msg, Runnable runnable) {
            if (service != null) service.postMessage(msg, runnable);
            else if (msg != null) pending.add(msg);
        }

        /**
         * Called before the top-up screens open: the service stays up and logs in to the top-up
         * server, which those screens use.
         */
        public void requestTopUp() {
            // Copied to a local so the runnable keeps the service even if unbind clears the field
            // meanwhile; while unbound the request is dropped, not kept.
            final DialerService bound = service;
            if (bound != null) bound.postMessage(null, new Runnable() {
                @Override
                public void run() {
                    bound.requestTopUp();
                }
            });
        }
    }
}
