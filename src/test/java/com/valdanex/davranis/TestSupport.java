package com.valdanex.davranis;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: a user who has done the first run, journeys, the server stand-in. */
class TestSupport {
    static PausedExecutorService background;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Background tasks wait in a queue until flush(). */
    static void pauseBackground() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the waiting background tasks and what they post, until nothing is left. */
    static void flush() {
        do shadowOf(Looper.getMainLooper()).idle();
        while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user past the first run, with the daily question off. */
    static void registeredUser(String carnetNumber) {
        User.loadUser(app());
        User.carnetNumber = carnetNumber;
        User.pseudo = "Lea";
        User.email = carnetNumber + "@mail.fr";
        User.startupComplete = true;
        User.dailyQuestion = false;
        User.saveDataOnline = false;
        User.hasWarnMutedPhone = true;
        User.saveUser(app());
    }

    static AppServer server(String events, String questions) throws IOException {
        File data = Files.createTempDirectory("appserver").toFile();
        Files.writeString(new File(data, "events.txt").toPath(), events);
        Files.writeString(new File(data, "questions.txt").toPath(), questions);
        AppServer server = new AppServer(data, 0);
        System.setProperty("davranis.server", server.url());
        return server;
    }

    static int journeyCount() {
        JourneyDAO dao = new JourneyDAO(app());
        dao.open();
        int count = dao.getJourneyCount();
        dao.close();
        return count;
    }

    /** Types the texts into the fields of the latest dialog and presses the given button. */
    static void answer(int button, String... texts) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (texts.length == 1) ((EditText) shadowOf(dialog).getView()).setText(texts[0]);
        else for (int i = 0; i < texts.length; i++)
            ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(i)).setText(texts[i]);
        dialog.getButton(button).performClick();
        flush();
    }

    static long addJourney(String date, double drove, int elapsed, int carType, String weather, boolean night) {
        JourneyDAO dao = new JourneyDAO(app());
        dao.open();
        long id = dao.addJourney(new JourneyData(0, true, "Lyon", "Vienne", date, "Circulation fluide",
                "Ville", 50, 30, 20, elapsed, 5, drove, "", 0, 0, 0, 0, 0, 0, weather, carType, night));
        dao.close();
        return id;
    }
}
