package com.norvatro.adjel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part under Robolectric, where startService only records the intent: hands
 * each recorded intent to its service, one instance per class as Android keeps, and runs the main
 * looper so that broadcasts arrive.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received for the actions given to the constructor, in their order.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.setupService(type)));
    }

    /**
     * Delivers the started intents and runs the main looper until done holds, five seconds at most.
     */
    void await(BooleanSupplier done) throws Exception {
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(i, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    /**
     * The last broadcast received with the given action, or null.
     */
    Intent received(String action) {
        for (int n = broadcasts.size() - 1; n >= 0; n--)
            if (broadcasts.get(n).getAction().equals(action))
                return broadcasts.get(n);
        return null;
    }

    /**
     * Binds to AudioCacheService as a client does.
     * @return the service that its binder hands on
     */
    AudioCacheService bind() throws Exception {
        await(() -> true);
        Intent intent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service(AudioCacheService.class).onBind(intent));
        ServiceBinder[] bound = new ServiceBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (ServiceBinder) binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric records a bind among the started services; Android starts nothing for it.
        shadowOf(app).getNextStartedService();
        await(() -> bound[0] != null);
        return bound[0].getService();
    }
}
