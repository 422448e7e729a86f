/*
 * Robolectric tests of the main screen: the first-run carnet prompt, the journey list, and the
 * weekly points shown in the menu. Each test seeds a user and journeys through User and
 * JourneyDAO, builds MainActivity, and calls flush so queued background work fills the screen. The
 * assertions then read the views, the intents the activity starts, and the stored journeys.
 * Background tasks are paused and a local server with empty events and questions is started before
 * each test, then stopped after it.
 */
package com.valdanex.davranis;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.List;

import stubs.AppServer;

import static com.valdanex.davranis.TestSupport.addJourney;
import static com.valdanex.davranis.TestSupport.app;
import static com.valdanex.davranis.TestSupport.flush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Created in setUp and stopped in tearDown, so each test talks to its own server.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, so the activity's AsyncTasks wait on the paused
        // executor until a test calls flush.
        TestSupport.pauseBackground();
        // Empty events and questions files, so starting the main screen brings up no event or
        // question dialog.
        server = TestSupport.server("", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Walks the tree depth first and adds the root before its children, so the list follows layout
     * order; the tests pick rows and buttons by that index. A hidden ViewGroup is left out, but
     * its children are still visited and each one is checked on its own visibility flag.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    @Test
    public void firstStartAsksTheCarnetNumber() {
        // No user has been saved here, so startup is incomplete and the latest dialog is the
        // carnet number prompt.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.str_startup_carnet), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void journeyLogShowsOpensAndRemovesJourneys() {
        // registeredUser marks startup as complete, so no first-run dialog is shown over the list.
        TestSupport.registeredUser("111");
        addJourney("01/12/2026", 12.37, 3725, 0, "10d", false);
        // Night journey with an empty weather code and car type 1; its id is kept to compare with
        // the extra of the intent that opens it.
        long newest = addJourney("03/12/2026", 1.5, 600, 1, "", true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rows only appear after the queued background load has run.
        flush();
        JourneyList list = (JourneyList) activity.findViewById(R.id.main_journeylist);
        List<Button> buttons = views(list, Button.class);
        // the add button, then the rows, newest first
        assertEquals("03/12/2026\nDe : Lyon\nÀ : Vienne\n1.5 km || 0h10", buttons.get(1).getText().toString());
        // 3725 s gives 1 h with 125 s left over, which is 2 whole minutes, shown as "1h2" with no
        // padding; 12.37 km is expected as "12.3".
        assertEquals("01/12/2026\nDe : Lyon\nÀ : Vienne\n12.3 kms || 1h2", buttons.get(2).getText().toString());

        // weather on the right, and the day/night icon above
        assertEquals(R.drawable.ic_moon, shadowOf(buttons.get(1).getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(R.drawable.ic_weather_10, shadowOf(buttons.get(2).getCompoundDrawables()[2]).getCreatedFromResId());
        // ImageButtons 0 and 2 are the day/night icons of the two rows, matching each journey's
        // night flag.
        assertEquals(R.drawable.ic_moon, shadowOf(views(list, ImageButton.class).get(0).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_sun, shadowOf(views(list, ImageButton.class).get(2).getDrawable()).getCreatedFromResId());

        buttons.get(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(JourneyResultActivity.class.getName(), opened.getComponent().getClassName());
        // The -1 default makes the assertion fail if KEY_ID is missing.
        assertEquals(newest, opened.getLongExtra(JourneyResultActivity.KEY_ID, -1));
        assertTrue(opened.getBooleanExtra(JourneyResultActivity.KEY_NIGHT, false));
        assertEquals(1, opened.getIntExtra(JourneyResultActivity.KEY_CARTYPE, 0));

        // each row: its day/night icon, then its bin
        views(list, ImageButton.class).get(1).performClick();
        // The bin of the newest row was pressed and no flush was needed, so the delete is checked
        // at once: only the older journey is left, at index 0.
        JourneyDAO dao = new JourneyDAO(app());
        dao.open();
        assertEquals(1, dao.getJourneyCount());
        assertEquals("01/12/2026", dao.selectJourney(0).getDate());
        dao.close();

        // buttons was collected before the delete, and index 0 is still the add button.
        buttons.get(0).performClick();
        Intent added = shadowOf(activity).getNextStartedActivity();
        assertTrue(added.getBooleanExtra(JourneyResultActivity.KEY_EDITMODE, false));
        // Edit mode with no KEY_ID means a new journey rather than a stored one.
        assertFalse(added.hasExtra(JourneyResultActivity.KEY_ID));
    }

    @Test
    public void weeklyPointsStartAgainInANewWeek() {
        TestSupport.registeredUser("111");
        // The week number uses French calendar rules (weeks start on Monday).
        int week = Calendar.getInstance(Locale.FRANCE).get(Calendar.WEEK_OF_YEAR);
        User.weeklyPoints = 7;
        User.lastDroveWeek = week;
        User.saveUser(app());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item shows the weekly points over the objective.
        assertEquals("7/30 pts", shadowOf(activity).getOptionsMenu().findItem(R.id.main_points).getTitle().toString());

        // Any week other than the current one counts as a new week, so the weekly points are reset
        // when the activity starts; in week 1 this stores 0, which still differs.
        User.lastDroveWeek = week - 1;
        User.saveUser(app());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The reset is written into User itself, not only into the menu title.
        assertEquals(0, User.weeklyPoints);
        assertEquals("0/30 pts", shadowOf(activity).getOptionsMenu().findItem(R.id.main_points).getTitle().toString());
    }
}
