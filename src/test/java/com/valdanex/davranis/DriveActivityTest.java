/*
 * Uses Robolectric to drive a whole journey the way the app starts one. A test opens MainActivity,
 * clicks the drive menu item, builds the DriveActivity it started, then builds LocationService
 * from the service intent that DriveActivity started. GPS fixes are injected through the shadow
 * LocationManager while the main looper advances one second at a time. The tests check the ringer
 * switching to silent and back, distance, cities and speed, comments, the stop and back dialogs
 * and the JourneyResultActivity extras. They also cover the prolonged-stop and two-hour alerts,
 * service restarts and, with stub weather and map servers, complete mode's weather, night and
 * speed-excess counts.
 */
package com.valdanex.davranis;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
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

/**
 * The Geocoder shadow below applies to every test in the class, so city names are predictable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriveActivityTest.CityGeocoder.class)
public class DriveActivityTest {
    /**
     * The stub app server, stopped after each test; the service is kept so tests can send it
     * further commands.
     */
    private AppServer server;
    private LocationService service;
    /**
     * Fake GPS clock in milliseconds, moved forward 2000 ms per fix so each fix is newer than the
     * last.
     */
    private long time = 1_000_000L;

    /** Robolectric's Geocoder knows no place: this one answers Vienne north of 45.6, else Lyon. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            // The test is strictly greater, so 45.60 gives Lyon and 45.61 gives Vienne, which is
            // what driveIsRecordedThenSaved expects.
            address.setLocality(latitude > 45.6 ? "Vienne" : "Lyon");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The user "111" is registered with complete mode off, so only the complete-mode tests
        // reach the weather and map stubs.
        TestSupport.pauseBackground();
        server = TestSupport.server("", "");
        TestSupport.registeredUser("111");
        User.completeMode = false;
        User.saveUser(app());
        // With the permission granted, DriveActivity starts the service at once;
        // refusedPermissionGoesBackToMainActivity denies it instead.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** MainActivity's drive control, then the service that DriveActivity starts. */
    private ActivityController<DriveActivity> startDrive() {
        // Clears earlier starts, so the next started service is the one DriveActivity starts.
        shadowOf(app()).clearStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_drive);
        Intent drive = shadowOf(main).getNextStartedActivity();
        // setup runs the activity through create, start and resume, which starts LocationService.
        ActivityController<DriveActivity> controller = Robolectric.buildActivity(DriveActivity.class, drive).setup();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(LocationService.STARTFOREGROUND_ACTION, start.getAction());
        // Start id 1; later commands use 2, like a second start from the system.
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
        // Robolectric's SystemClock moves with idleFor, so each fix carries the current simulated
        // uptime.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        for (int i = 0; i < seconds; i++) {
            // Each simulated second lets the main looper run its due callbacks, then
            // TestSupport.flush runs before the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestSupport.flush();
        }
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the button's click handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void driveIsRecordedThenSaved() {
        ActivityController<DriveActivity> controller = startDrive();
        DriveActivity activity = controller.get();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Starting the drive silences the ringer, which setUp left at normal.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.str_btn_stopdriving), notification.actions[0].title.toString());

        // Two fixes 0.01 degrees of latitude apart cover about 1.11 km, shown as "1.1 km"; 15 m/s
        // is 15 × 3.6 = 54 km/h.
        drive(45.60, 4.85, 15, 2);
        drive(45.61, 4.85, 15, 10);
        GpsCalculator driven = (GpsCalculator) activity.findViewById(R.id.drive_btn_viewdrove);
        assertEquals("1.1 km", driven.getText().toString());
        assertEquals("Lyon", driven.getStartCity());
        assertEquals("Vienne", driven.getCurrentCity());
        assertEquals(54, driven.getSpeed());

        Button carType = (Button) activity.findViewById(R.id.drive_btn_cartype);
        // One click switches from manual to automatic, which the result carries as CARTYPE_AUTO,
        // 1.
        carType.performClick();
        assertEquals(app().getString(R.string.str_btn_cartypeauto), carType.getText().toString());
        EditText comment = (EditText) activity.findViewById(R.id.drive_edittext_addcomment);
        Button addComment = (Button) activity.findViewById(R.id.drive_btn_addcomment);
        comment.setText("Insertion sur l'autoroute");
        addComment.performClick();
        // Clicking again on the same text still leaves a single comment view.
        addComment.performClick();
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.drive_commentsarea)).getChildCount());

        activity.findViewById(R.id.drive_btn_stopdriving).performClick();
        // The stop button asks str_surewanttostop, while back and the notification action ask
        // str_surewanttostop2.
        assertEquals(app().getString(R.string.str_surewanttostop),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        // the newest first: the result above MainActivity
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(JourneyResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Compared with a 0.01 km tolerance.
        assertEquals(1.11, result.getDoubleExtra(JourneyResultActivity.KEY_DROVE, 0), 0.01);
        assertEquals("Lyon", result.getStringExtra(JourneyResultActivity.KEY_STARTCITY));
        assertEquals("Vienne", result.getStringExtra(JourneyResultActivity.KEY_STOPCITY));
        assertEquals(1, result.getIntExtra(JourneyResultActivity.KEY_CARTYPE, 0));
        assertEquals("[Insertion sur l'autoroute]", result.getStringArrayListExtra(JourneyResultActivity.KEY_COMMENTS).toString());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Stopping sends the service STOPFOREGROUND_ACTION, delivered by hand with start id 2.
        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(LocationService.STOPFOREGROUND_ACTION, stop.getAction());
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void shortDriveIsDroppedAfterBackIsConfirmed() {
        DriveActivity activity = startDrive().get();
        // 0.001 degrees is about 111 m, a short drive that leaves no result screen.
        drive(45.60, 4.85, 10, 1);
        drive(45.601, 4.85, 10, 1);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app().getString(R.string.str_surewanttostop2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancelling keeps the drive going.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Only MainActivity was started; no JourneyResultActivity followed.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionGoesBackToMainActivity() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriveActivity activity = Robolectric.buildActivity(DriveActivity.class).setup().get();
        // Without the permission no service starts until the user answers.
        assertNull(shadowOf(app()).getNextStartedService());
        // A refusal ends the drive, clears currentlyDriving and returns to MainActivity.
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
        // The notification's stop action is a PendingIntent aimed at DriveActivity; delivering it
        // as a new intent opens the same question as back.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(DriveActivity.class.getName(), stop.getComponent().getClassName());
        controller.newIntent(stop);
        assertEquals(app().getString(R.string.str_surewanttostop2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);

        // still for five minutes
        drive(45.60, 4.85, 0, 300);
        // 300 seconds at speed 0 raise the prolonged-stop dialog and post a notification under
        // GpsCalculator.notificationID.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.str_prolongatedstop), shadowOf(alert).getMessage().toString());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(GpsCalculator.notificationID));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming cancels that notification and starts DriveActivity with KEY_ACTION_FINISH,
        // and delivering it makes the activity finish.
        Intent finish = shadowOf(app()).getNextStartedActivity();
        assertTrue(finish.getBooleanExtra(DriveActivity.KEY_ACTION_FINISH, false));
        assertNull(shadowOf(notifications).getNotification(GpsCalculator.notificationID));
        controller.newIntent(finish);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoHourAlertIsGivenOnce() {
        startDrive();
        drive(45.60, 4.85, 15, 2);
        drive(45.601, 4.85, 15, 2);
        // Two hours pass with no fix, then one more fix triggers the alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        drive(45.61, 4.85, 0, 2);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.str_excesstwohours), shadowOf(alert).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        drive(45.61, 4.85, 0, 2);
        // The same dialog is still the latest, so the alert was not raised a second time.
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serviceTracksOnceWhenStartedAgainAndStopsWhenRestartedWithoutIntent() {
        startDrive();
        drive(45.60, 4.85, 15, 1);
        // a re-created DriveActivity starts it again
        service.onStartCommand(new Intent(app(), LocationService.class).setAction(LocationService.STARTFOREGROUND_ACTION), 0, 2);
        // After the second start, one simulated second adds exactly one broadcast, so only one
        // tracking loop is running.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sent + 1, shadowOf(app()).getBroadcastIntents().size());

        LocationService restarted = Robolectric.buildService(LocationService.class).create().get();
        // A null intent with START_FLAG_RETRY is what the system sends when it restarts a killed
        // service; the service stops itself instead of tracking.
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void ringerIsRestoredWhenTheScreenTurnedDuringTheDrive() {
        ActivityController<DriveActivity> controller = startDrive();
        // The activity is rebuilt mid-drive, like a screen rotation, and finishing from the new
        // instance must still restore the normal ringer.
        controller.recreate();
        controller.get().finishDriving();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
    }

    /** The longitude where the sun now stands at its lowest (midnight) or highest (noon). */
    private static double longitudeAt(int solarHour) {
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        double hours = utc.get(java.util.Calendar.HOUR_OF_DAY) + utc.get(java.util.Calendar.MINUTE) / 60.0;
        // Shifting by 15 degrees per hour gives the longitude where local mean time equals
        // solarHour, and adding 540 keeps the dividend positive so the result lies in [-180, 180).
        // For example, at 18:30 UTC with solarHour 0: (0 - 18.5) × 15 + 540 = 262.5, and 262.5 %
        // 360 - 180 = 82.5.
        return ((solarHour - hours) * 15 + 540) % 360 - 180;
    }

    private Intent completeDrive(double longitude, float speed, String ways) throws Exception {
        File weatherData = File.createTempFile("weather", ".txt");
        // The weather stub answers by city name: Lyon rain, Vienne clear.
        Files.writeString(weatherData.toPath(), "Lyon=10d\nVienne=01d\n");
        File mapData = File.createTempFile("ways", ".txt");
        // Each line is a way as type;limit;latitude,longitude, written at the drive's end point.
        Files.writeString(mapData.toPath(), ways);
        WeatherServer weather = new WeatherServer(weatherData, 0);
        MapServer map = new MapServer(mapData, 0);
        // These properties point the app at the stubs, as davranis.server does for the app server
        // in Utility.getServer.
        System.setProperty("davranis.weather", weather.url());
        System.setProperty("davranis.map", map.url());
        try {
            DriveActivity activity = startDrive().get();
            // From latitude 45.0 to 45.004, about 445 m, followed by 30 simulated seconds at the
            // given speed.
            drive(45.0, longitude, speed, 2);
            drive(45.004, longitude, speed, 30);
            activity.finishDriving();
            Intent started;
            // Skips the MainActivity start until the result screen's intent appears.
            do started = shadowOf(app()).getNextStartedActivity();
            while (!started.getComponent().getClassName().equals(JourneyResultActivity.class.getName()));
            return started;
        } finally {
            // Stubs stop even when the drive throws, so later calls do not reach a stale server.
            weather.stop();
            map.stop();
        }
    }

    @Test
    public void completeModeSavesWeatherExcessesAndNight() throws Exception {
        User.completeMode = true;
        User.saveUser(app());
        double midnight = longitudeAt(0);
        // 22.3 m/s is about 80 km/h on a way limited to 50; both fixes are south of 45.6, so the
        // city is Lyon.
        Intent result = completeDrive(midnight, 22.3f, "primary;50;45.004," + midnight + "\n");
        // Lyon's icon from the stub.
        assertEquals("10d", result.getStringExtra(JourneyResultActivity.KEY_WEATHERICON));
        assertTrue(result.getBooleanExtra(JourneyResultActivity.KEY_NIGHT, false));
        // 80 km/h where 50 is allowed: each second from the first limit asked (10th second) on
        int excess = result.getIntExtra(JourneyResultActivity.KEY_EXCESS50, 0);
        assertEquals(25, excess);

        JourneyResultActivity journey = Robolectric.buildActivity(JourneyResultActivity.class, result).setup().get();
        int elapsed = result.getIntExtra(JourneyResultActivity.KEY_ELAPSED, 0);
        // The percentage uses integer division, excess × 100 / elapsed.
        assertEquals("Excès de vitesse au dessus de 50 km/h : " + (excess * 100 / elapsed) + "% du temps",
                ((Button) journey.findViewById(6)).getText().toString());
    }

    @Test
    public void speedLimitBandsAndDaylight() throws Exception {
        User.completeMode = true;
        User.saveUser(app());
        double noon = longitudeAt(12);
        // at 120 km/h: 130 counts as 110, 110 as 100 and 90 as 80
        Intent result = completeDrive(noon, 33.4f, "motorway;130;45.004," + noon + "\n");
        assertFalse(result.getBooleanExtra(JourneyResultActivity.KEY_NIGHT, true));
        // 33.4 m/s is about 120 km/h.
        assertTrue(result.getIntExtra(JourneyResultActivity.KEY_EXCESS110, 0) > 0);
        assertTrue(completeDrive(noon, 33.4f, "trunk;110;45.004," + noon + "\n").getIntExtra(JourneyResultActivity.KEY_EXCESS100, 0) > 0);
        assertTrue(completeDrive(noon, 33.4f, "primary;90;45.004," + noon + "\n").getIntExtra(JourneyResultActivity.KEY_EXCESS80, 0) > 0);
        // "none", and a way farther than 10 m: nothing counted
        result = completeDrive(noon, 33.4f, "primary;none;45.004," + noon + "\nprimary;30;45.005," + noon + "\n");
        for (String key : new String[]{JourneyResultActivity.KEY_EXCESS30, JourneyResultActivity.KEY_EXCESS50,
                JourneyResultActivity.KEY_EXCESS70, JourneyResultActivity.KEY_EXCESS80,
                JourneyResultActivity.KEY_EXCESS100, JourneyResultActivity.KEY_EXCESS110})
            assertEquals(0, result.getIntExtra(key, -1));
    }

    @Test
    public void withoutCompleteModeNoServerIsAsked() throws Exception {
        double noon = longitudeAt(12);
        Intent result = completeDrive(noon, 22.3f, "primary;30;45.004," + noon + "\n");
        // Complete mode stays off from setUp: no weather icon and no excess, even at 80 km/h where
        // 30 is allowed.
        assertEquals("", result.getStringExtra(JourneyResultActivity.KEY_WEATHERICON));
        assertEquals(0, result.getIntExtra(JourneyResultActivity.KEY_EXCESS30, -1));
    }
}
