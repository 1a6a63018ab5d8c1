/*
 * Stand-in for the platform's part in running the app's services (a Robolectric shadow of
 * ContextImpl, on top of Robolectric's own): Robolectric records startService, bindService and
 * stopService but runs no service. Here a started or bound service is created when first needed,
 * gets onStartCommand for each start, hands its binder to each client's ServiceConnection, and is
 * destroyed once it is neither started nor bound. Starts and stops are posted to the main looper,
 * as the platform would do them.
 */
package com.sec.android.usb.audio.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    private static class Running {
        Service service;
        IBinder binder;
        boolean started;
        final Set<ServiceConnection> clients = new HashSet<>();
    }

    private static final Map<ComponentName, Running> running = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    private static int startId = 0;
    /** The application the state above belongs to; each test has a new one, as a new process. */
    private static Object owner;

    private static void forCurrentApplication() {
        if (owner != RuntimeEnvironment.getApplication()) {
            running.clear();
            bindings.clear();
            owner = RuntimeEnvironment.getApplication();
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> serviceClass) {
        forCurrentApplication();
        Running service = running.get(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass));
        return service == null ? null : (T) service.service;
    }

    private static ComponentName resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return component;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Running ensureCreated(ComponentName component, Intent intent) {
        forCurrentApplication();
        Running service = running.get(component);
        if (service == null) {
            service = new Running();
            try {
                service.service = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(component.getClassName()), intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(component, service);
            service.service.onCreate();
        }
        return service;
    }

    private static void destroyIfUnused(ComponentName component) {
        forCurrentApplication();
        Running service = running.get(component);
        if (service != null && !service.started && service.clients.isEmpty()) {
            running.remove(component);
            service.service.onDestroy();
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        final ComponentName component = resolve(intent);
        if (component != null) {
            post(() -> {
                Running service = ensureCreated(component, intent);
                service.started = true;
                service.service.onStartCommand(intent, 0, ++startId);
            });
        }
        return super.startService(intent);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        final ComponentName component = resolve(intent);
        if (component != null) {
            post(() -> {
                forCurrentApplication();
                Running service = running.get(component);
                if (service != null) {
                    service.started = false;
                    destroyIfUnused(component);
                }
            });
        }
        return super.stopService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName component = resolve(intent);
        if (component != null) {
            // Robolectric reads the binder when bindService is called and posts onServiceConnected,
            // so the service is created and bound here already.
            Running service = ensureCreated(component, intent);
            if (service.binder == null) {
                service.binder = service.service.onBind(intent);
            }
            service.clients.add(connection);
            bindings.put(connection, component);
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, component, service.binder);
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(final ServiceConnection connection) {
        post(() -> {
            forCurrentApplication();
            ComponentName component = bindings.remove(connection);
            Running service = component == null ? null : running.get(component);
            if (service != null) {
                service.clients.remove(connection);
                destroyIfUnused(component);
            }
        });
        super.unbindService(connection);
    }

    /** Destroys every running service, as when the process ends. */
    public static void stopAll() {
        List<Running> services = new ArrayList<>(running.values());
        running.clear();
        for (Running service : services) {
            service.service.onDestroy();
        }
        bindings.clear();
    }
}
