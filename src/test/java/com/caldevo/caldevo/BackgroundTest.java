/*
 * Checks the caldevo/background channel of MainActivity. keep starts LiveService in the
 * foreground, with a notification and a service type drawn from its arguments and the granted
 * permissions. release, or leaving the engine, stops it, and picture-in-picture changes reach Dart
 * as pip calls. Each started service is run by hand from the intent the activity handed to
 * startService.
 */
package com.caldevo.caldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;

import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** Runs the service MainActivity started, as Android would. */
    private static LiveService run(Intent started) {
        // create runs onCreate, then startCommand(0, 1) delivers the started intent with no flags
        // and start id 1, so both onCreate and onStartCommand have run before the notification is
        // read.
        return Robolectric.buildService(LiveService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void keepStartsTheForegroundServiceAndReleaseStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted and camera asked, the expected type is camera plus
        // microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Host.start();
        DartExecutor dart = Host.dart(activity);

        DartExecutor.Reply keep = dart.call("caldevo/background", "keep", Map.of("ratioW", 0,
                "ratioH", 300, "title", "En direct", "text", "Émission", "camera", true));
        assertEquals(Boolean.TRUE, keep.value);
        LiveService service = run(shadowOf(app).getNextStartedService());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("En direct", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Émission", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());

        DartExecutor.Reply release = dart.call("caldevo/background", "release", null);
        // release replies success; only completion is checked, not the value.
        assertTrue(release.done);
        // The next stopped service must be LiveService itself.
        assertEquals(LiveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pipChangesReachDart() {
        MainActivity activity = Host.start();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        activity.onPictureInPictureModeChanged(false, new Configuration());
        DartExecutor dart = Host.dart(activity);
        // Reads from the end of received, so earlier messages from startup don't shift the
        // indexes; the true-then-false order must match the calls.
        assertEquals("caldevo/background pip true", dart.received.get(dart.received.size() - 2).toString());
        assertEquals("caldevo/background pip false", dart.received.get(dart.received.size() - 1).toString());
    }

    @Test
    public void defaultsPermissionsAndOtherMethods() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Host.start();
        DartExecutor dart = Host.dart(activity);
        // No title: "CaldeVo"; no permission granted: media playback, even with the camera asked.
        dart.call("caldevo/background", "keep", Map.of("camera", true));
        LiveService service = run(shadowOf(app).getNextStartedService());
        assertEquals("CaldeVo", shadowOf(service).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TITLE));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
        // An unknown method name replies notImplemented.
        assertTrue(dart.call("caldevo/background", "other", null).notImplemented);
        // Leaving the engine while keeping stops the service.
        activity.cleanUpFlutterEngine(activity.getFlutterEngine());
        // No release is sent here; the stop comes from cleanUpFlutterEngine alone.
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
