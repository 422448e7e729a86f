/*
 * Drives the friends screen of MainActivity and FacebookFriendsActivity under Robolectric against
 * an AppServer stub. The tests fill and inspect the stub's users, friends and requests maps
 * directly. setUp seeds three users and registers 111 before any activity is built, and tearDown
 * stops the server. friendsOf switches the saved user and opens the friends list, addFriend and
 * touchIcon act on it, and texts and row read button labels back. Each action ends with settle, so
 * replies and posted UI work have run before the assertions.
 */
package com.valdanex.davranis;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stubs.AppServer;

import static com.valdanex.davranis.MainActivityTest.views;
import static com.valdanex.davranis.TestSupport.app;
import static com.valdanex.davranis.TestSupport.flush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.pauseBackground();
        server = TestSupport.server("", "");
        // The scores give a different order for each sort: weekly Max 9, Lea 5, Tom 1; total Tom
        // 90, Lea 50, Max 20; streak Tom 4, Lea 1, Max 0. Lea alone has an empty fb_id.
        user("111", "Lea", 5, 50, 1, "");
        user("222", "Max", 9, 20, 0, "fb222");
        user("333", "Tom", 1, 90, 4, "fb333");
        TestSupport.registeredUser("111");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void user(String carnet, String pseudo, int week, int total, int serie, String facebookId) {
        Map<String, String> user = new HashMap<>();
        user.put("carnet_number", carnet);
        user.put("pseudo", pseudo);
        user.put("email", pseudo.toLowerCase() + "@mail.fr");
        user.put("password", "x");
        user.put("weekly_points", "" + week);
        user.put("total_points", "" + total);
        user.put("current_serie", "" + serie);
        user.put("fb_id", facebookId);
        server.users.put(carnet, user);
    }

    /** MainActivity of the given user, showing the friends screen. */
    private static FriendsList friendsOf(String carnet) {
        // User.carnetNumber is static and shared, so the identity must be set and saved before the
        // activity is built; each call replaces the previous user.
        User.carnetNumber = carnet;
        User.saveUser(app());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.main_switchlist);
        settle();
        return (FriendsList) activity.findViewById(R.id.main_friendslist);
    }

    private static void settle() {
        flush();
        // Runs main-looper tasks posted up to 100 ms ahead, after flush has run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static List<String> texts(LinearLayout layout) {
        List<String> texts = new ArrayList<>();
        for (Button button : views(layout, Button.class))
            texts.add(button.getText().toString().trim().split("\n")[0]);
        return texts;
    }

    /** Releases a touch on the left or right icon of a friend's row. */
    private static void touchIcon(Button row, boolean right) {
        // Compound drawables come as left, top, right, bottom, hence index 2 for the right icon
        // and 0 for the left.
        Drawable icon = row.getCompoundDrawables()[right ? 2 : 0];
        // A right touch lands on the horizontal middle of the right icon: a right edge of 480 and
        // an icon width of 40 give x = 460. A left touch lands one pixel inside the left edge.
        float x = right ? row.getRight() - icon.getBounds().width() / 2f : row.getLeft() + 1;
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is dispatched, with no ACTION_DOWN before it.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0);
        row.dispatchTouchEvent(up);
        settle();
    }

    private static Button row(FriendsList list, String pseudo) {
        for (Button button : views(list, Button.class))
            if (button.getText().toString().trim().startsWith(pseudo)) return button;
        throw new AssertionError(pseudo + " not shown");
    }

    private static void addFriend(FriendsList list, String who) {
        MainActivity activity = (MainActivity) list.getContext();
        shadowOf(activity).clickMenuItem(R.id.main_addfriend);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(who);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void friendRequestAcceptedRankedAndRemoved() {
        FriendsList lea = friendsOf("111");
        // A user with no friends and no requests shows six buttons: the no-request label, the four
        // sort buttons, then the no-friend label.
        assertEquals(Arrays.asList(app().getString(R.string.str_friends_norequest), app().getString(R.string.str_btn_list),
                app().getString(R.string.str_btn_weekly), app().getString(R.string.str_btn_totale),
                app().getString(R.string.str_btn_series), app().getString(R.string.str_friends_nofriend)), texts(lea));
        addFriend(lea, "999");
        assertEquals(app().getString(R.string.str_friends_noexist), ShadowToast.getTextOfLatestToast());
        addFriend(lea, "222");
        assertEquals(app().getString(R.string.str_friends_requestsent), ShadowToast.getTextOfLatestToast());
        // Max's email leads to the same user as carnet 222, whose request is already pending.
        addFriend(lea, "max@mail.fr");
        assertEquals(app().getString(R.string.str_friends_already), ShadowToast.getTextOfLatestToast());
        // Lea and Tom are made friends on the server directly, in both directions, with no
        // request.
        server.friends.put("333", new HashSet<>(Arrays.asList("111")));
        server.friends.put("111", new HashSet<>(Arrays.asList("333")));

        FriendsList max = friendsOf("222");
        assertEquals(app().getString(R.string.str_friends_whorequest), texts(max).get(0));
        // The left icon on the requesting row accepts the request, and the header then falls back
        // to the no-request label.
        touchIcon(row(max, "Lea"), false);
        assertTrue(texts(max).contains("Lea"));
        assertEquals(app().getString(R.string.str_friends_norequest), texts(max).get(0));

        lea = friendsOf("111");
        assertTrue(texts(lea).containsAll(Arrays.asList("Tom", "Max")));
        row(lea, app().getString(R.string.str_btn_weekly)).performClick();
        settle();
        // Indices 0 to 4 hold the request label and the four sort buttons, so friend rows start at
        // 5, and Lea ranks among her own friends.
        assertEquals(Arrays.asList("Max", "Lea", "Tom"), texts(lea).subList(5, 8));
        assertNotNull(row(lea, "Lea").getCompoundDrawables()[2]);
        row(lea, app().getString(R.string.str_btn_totale)).performClick();
        settle();
        assertEquals(Arrays.asList("Tom", "Lea", "Max"), texts(lea).subList(5, 8));
        row(lea, app().getString(R.string.str_btn_series)).performClick();
        settle();
        assertEquals("Tom", texts(lea).get(5));

        row(lea, app().getString(R.string.str_btn_list)).performClick();
        settle();
        // In plain list mode the right icon removes the friend, which leaves Max's friend set on
        // the server empty.
        touchIcon(row(lea, "Max"), true);
        assertFalse(texts(lea).contains("Max"));
        assertTrue(server.friends.get("222").isEmpty());

        // With the server stopped, Tom still shows, taken from what the previous start saved
        // locally.
        server.stop();
        lea = friendsOf("111");
        assertTrue(texts(lea).contains("Tom"));
    }

    @Test
    public void loadedFriendsAreCachedForTheNextStart() {
        server.friends.put("111", new HashSet<>(Arrays.asList("222")));
        friendsOf("111");
        // Reloads the saved user, so cachedFriends reflects what the friends screen stored.
        User.loadUser(app());
        assertEquals(1, User.cachedFriends.size());
        assertEquals("Max", User.cachedFriends.get(0).getPseudo());
    }

    @Test
    public void facebookFriendsNotYetFriendsAreOfferedWithTheirPicture() throws Exception {
        server.stop();
        // A fresh server runs on a temporary folder holding pictures/333.png, so Tom has a
        // picture, and port 0 leaves the port choice to the system.
        File data = Files.createTempDirectory("appserver").toFile();
        new File(data, "pictures").mkdir();
        Files.copy(new File("src/main/res/drawable/ic_profile.png").toPath(), new File(data, "pictures/333.png").toPath());
        Map<String, Map<String, String>> users = server.users;
        server = new AppServer(data, 0);
        server.users.putAll(users);
        // The property points the app at the new server and must be set before the activity is
        // built.
        System.setProperty("davranis.server", server.url());
        // Max is saved as a cached friend, so of fb222 and fb333 only Tom is offered.
        User.cachedFriends.add(new FriendInfos(new org.json.JSONObject(users.get("222"))));
        User.saveUser(app());

        Intent intent = new Intent(app(), FacebookFriendsActivity.class);
        intent.putStringArrayListExtra(FacebookFriendsActivity.KEY_FACEBOOK_IDS, new ArrayList<>(Arrays.asList("fb222", "fb333")));
        FacebookFriendsActivity activity = Robolectric.buildActivity(FacebookFriendsActivity.class, intent).setup().get();
        settle();
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.fbfriends_layout_friends);
        assertEquals(1, layout.getChildCount());
        FriendButton tom = (FriendButton) layout.getChildAt(0);
        assertEquals("Tom", texts(tom).get(0));
        assertNotNull(views(tom, android.widget.ImageButton.class).get(0).getDrawable());
        assertTrue(views(tom, android.widget.ImageButton.class).get(0).getBackground() == null);

        // Touching the right icon sends Tom a request and drops his row.
        touchIcon(tom.getFriendButton(), true);
        assertEquals(0, layout.getChildCount());
        assertEquals(app().getString(R.string.str_friends_requestsent), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.get("333").contains("111"));

        // Only fb222 is passed, and Max is already a friend, so a single label row remains.
        intent.putStringArrayListExtra(FacebookFriendsActivity.KEY_FACEBOOK_IDS, new ArrayList<>(Arrays.asList("fb222")));
        activity = Robolectric.buildActivity(FacebookFriendsActivity.class, intent).setup().get();
        assertEquals(Arrays.asList(app().getString(R.string.str_fbfriends_notanymore)),
                texts((LinearLayout) activity.findViewById(R.id.fbfriends_layout_friends)));
    }
}
