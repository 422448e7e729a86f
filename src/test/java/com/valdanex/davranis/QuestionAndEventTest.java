/*
 * Tests of the daily question and the event of the moment. The server reads both from text files
 * whose lines hold fields separated by '#'. start writes those files, saves the daily-question
 * setting, builds MainActivity and flushes, and the tests then drive the dialogs that follow.
 * setUp only registers the user, so every test must call start before tearDown stops the server. A
 * test that starts more than once stops the previous server first. Results are checked both in the
 * dialogs and in User after reloading it.
 */
package com.valdanex.davranis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import stubs.AppServer;

import static com.valdanex.davranis.TestSupport.app;
import static com.valdanex.davranis.TestSupport.flush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionAndEventTest {
    /**
     * Same day/month/year form as the date field of a question line, so QUESTION is always today's
     * question.
     */
    static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    /**
     * Day of the year, compared with User.lastAnsweredDay.
     */
    static final int DAY = Calendar.getInstance(Locale.FRANCE).get(Calendar.DAY_OF_YEAR);
    private AppServer server;

    @Before
    public void setUp() {
        TestSupport.pauseBackground();
        TestSupport.registeredUser("111");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call replaces server with a new one that serves only the given lines.
     */
    private void start(String events, String questions, boolean dailyQuestion) throws Exception {
        server = TestSupport.server(events, questions);
        User.dailyQuestion = dailyQuestion;
        // Saved before the activity starts, so the stored setting matches the static field.
        User.saveUser(app());
        Robolectric.buildActivity(MainActivity.class).setup();
        flush();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Flushing after the click lets any server request it starts finish, and the next dialog
     * appears before the caller's assertion.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        flush();
    }

    /** From the prompt, opens today's question, ticks the given choices and submits them. */
    private static void answer(String... ticks) {
        // The first press accepts the prompt, the second moves from the question text to the
        // choices, and the third submits the choices.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Que signifie un feu orange clignotant ?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Each choice is a CheckBox. A choice is ticked when its label equals any of the given
        // texts, so the order of the ticks does not matter.
        LinearLayout choices = (LinearLayout) shadowOf(dialog()).getView();
        for (int i = 0; i < choices.getChildCount(); i++)
            for (String tick : ticks)
                if (((CheckBox) choices.getChildAt(i)).getText().toString().equals(tick))
                    ((CheckBox) choices.getChildAt(i)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * As the tests read it, the third field holds the right answers joined by '_' before the first
     * '/', then each choice after a '/'.
     */
    private static final String QUESTION = TODAY + "#Que signifie un feu orange clignotant ?#prudence_ralentir/prudence/ralentir/arrêt\n";

    @Test
    public void rightAnswersOfTheDailyQuestionGiveTwoPoints() throws Exception {
        // Saved by the saveUser call inside start.
        User.objectif = 2;
        start("", QUESTION, true);
        assertEquals(app().getString(R.string.str_dailyquestion), shadowOf(dialog()).getMessage().toString());
        // Both right answers, given in a different order from the record.
        answer("ralentir", "prudence");

        assertEquals(app().getString(R.string.str_questionsuccess), shadowOf(dialog()).getMessage().toString());
        // Reloading checks what was saved, not only the static fields.
        User.loadUser(app());
        assertEquals(2, User.weeklyPoints);
        assertEquals(2, User.totalPoints);
        assertEquals(1, User.currentSerie);
        assertEquals(DAY, User.lastAnsweredDay);
    }

    @Test
    public void wrongAnswerNotTodayAndServerErrorRecordOrShowTheRightThing() throws Exception {
        start("", QUESTION, true);
        // Only one of the two right answers was ticked, so the answer fails; the message then
        // lists every right answer on its own " - " line.
        answer("prudence");
        assertEquals(app().getString(R.string.str_questionfaile) + "\nLes bonnes réponses étaient :\n - prudence\n - ralentir",
                shadowOf(dialog()).getMessage().toString());
        // A failed answer gives no points but still records the day, so the question is not asked
        // again today.
        assertEquals(0, User.weeklyPoints);
        assertEquals(DAY, User.lastAnsweredDay);
        server.stop();

        // answered today: not asked again
        start("", QUESTION, true);
        // The latest dialog may have no message or a different one; either way it is not the
        // question prompt.
        assertTrue(shadowOf(dialog()).getMessage() == null || !shadowOf(dialog()).getMessage().toString().equals(app().getString(R.string.str_dailyquestion)));
        server.stop();

        // Clearing the day makes today's question due again, and start saves this value.
        User.lastAnsweredDay = -1;
        start("", QUESTION, true);
        // The neutral button declines the question, and the day is recorded all the same.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(DAY, User.lastAnsweredDay);
        server.stop();

        User.lastAnsweredDay = -1;
        // No question line, so accepting the prompt ends on the "can't load" message.
        start("", "", true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.str_cantloaddailyquestion), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void eventOfTheMomentIsStoredShownAndChangesThePoints() throws Exception {
        // As the assertions read it, an event line holds: start date, title, text, end date, bonus
        // action and coefficient, then malus action and coefficient. The dates put this event in
        // progress.
        start("01/01/2020#Semaine verte#Les kilomètres comptent double.#31/12/2099#multiply#2#add#0\n", "", false);
        assertEquals("Semaine verte", shadowOf(dialog()).getTitle().toString());
        User.loadUser(app());
        assertEquals("31/12/2099", User.eventEnd);
        assertEquals("multiply", User.eventBonusAction);
        assertEquals(2, User.eventBonusCoef);
        // The multiply-by-2 bonus is applied to the points of this drive, bringing the total to
        // 20.
        Robolectric.buildActivity(JourneyResultActivity.class, JourneyResultActivityTest.drive(TODAY, 10, 600, 0, 0)).setup();
        assertEquals(20, User.totalPoints);
    }

    @Test
    public void expiredEventIsClearedAndNoEventLeavesItAsItIs() throws Exception {
        // The stored event has already ended, and its multiply-by-3 malus must not survive.
        User.eventTitle = "Ancienne";
        User.eventEnd = "01/01/2020";
        User.eventMalusAction = "multiply";
        User.eventMalusCoef = 3;
        User.saveUser(app());
        // The served event is also over, so nothing from it is stored: the malus coefficient comes
        // back as 0, not 1.
        start("01/01/2020#Passée#.#31/12/2020#add#1#add#1\n", "", false);
        User.loadUser(app());
        assertEquals("", User.eventEnd);
        // add 0 leaves points unchanged.
        assertEquals("add", User.eventMalusAction);
        assertEquals(0, User.eventMalusCoef);
        server.stop();

        User.eventTitle = "Actuelle";
        User.eventEnd = "31/12/2099";
        User.saveUser(app());
        // With no event served, the stored event that is still running is kept as it is.
        start("", "", false);
        User.loadUser(app());
        assertEquals("Actuelle", User.eventTitle);
        assertEquals("31/12/2099", User.eventEnd);
    }
}
