/*
 * Tests of the settings screen, the meeting reminder alarm and the password change dialogs.
 * openSettings presses the settings menu item on a running MainActivity and builds
 * SettingsActivity from the intent that was recorded, so the screen gets the same intent the app
 * sends. Preferences are changed through their Preference objects, and pausing and resuming the
 * main activity applies them to User. The meeting test goes from preferences to the alarm, from
 * the alarm to the receiver's notification, and from boot back to the alarm. Each test starts a
 * local server and a registered user.
 */
package com.valdanex.davranis;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.AppServer;

import static com.valdanex.davranis.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.pauseBackground();
        server = TestSupport.server("", "");
        TestSupport.registeredUser("111");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SettingsActivity openSettings(ActivityController<MainActivity> main) {
        // Under Robolectric the click only records the intent; getNextStartedActivity takes it
        // from the queue.
        shadowOf(main.get()).clickMenuItem(R.id.main_settings);
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void everyUserSettingIsShownEditedAndApplied() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = openSettings(main);
        // Looks up every public PREF_KEY_ constant of User by reflection, except the avatar key,
        // and requires a preference for each one. field.get(null) reads the static value. The
        // field name is the failure message, so a new key with no preference on the screen fails
        // here and names itself.
        for (Field field : User.class.getFields())
            if (field.getName().startsWith("PREF_KEY_") && !field.getName().equals("PREF_KEY_AVATAR"))
                assertNotNull(field.getName(), settings.findPreference((String) field.get(null)));

        ((ListPreference) settings.findPreference(User.PREF_KEY_APPTHEME)).setValue("Red");
        ((ListPreference) settings.findPreference(User.PREF_KEY_ANIMATIONTYPE)).setValue("popup");
        ((ListPreference) settings.findPreference(User.PREF_KEY_OBJECTIF)).setValue("50");
        ListPreference duration = (ListPreference) settings.findPreference(User.PREF_KEY_ANIMSDURATION);
        // The duration is 1000 before any change.
        assertEquals("1000", duration.getValue());
        duration.setValue("1500");
        ((EditTextPreference) settings.findPreference(User.PREF_KEY_PSEUDO)).setText("Zoe");
        ((android.preference.CheckBoxPreference) settings.findPreference(User.PREF_KEY_COMPLETEMODE)).setChecked(false);
        // The changed preferences reach User only when the main activity resumes.
        main.pause().resume();

        assertEquals("Red", User.currentTheme);
        // The theme name "Red" resolves to its colour and style resources, and "popup" resolves to
        // the apear_scale animation.
        assertEquals(R.color.red_800, User.mainColor1);
        assertEquals(R.style.RedTheme, User.themeToApply());
        assertEquals(R.anim.apear_scale, User.animationType);
        // The list values "1500" and "50" are stored as text and read back as ints.
        assertEquals(1500, User.animationDuration);
        assertEquals(50, User.objectif);
        assertEquals("Zoe", User.pseudo);
        assertEquals(false, User.completeMode);
    }

    @Test
    public void meetingReminderIsScheduledShownAndRescheduledAfterBoot() {
        // The meeting date is written straight into preferences before the main activity starts
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(User.PREF_KEY_NEXTMEETING, "24/12/2026").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent must target AlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // Delivering the alarm's own intent posts the reminder and clears the stored meeting, so
        // it fires only once.
        new AlarmReceiver().onReceive(app(), fired);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app().getString(R.string.str_dontforgetmeeting),
                shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
        assertEquals("", User.nextMeeting);

        // Cancelled so the checks below see only alarms set by the boot handling.
        alarms.cancel(alarm.operation);
        // With no meeting stored, boot schedules nothing.
        new AlarmReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        User.nextMeeting = "31/12/2026";
        User.saveUser(app());
        // With a meeting date saved, boot schedules the reminder again.
        new AlarmReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /**
     * The password dialog opens only through the screen's item click, so the loop finds the
     * password entry's position in the root adapter.
     */
    private static void clickPassword(SettingsActivity settings) {
        @SuppressWarnings("deprecation") PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (((Preference) screen.getRootAdapter().getItem(i)).getKey().equals(User.PREF_KEY_PASSWORD))
                screen.onItemClick(null, null, i, 0);
    }

    private static void answer(String... texts) {
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE, texts);
    }

    @Test
    public void passwordPreferenceChecksTheOldPasswordThenTheConfirmation() throws Exception {
        // The stored password is a hash, and the typed old password is checked against it.
        User.password = Utility.sha1("ancien");
        User.saveUser(app());
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup());

        clickPassword(settings);
        // A wrong old password ends the flow with a toast, so the preference is clicked again
        // below.
        answer("faux");
        assertEquals(app().getString(R.string.str_pswd_incorect), ShadowToast.getTextOfLatestToast());

        clickPassword(settings);
        // The right old password leads to a two-field dialog for the new password and its
        // confirmation.
        answer("ancien");
        // After each refusal the latest dialog still takes the next pair of texts.
        answer("nouveau", "autre");
        assertEquals(app().getString(R.string.str_pswd_notmatchconfirmation), ShadowToast.getTextOfLatestToast());
        answer("", "");
        assertEquals(app().getString(R.string.str_pswd_cantbeempty), ShadowToast.getTextOfLatestToast());
        // After both refusals the stored hash is still the old one.
        assertEquals(Utility.sha1("ancien"), PreferenceManager.getDefaultSharedPreferences(app()).getString(User.PREF_KEY_PASSWORD, ""));
        answer("nouveau", "nouveau");

        // Reloading checks that the new hash was saved.
        User.loadUser(app());
        assertEquals(Utility.sha1("nouveau"), User.password);
    }
}
