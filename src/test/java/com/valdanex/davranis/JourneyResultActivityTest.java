/*
 * Runs JourneyResultActivity under Robolectric from three starting points: the intent a finished
 * drive sends, the journey log, and edit mode. It checks the score, the shown boxes, what is saved
 * and when, sharing, and the comments round trip. Points, objective, streak and event rules live
 * in static User fields that setUp and single tests set. points measures a score as the change in
 * User.totalPoints, and saved reads a stored journey back by position, newest first. ok confirms a
 * dialog and idles the main looper so its handler runs before the next step.
 */
package com.valdanex.davranis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static com.valdanex.davranis.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JourneyResultActivityTest {
    /**
     * Formatted once at class load, in the same dd/MM/yyyy form the journey dates use.
     */
    static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    @Before
    public void setUp() {
        TestSupport.registeredUser("111");
        // An objective of 100 stays above the small scores most tests produce; the streak test
        // lowers it to 10.
        User.objectif = 100;
    }

    /** The intent DriveActivity.finishDriving sends at the end of a drive. */
    static Intent drive(String date, double drove, int elapsed, int excess50, int excess110) {
        Intent intent = new Intent(app(), JourneyResultActivity.class);
        intent.putExtra(JourneyResultActivity.KEY_STARTCITY, "Lyon");
        intent.putExtra(JourneyResultActivity.KEY_STOPCITY, "Vienne");
        intent.putExtra(JourneyResultActivity.KEY_DATE, date);
        // The shares 50/30/20 add up to 100 and give the "Ville (50%)" label checked later.
        intent.putExtra(JourneyResultActivity.KEY_CITYPERCENT, 50);
        intent.putExtra(JourneyResultActivity.KEY_CITYSIDEPERCENT, 30);
        intent.putExtra(JourneyResultActivity.KEY_BIGROADPERCENT, 20);
        intent.putExtra(JourneyResultActivity.KEY_COMMENTS, new ArrayList<>(Arrays.asList("Rond-point")));
        intent.putExtra(JourneyResultActivity.KEY_DROVE, drove);
        intent.putExtra(JourneyResultActivity.KEY_ELAPSED, elapsed);
        intent.putExtra(JourneyResultActivity.KEY_WEATHERICON, "10d");
        intent.putExtra(JourneyResultActivity.KEY_COMPLETEMODE, true);
        intent.putExtra(JourneyResultActivity.KEY_EXCESS50, excess50);
        intent.putExtra(JourneyResultActivity.KEY_EXCESS110, excess110);
        // Car type 0, complete mode on, and the single comment "Rond-point" that the share and
        // comments tests look for.
        intent.putExtra(JourneyResultActivity.KEY_CARTYPE, 0);
        return intent;
    }

    static JourneyData saved(int position) {
        JourneyDAO dao = new JourneyDAO(app());
        dao.open();
        JourneyData data = dao.selectJourney(position);
        dao.close();
        return data;
    }

    static int points(String date, double drove, int elapsed, int excess50) {
        int before = User.totalPoints;
        // setup runs create, start and resume, and the score is already counted by then, so the
        // difference is read straight after.
        Robolectric.buildActivity(JourneyResultActivity.class, drive(date, drove, elapsed, excess50, 0)).setup();
        return User.totalPoints - before;
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler and anything it posts run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void driveResultIsScoredShownAndSavedOnce() {
        ActivityController<JourneyResultActivity> controller =
                Robolectric.buildActivity(JourneyResultActivity.class, drive(TODAY, 12.7, 3600, 90, 50)).setup();
        Activity activity = controller.get();

        // 12 km, excesses of 2 % and 1 %: a malus of 3 * 2 / 8 = 0
        assertEquals("Cette conduite a rapportée 12 points.", ((Button) activity.findViewById(3)).getText().toString());
        assertEquals(12, User.weeklyPoints);
        // 90 s of 3600 s is 2.5 %, cut to 2 %; 50 s is about 1.4 %, cut to 1 %.
        assertEquals("Excès de vitesse au dessus de 50 km/h : 2% du temps", ((Button) activity.findViewById(6)).getText().toString());
        assertEquals("110\n1%", ((TextView) activity.findViewById(16)).getText().toString());
        assertEquals("Ville (50%)", ((Button) activity.findViewById(7)).getText().toString());
        // The distance keeps its decimal here, while the score counted 12 whole kilometres.
        assertEquals("12.7 kms", ((Button) activity.findViewById(4)).getText().toString());

        // back from the comments or from the background: the same boxes, within the screen
        controller.pause().stop().start().resume();
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        // The box is five sixths of the screen width, so 1080 px gives 900 px, and it must keep
        // that width after the restart.
        assertEquals(screen.widthPixels * 5 / 6, activity.findViewById(6).getLayoutParams().width);
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.driveresult_layout);
        int sideBoxes = 0;
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i).getId() == 16) sideBoxes++;
        assertEquals(1, sideBoxes);
        // After a stop, a restart and a final destroy there is one saved row and the total is
        // still 12, so neither the journey nor its points were counted twice.
        controller.pause().stop().destroy();
        assertEquals(1, TestSupport.journeyCount());
        assertEquals(12, User.totalPoints);
        JourneyData data = saved(0);
        assertEquals(12, data.getPoints());
        assertEquals(90, data.getExcess50());
        assertEquals("10d", data.getWeatherIcon());
        // Comments are stored as one string and split back by Utility.stringToComments.
        assertEquals(Arrays.asList("Rond-point"), Utility.stringToComments(data.getCommentsString()));
    }

    @Test
    public void excessBoxesShowWithAnimationsOff() {
        User.enableAnimations = false;
        Activity activity = Robolectric.buildActivity(JourneyResultActivity.class, drive(TODAY, 12.7, 3600, 90, 50)).setup().get();
        assertEquals("110\n1%", ((TextView) activity.findViewById(16)).getText().toString());
    }

    @Test
    public void editedCirculationAndRoadTypeSurviveReopeningFromTheLog() {
        TestSupport.addJourney("01/12/2026", 12.5, 3600, 0, "10d", false);
        ActivityController<JourneyResultActivity> controller = Robolectric.buildActivity(JourneyResultActivity.class, fromLog()).setup();
        // With the edit icon on, one tap each on 8 and 7 steps circulation and road type forward
        // once.
        shadowOf(controller.get()).clickMenuItem(R.id.edit_icon);
        controller.get().findViewById(8).performClick();
        controller.get().findViewById(7).performClick();
        // The second activity reads the edits back from the log, so this stop is what must have
        // written them.
        controller.pause().stop();

        controller = Robolectric.buildActivity(JourneyResultActivity.class, fromLog()).setup();
        assertEquals("Circulation dense", ((Button) controller.get().findViewById(8)).getText().toString());
        assertEquals("Campagne (30%)", ((Button) controller.get().findViewById(7)).getText().toString());
        // Switching day or night before the last stop must leave the two fields just checked
        // unchanged.
        shadowOf(controller.get()).clickMenuItem(R.id.action_daynight);
        controller.pause().stop();
        assertEquals("Circulation dense", saved(0).getCirculation());
        assertEquals("Campagne (30%)", saved(0).getRoadType());
    }

    /** The intent the journey log sends when its newest row is tapped. */
    static Intent fromLog() {
        // Called before MainActivity is built; the idle lets the journey list fill, and button 1
        // is the newest journey's row.
        TestSupport.pauseBackground();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivityTest.views(main.findViewById(R.id.main_journeylist), Button.class).get(1).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void pointRules() {
        // excesses of 50 % of the time: a malus of 50 * 2 / 8 = 12, never below 0
        assertEquals(0, points(TODAY, 10.9, 100, 50));
        // The same 40 km, 3600 s drive scores 0 when dated 25/10/2017 and 40 when dated
        // 26/10/2017.
        assertEquals(0, points("25/10/2017", 40, 3600, 0));
        assertEquals(40, points("26/10/2017", 40, 3600, 0));
        // excesses of 16 %: malus 4
        User.eventBonusAction = "multiply";
        User.eventBonusCoef = 2;
        User.eventMalusAction = "add";
        User.eventMalusCoef = 1;
        // From 10 base points and a malus of 4: multiplying by 2 gives 20, adding 1 gives a malus
        // of 5, and 20 − 5 = 15.
        assertEquals(15, points(TODAY, 10, 100, 16));
        User.eventBonusAction = "remove";
        User.eventMalusAction = "divide";
        User.eventMalusCoef = 4;
        // The bonus coefficient is still 2, and the result fits removing it (10 − 2 = 8) and
        // dividing the malus by 4 (1), giving 7.
        assertEquals(7, points(TODAY, 10, 100, 16));
        User.eventBonusAction = "divide";
        User.eventMalusAction = "remove";
        User.eventMalusCoef = 3;
        // Dividing by 2 gives 5 and removing 3 from the malus leaves 1, giving 4.
        assertEquals(4, points(TODAY, 10, 100, 16));
    }

    @Test
    public void objectiveReachedRaisesTheStreakOnceAWeek() {
        User.objectif = 10;
        points(TODAY, 12, 3600, 0);
        assertEquals(1, User.currentSerie);
        // The week number comes from the French calendar, where weeks start on Monday.
        assertEquals(Calendar.getInstance(Locale.FRANCE).get(Calendar.WEEK_OF_YEAR), User.lastCompletedWeek);
        assertEquals(app().getString(R.string.str_objectif_reached),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A second objective-reaching drive in the same week adds its points (12 + 12 = 24) but
        // leaves the streak at 1.
        points(TODAY, 12, 3600, 0);
        assertEquals(1, User.currentSerie);
        assertEquals(24, User.weeklyPoints);
    }

    @Test
    public void editModeChangesEveryFieldOfANewJourney() {
        // A new journey in edit mode without complete mode and with no distance, so nothing is
        // saved at first.
        Intent intent = new Intent(app(), JourneyResultActivity.class);
        intent.putExtra(JourneyResultActivity.KEY_STARTCITY, "Départ");
        intent.putExtra(JourneyResultActivity.KEY_DATE, TODAY);
        intent.putExtra(JourneyResultActivity.KEY_DROVE, 0.0);
        intent.putExtra(JourneyResultActivity.KEY_EDITMODE, true);
        intent.putExtra(JourneyResultActivity.KEY_COMPLETEMODE, false);
        intent.putExtra(JourneyResultActivity.KEY_COMMENTS, new ArrayList<String>());
        ActivityController<JourneyResultActivity> controller = Robolectric.buildActivity(JourneyResultActivity.class, intent).setup();
        JourneyResultActivity activity = controller.get();
        assertEquals(0, TestSupport.journeyCount());

        activity.findViewById(10).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(2026, 10, 28);
        ok(dialog);
        activity.findViewById(4).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(".");
        // "." is not a number, so still no journey is created.
        ok(dialog);
        assertEquals(0, TestSupport.journeyCount());
        activity.findViewById(4).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("8.5");
        // A valid distance of 8.5 km is what first saves the journey.
        ok(dialog);
        assertEquals(1, TestSupport.journeyCount());
        activity.findViewById(5).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("1");
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(2)).setText("30");
        ok(dialog);
        activity.findViewById(11).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Lyon");
        ok(dialog);
        activity.findViewById(13).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Givors");
        ok(dialog);
        activity.findViewById(7).performClick();
        activity.findViewById(8).performClick();
        // Single taps on 7, 8, 14 and 9 step their fields once, and the checks below expect car
        // type 1 and weather "01d".
        activity.findViewById(14).performClick();
        activity.findViewById(9).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_daynight);
        // The stop writes the edits into the existing row, so the count stays at 1.
        controller.pause().stop();

        JourneyData data = saved(0);
        assertEquals(1, TestSupport.journeyCount());
        assertEquals("28/11/2026", data.getDate());
        assertEquals(8.5, data.getDrove(), 0);
        assertEquals(5400, data.getElapsedTime());
        assertEquals("Lyon", data.getStartCity());
        assertEquals("Givors", data.getStopCity());
        // with no shares the label starts on cityside; one tap moves it on
        assertEquals(activity.getString(R.string.str_roadtype_bigroad), data.getRoadType());
        assertEquals(activity.getString(R.string.str_circulation_bad), data.getCirculation());
        assertEquals(1, data.getCarType());
        assertEquals("01d", data.getWeatherIcon());
        assertTrue(data.isNight());
    }

    @Test
    public void shareSendsTheJourneyAsHtml() {
        JourneyResultActivity activity = Robolectric.buildActivity(JourneyResultActivity.class, drive(TODAY, 5, 600, 0, 0)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share opens a chooser that wraps an ACTION_SEND intent whose text holds the route and
        // the comments.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("De Lyon à Vienne") && text.contains("Rond-point"));
    }

    @Test
    public void commentsComeBackFromCommentsActivityAndAreSaved() {
        ActivityController<JourneyResultActivity> controller =
                Robolectric.buildActivity(JourneyResultActivity.class, drive(TODAY, 5, 600, 0, 0)).setup();
        // View 1 starts CommentsActivity with the journey's comments, so its list opens with the
        // single "Rond-point".
        controller.get().findViewById(1).performClick();
        Intent toComments = shadowOf(controller.get()).getNextStartedActivity();

        ActivityController<CommentsActivity> comments = Robolectric.buildActivity(CommentsActivity.class, toComments).setup();
        CommentsActivity commentsActivity = comments.get();
        assertEquals(1, ((LinearLayout) commentsActivity.findViewById(R.id.comments_commentsarea)).getChildCount());
        EditText edit = (EditText) commentsActivity.findViewById(R.id.comments_edittext_comment);
        Button add = (Button) commentsActivity.findViewById(R.id.comments_btn_addcomment);
        edit.setText("Créneau réussi");
        add.performClick();
        // The second click with the same field leaves only one new entry, and no empty comment is
        // kept.
        add.performClick();
        commentsActivity.onBackPressed();
        assertTrue(commentsActivity.isFinishing());
        // Going back finishes CommentsActivity with the list in its result intent, which is then
        // handed to the first activity.
        Intent result = shadowOf(commentsActivity).getResultIntent();

        shadowOf(controller.get()).receiveResult(toComments, Activity.RESULT_OK, result);
        // The stop saves the merged list, with the old comment first and the new one after it.
        controller.pause().stop();
        assertEquals(Arrays.asList("Rond-point", "Créneau réussi"), Utility.stringToComments(saved(0).getCommentsString()));
        assertFalse(commentsActivity.mComments.contains(""));
    }
}
