/*
 * Tests of the first-run guide, a chain of dialogs that ok and answer fill in and submit one at a
 * time. A refused entry shows a toast and leaves the same step open, so the next ok answers it
 * again. backedUpThenReinstalled saves a user with online backup turned on and runs MainActivity
 * from setup to destroy with a flush, which sends the data to the local server. It then clears the
 * preferences and the database, so the next start is a new install whose carnet number the server
 * knows. The tests cover a new account, a restore, a server failure during the restore, a password
 * reset by email, and the backup option.
 */
package com.valdanex.davranis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

import static com.valdanex.davranis.TestSupport.addJourney;
import static com.valdanex.davranis.TestSupport.answer;
import static com.valdanex.davranis.TestSupport.app;
import static com.valdanex.davranis.TestSupport.flush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupGuideTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.pauseBackground();
        server = TestSupport.server("", "");
        // Fills User from the preferences before any activity is built.
        User.loadUser(app());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Expects the latest dialog to have a message.
     */
    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void ok(String... texts) {
        answer(DialogInterface.BUTTON_POSITIVE, texts);
    }

    /** A user who drove and whose backup went to the server, then a new install. */
    static void backedUpThenReinstalled(String carnet, String password) throws Exception {
        TestSupport.registeredUser(carnet);
        User.password = Utility.sha1(password);
        // With this option on, running the activity through destroy and flushing sends the user
        // and the database to the server.
        User.saveDataOnline = true;
        User.saveUser(app());
        addJourney("01/12/2026", 12.5, 3600, 0, "10d", false);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        flush();

        // The assertTrue makes sure the database file existed, so the new install really starts
        // with no journeys.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        assertTrue(DAOBase.getDatabaseFile(app()).delete());
        // Reloading empties User of the old account's values.
        User.loadUser(app());
    }

    @Test
    public void newCarnetNumberLeadsThroughEveryStep() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A number the server does not know leads to the new-account steps.
        ok("123");
        assertEquals(app().getString(R.string.str_pseudo), message());
        ok("");
        assertEquals(app().getString(R.string.str_pseudocantbeempty), ShadowToast.getTextOfLatestToast());
        ok("Lea");
        ok("");
        assertEquals(app().getString(R.string.str_email_cantbeempty), ShadowToast.getTextOfLatestToast());
        ok("lea@mail.fr");
        // The names step has two fields; an empty second name is refused.
        ok("Lea", "");
        assertEquals(app().getString(R.string.str_namescantbeempty), ShadowToast.getTextOfLatestToast());
        ok("Lea", "Martin");
        // The password and its confirmation differ.
        ok("secret", "secre");
        assertEquals(app().getString(R.string.str_pswd_notmatchconfirmation), ShadowToast.getTextOfLatestToast());
        ok("secret", "secret");

        assertEquals(app().getString(R.string.str_startup_objectif), message());
        // The objective step shows a Spinner; it starts on the 30 choice, and index 3 is stored as
        // 50.
        Spinner objective = (Spinner) shadowOf(dialog()).getView();
        assertEquals(app().getString(R.string.str_objectif_30), objective.getSelectedItem());
        objective.setSelection(3);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the main looper is run after this last step, and no background tasks are flushed.
        shadowOf(Looper.getMainLooper()).idle();

        User.loadUser(app());
        assertTrue(User.startupComplete);
        assertEquals("123", User.carnetNumber);
        assertEquals("Martin", User.secondName);
        assertEquals("lea@mail.fr", User.email);
        assertEquals(Utility.sha1("secret"), User.password);
        assertEquals(50, User.objectif);
        // A new account keeps the activity open, while a restore finishes it and starts a new one.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void knownCarnetNumberRestoresTheUserAndHisJourneys() throws Exception {
        backedUpThenReinstalled("555", "secret");
        assertEquals(0, TestSupport.journeyCount());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ok("555");
        // A known number asks for that account's password.
        assertEquals(app().getString(R.string.str_pswd_enter), message());
        ok("faux");
        assertEquals(app().getString(R.string.str_pswd_incorect), ShadowToast.getTextOfLatestToast());
        ok("secret");

        // A successful restore finishes this activity and starts MainActivity again.
        assertTrue(controller.get().isFinishing());
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The old activity is closed before the restored data is read.
        controller.pause().stop().destroy();
        User.loadUser(app());
        assertTrue(User.startupComplete);
        assertEquals("Lea", User.pseudo);
        // The journey saved before the reinstall is back in the database.
        assertEquals(1, TestSupport.journeyCount());
    }

    @Test
    public void serverFailureAsksTheCarnetNumberAgain() throws Exception {
        backedUpThenReinstalled("555", "secret");
        Robolectric.buildActivity(MainActivity.class).setup();
        ok("555");
        // Stopped between the two steps, so the password check cannot reach the server.
        server.stop();
        ok("secret");
        assertEquals(app().getString(R.string.str_startup_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.str_startup_carnet), message());
        User.loadUser(app());
        // Nothing is marked as complete after the failure.
        assertFalse(User.startupComplete);

        // nothing tells whether the number is known: no new account is begun
        ShadowToast.reset();
        ok("555");
        assertEquals(app().getString(R.string.str_startup_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.str_startup_carnet), message());
    }

    @Test
    public void forgottenPasswordIsResetByEmail() throws Exception {
        backedUpThenReinstalled("777", "oublie");
        Robolectric.buildActivity(MainActivity.class).setup();
        ok("777");
        // The neutral button on the password prompt starts the email reset.
        answer(DialogInterface.BUTTON_NEUTRAL);
        // The address must match the account's email, which registeredUser builds from the carnet
        // number.
        ok("autre@mail.fr");
        assertEquals(app().getString(R.string.str_email_error), ShadowToast.getTextOfLatestToast());
        ok("777@mail.fr");
        assertEquals(app().getString(R.string.str_email_consult), ShadowToast.getTextOfLatestToast());

        assertEquals(app().getString(R.string.str_startup_carnet), message());
        ok("777");
        // After the reset, the same number asks for a new password with a confirmation instead of
        // the old one.
        assertEquals(app().getString(R.string.str_pswd_choose), message());
        ok("neuf", "neuf");
        User.loadUser(app());
        assertTrue(User.startupComplete);
        assertEquals("Lea", User.pseudo);
        assertEquals(Utility.sha1("neuf"), User.password);
        assertEquals(1, TestSupport.journeyCount());
    }

    @Test
    public void backupIsSentOnlyWhenTheOptionIsOn() throws Exception {
        // registeredUser turns online saving off.
        TestSupport.registeredUser("999");
        Robolectric.buildActivity(MainActivity.class).setup();
        flush();
        // No backup file was sent while the option was off.
        assertNull(server.files.get("999"));
        // The same number, saved again with the option on, reaches the server.
        backedUpThenReinstalled("999", "x");
        assertEquals("Lea", server.users.get("999").get("pseudo"));
        // The driven distance is stored as text and matches the 12.5 km journey.
        assertEquals("12.5", server.users.get("999").get("drove"));
        assertTrue(server.files.get("999").length > 0);
    }
}
