package com.valdanex.davranis;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.AppServer;
import stubs.MapServer;
import stubs.WeatherServer;

import static com.valdanex.davranis.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriveActivityTest.CityGeocoder.class)
public class DriveActivityTest {
    private AppServer server;
    private LocationService service;
    private long time = 1_000_000L;

    /** Robolectric's Geocoder knows no place: this one answers Vienne north of 45.6, else Lyon. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setLocality(latitude > 45.6 ? "Vienne" : "Lyon");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.pauseBackground();
        server = TestSupport.server("", "");
        TestSupport.registeredUser("111");
        User.completeMode = false;
        User.saveUser(app());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** MainActivity's drive control, then the service that DriveActivity starts. */
    private ActivityController<DriveActivity> startDrive() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_drive);
        Intent drive = shadowOf(main).getNextStartedActivity();
        ActivityController<DriveActivity> controller = Robolectric.buildActivity(DriveActivity.class, drive).setup();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(LocationService.STARTFOREGROUND_ACTION, start.getAction());
        service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1).get();
        return controller;
    }

    /** One GPS fix, then the given seconds of driving. */
    private void drive(double latitude, double longitude, float speed, int seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(time += 2000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestSupport.flush();
        }
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void driveIsRecordedThenSaved() {
        ActivityController<DriveActivity> controller = startDrive();
        DriveActivity activity = controller.get();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.str_btn_stopdriving), notification.actions[0].title.toString());

        drive(45.60, 4.85, 15, 2);
        drive(45.61, 4.85, 15, 10);
        GpsCalculator driven = (GpsCalculator) activity.findViewById(R.id.drive_btn_viewdrove);
        assertEquals("1.1 km", driven.getText().toString());
        assertEquals("Lyon", driven.getStartCity());
        assertEquals("Vienne", driven.getCurrentCity());
        assertEquals(54, driven.getSpeed());

        Button carType = (Button) activity.findViewById(R.id.drive_btn_cartype);
        carType.performClick();
        assertEquals(app().getString(R.string.str_btn_cartypeauto), carType.getText().toString());
        EditText comment = (EditText) activity.findViewById(R.id.drive_edittext_addcomment);
        Button addComment = (Button) activity.findViewById(R.id.drive_btn_addcomment);
        comment.setText("Insertion sur l'autoroute");
        addComment.performClick();
        addComment.performClick();
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.drive_commentsarea)).getChildCount());

        activity.findViewById(R.id.drive_btn_stopdriving).performClick();
        assertEquals(app().getString(R.string.str_surewanttostop),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        // the newest first: the result above MainActivity
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(JourneyResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1.11, result.getDoubleExtra(JourneyResultActivity.KEY_DROVE, 0), 0.01);
        assertEquals("Lyon", result.getStringExtra(JourneyResultActivity.KEY_STARTCITY));
        assertEquals("Vienne", result.getStringExtra(JourneyResultActivity.KEY_STOPCITY));
        assertEquals(1, result.getIntExtra(JourneyResultActivity.KEY_CARTYPE, 0));
        assertEquals("[Insertion sur l'autoroute]", result.getStringArrayListExtra(JourneyResultActivity.KEY_COMMENTS).toString());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(LocationService.STOPFOREGROUND_ACTION, stop.getAction());
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void shortDriveIsDroppedAfterBackIsConfirmed() {
        DriveActivity activity = startDrive().get();
        drive(45.60, 4.85, 10, 1);
        drive(45.601, 4.85, 10, 1);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app().getString(R.string.str_surewanttostop2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionGoesBackToMainActivity() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriveActivity activity = Robolectric.buildActivity(DriveActivity.class).setup().get();
        assertNull(shadowOf(app()).getNextStartedService());
        activity.onRequestPermissionsResult(DriveActivity.LOCATION_PERMISSION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertFalse(DriveActivity.currentlyDriving);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationStopActionAndProlongedStopAlertReachTheDrive() throws Exception {
        ActivityController<DriveActivity> controller = startDrive();
        DriveActivity activity = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(DriveActivity.class.getName(), stop.getComponent().getClassName());
        controller.newIntent(stop);
        assertEquals(app().getString(R.string.str_surewanttostop2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);

        // still for five minutes
        drive(45.60, 4.85, 0, 300);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.str_prolongatedstop), shadowOf(alert).getMessage().toString());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(GpsCalculator.notificationID));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent finish = shadowOf(app()).getNextStartedActivity();
        assertTrue(finish.getBooleanExtra(DriveActivity.KEY_ACTION_FINISH, false));
        assertNull(shadowOf(notifications).getNotification(GpsCalculator.notificationID));
        controller.newIntent(finish);
        assertTrue(activity.isFinishing());
    }
}
