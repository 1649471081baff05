/*
 * Checks two service bases against a Robolectric service controller. Worker forwards onCreate and
 * onDestroy to createService and destroyService. The tracked helper reads BaseApplication's
 * private services list by reflection to see whether that exact instance is registered. Queue
 * forwards onStartCommand to startCommand, whose return value tells the system how to restart the
 * service.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.List;

/** BaseService tracked by the app, and RedeliveryIntentService's redelivery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ServicesTest {

    /** An app's service on BaseService. */
    public static class Worker extends BaseService {
        @Override public void onCreate() { createService(); }
        @Override public void onDestroy() { destroyService(); }
        @Override public IBinder onBind(Intent intent) { return null; }
    }

    /** An app's intent service. */
    public static class Queue extends RedeliveryIntentService {
        public Queue() { super("Queue"); }
        @Override public int onStartCommand(Intent intent, int flags, int startId) { return startCommand(intent, flags, startId); }
    }

    @SuppressWarnings("unchecked")
    private static boolean tracked(Service service) throws Exception {
        // The list holds SoftReferences, so entries are compared by identity after get(); a
        // cleared reference yields null and never matches.
        Field field = BaseApplication.class.getDeclaredField("services");
        field.setAccessible(true);
        for (SoftReference<Service> reference : (List<SoftReference<Service>>) field.get(BaseApplication.getInstance())) {
            if (reference.get() == service) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void baseServiceIsTrackedFromCreateToDestroy() throws Exception {
        // create() alone runs onCreate, which must register the service.
        ServiceController<Worker> controller = Robolectric.buildService(Worker.class).create();
        assertTrue(tracked(controller.get()));
        // Destroying must remove the entry, not merely leave a stale reference behind.
        controller.destroy();
        assertFalse(tracked(controller.get()));
    }

    @Test
    public void theIntentServiceAsksForRedelivery() {
        Queue queue = Robolectric.buildService(Queue.class).create().get();
        // START_REDELIVER_INTENT asks the system to deliver the intent again if the process dies
        // before it is handled.
        assertEquals(Service.START_REDELIVER_INTENT, queue.onStartCommand(new Intent(), 0, 1));
    }
}
