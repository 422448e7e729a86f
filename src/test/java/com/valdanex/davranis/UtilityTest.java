/*
 * Unit checks of Utility and SolarCalculations with no activity or server: string round trips of
 * comments and friends, the password hash, the choice of weather icon, backup encryption, a
 * meeting date that does not parse, and sun height.
 */
package com.valdanex.davranis;

import android.app.AlarmManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static com.valdanex.davranis.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void commentsAndFriendsSurviveTheirStringForm() throws Exception {
        // A comma, quotes, a line break and an empty item: each must come back as it was, in the
        // same order.
        ArrayList<String> comments = new ArrayList<>(Arrays.asList("a, b", "\"guillemets\"", "ligne\nsuivante", ""));
        assertEquals(comments, Utility.stringToComments(Utility.commentsToString(comments)));
        assertEquals("", Utility.commentsToString(new ArrayList<String>()));
        assertTrue(Utility.stringToComments("").isEmpty());

        ArrayList<FriendInfos> friends = new ArrayList<>();
        // Built from JSON with the carnet_number, pseudo, drove and fb_id keys.
        friends.add(new FriendInfos(new JSONObject("{\"carnet_number\":\"7\",\"pseudo\":\"Max\",\"drove\":12.5,\"fb_id\":\"f7\"}")));
        ArrayList<FriendInfos> back = Utility.stringToFriendsInfos(Utility.friendsInfoToString(friends));
        assertEquals("Max", back.get(0).getPseudo());
        assertEquals(12.5, back.get(0).getDrove(), 0);
        assertEquals("f7", back.get(0).getFacebookId());
        assertEquals("", Utility.friendsInfoToString(new ArrayList<FriendInfos>()));
        assertTrue(Utility.stringToFriendsInfos("").isEmpty());
    }

    @Test
    public void passwordHashAndWeatherIcons() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utility.sha1("abc"));
        // Codes other than clear sky keep their weather icon even at night, while clear sky at
        // night ("01n") gets the moon. An empty code falls back to the sun or the moon according
        // to the night flag.
        assertEquals(R.drawable.ic_weather_10, shadowOf(Utility.getWeatherDrawable(app(), "10n", true)).getCreatedFromResId());
        assertEquals(R.drawable.ic_weather_01, shadowOf(Utility.getWeatherDrawable(app(), "01d", false)).getCreatedFromResId());
        assertEquals(R.drawable.ic_moon, shadowOf(Utility.getWeatherDrawable(app(), "01n", true)).getCreatedFromResId());
        assertEquals(R.drawable.ic_sun, shadowOf(Utility.getWeatherDrawable(app(), "", false)).getCreatedFromResId());
    }

    @Test
    public void backupDecryptsOnlyWithItsPassword() throws Exception {
        File database = File.createTempFile("journeys", ".db");
        // Fixed plain bytes, so the decrypted file can be compared byte for byte.
        byte[] content = "SQLite format 3\0 des trajets".getBytes("UTF-8");
        Files.write(database.toPath(), content);
        // encryptDatabase returns the encrypted bytes, which are written over the plain file.
        Files.write(database.toPath(), Utility.encryptDatabase(database, "bon"));
        byte[] encrypted = Files.readAllBytes(database.toPath());
        try {
            // A wrong password must throw IOException and leave the encrypted file unchanged.
            Utility.decryptDatabase(database.getPath(), "mauvais");
            fail();
        } catch (IOException e) {
            assertArrayEquals(encrypted, Files.readAllBytes(database.toPath()));
        }
        // The right password writes the plain bytes back into the same file.
        Utility.decryptDatabase(database.getPath(), "bon");
        assertArrayEquals(content, Files.readAllBytes(database.toPath()));
    }

    @Test
    public void meetingDateThatDoesNotParseSetsNoAlarm() {
        // A date that does not parse schedules no alarm and throws nothing.
        Utility.setupMeetingNotification(app(), "demain");
        assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    private static double sunAt(double latitude, double longitude, int month, int day, int hour) {
        // UTC, and cleared so seconds and milliseconds are zero; month takes a zero-based Calendar
        // constant.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.clear();
        time.set(2026, month, day, hour, 0);
        return SolarCalculations.CalculateSunHeight(latitude, longitude, time);
    }

    @Test
    public void sunHeightAtKnownPlacesAndTimes() {
        // Paris at the June solstice: about 64 degrees at noon (11:50 UTC), far below at midnight
        assertEquals(64.5, sunAt(48.85, 2.35, Calendar.JUNE, 21, 12), 1.0);
        // -6 degrees is the end of civil twilight, so this is full night.
        assertTrue(sunAt(48.85, 2.35, Calendar.JUNE, 21, 0) < -6);
        // Lyon in December at 16:00 UTC, just after sunset: below the horizon but above -6
        double dusk = sunAt(45.75, 4.85, Calendar.DECEMBER, 17, 16);
        // The computed value is the failure message.
        assertTrue("" + dusk, dusk < 0 && dusk > -6);
    }
}
