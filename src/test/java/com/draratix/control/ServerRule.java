package com.draratix.control;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.draratix.control.controller.analytics.FirebaseLogging;
import com.draratix.control.host.KeyStoreStandIn;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import controlserver.ControlServer;

/**
 * For Robolectric tests against the control-server stand-in ({@code @Rule public final ServerRule
 * rule = new ServerRule();}): starts it with stubs/controlserver/seed.json, makes the JVM trust
 * it, points the environment preference at it, and clears the model's singletons before and
 * after, stopping the old ResourcesManager's queue and websocket. rule.server is the stand-in.
 * It also gives the device its AndroidKeyStore stand-in.
 */
public class ServerRule extends ExternalResource {
    public ControlServer server;

    @Override
    protected void before() throws Throwable {
        KeyStoreStandIn.install();
        reset();
        server = new ControlServer("stubs/controlserver/seed.json").start(0);
        server.trust();
        QueryPreferences.setEnvironment(RuntimeEnvironment.getApplication(), server.url());
    }

    @Override
    protected void after() {
        try {
            ResourcesManager manager = (ResourcesManager) field(null, ResourcesManager.class, "mResourcesManager");
            if (manager != null) {
                manager.disconnectWebSockets();
                Object rest = field(manager, ResourcesManager.class, "mRestAPI");
                ((RequestQueue) field(rest, rest.getClass(), "mRequestQueue")).stop();
            }
            reset();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } finally {
            server.shutdown();
        }
    }

    /** Runs the main looper (where Volley and the model deliver) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clears the static singletons that would otherwise carry one test's context into the next. */
    private static void reset() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[]{ResourcesManager.class, FirebaseLogging.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private static Object field(Object owner, Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
