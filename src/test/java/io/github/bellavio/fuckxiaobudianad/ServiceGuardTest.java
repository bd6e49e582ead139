/*
 * Checks that starting or binding a service under com.kwad.sdk returns null and false. A
 * notification posted from AdCaller is dropped. That makes three "service" hits. The app's own
 * service and a notify from test code pass, and with the service switch off the ad service starts.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.kwad.sdk.AdCaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceGuardTest {

    @Test
    public void adServicesAndNotificationsAreStopped() throws Throwable {
        Application app = Module.load();
        // The component's class name is an SDK class, which is what ServiceGuard checks through
        // AdPolicy.sdkClass.
        Intent ad = new Intent().setClassName(app, "com.kwad.sdk.api.proxy.app.DownloadService");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = new Notification();

        assertNull(app.startService(ad));
        // false is the result ServiceGuard sets for a blocked bind.
        assertFalse(app.bindService(ad, connection, Context.BIND_AUTO_CREATE));
        // Neither call reached Robolectric, so no service is queued.
        assertNull(shadowOf(app).getNextStartedService());
        // A notify is judged by its caller, not by the notification, so the same object passes
        // later from test code.
        AdCaller.run(() -> notifications.notify(1, notification));
        assertEquals(0, shadowOf(notifications).size());
        // Three hits: the start, the bind and the notify.
        assertEquals(3, Module.hits("service", 3));

        assertNotNull(app.startService(new Intent().setClassName(app, "run.xbud.android.Push")));
        notifications.notify(2, notification);
        assertEquals(1, shadowOf(notifications).size());
        Module.toggle("t_service", false);
        assertNotNull(app.startService(ad));
    }
}
