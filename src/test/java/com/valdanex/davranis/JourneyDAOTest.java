/*
 * Checks JourneyDAO's sums, lists and lookups over journeys written through
 * TestSupport.addJourney. It then checks the excess percentages and the removal of a journey that
 * the DAO itself added. Each test opens the DAO before querying and closes it at the end.
 */
package com.valdanex.davranis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.valdanex.davranis.TestSupport.addJourney;
import static com.valdanex.davranis.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JourneyDAOTest {

    @Test
    public void figuresOfSavedJourneys() {
        // The arguments are date, kilometres, seconds, car type, weather icon and night flag; car
        // types 0, 1 and 2 make the per-type sums differ.
        addJourney("01/12/2026", 12.5, 3600, 0, "01d", false);
        addJourney("02/12/2026", 3, 600, 1, "10d", true);
        long last = addJourney("02/12/2026", 4, 1200, 2, "", false);

        JourneyDAO dao = new JourneyDAO(app());
        dao.open();
        // 12.5 + 3 + 4 = 19.5.
        assertEquals(19.5, dao.getDrove(), 1e-9);
        // Car type 0 gets 12.5, and the other two journeys together give 3 + 4 = 7.0.
        assertEquals(Arrays.asList(12.5, 7.0), dao.getDroveByCarType());
        // 50/30/20 % of 19.5 km: 9.75, 5.85 and 3.9 km
        assertEquals(Arrays.asList(9, 5, 3, 50, 30, 20), dao.getSeparatedDrove());
        // 3600 + 600 + 1200 seconds.
        assertEquals(5400, dao.getAllElapsed());
        // Dates come newest first, the same order selectJourney indexes by.
        assertEquals(Arrays.asList("02/12/2026", "02/12/2026", "01/12/2026"), dao.getDates());
        assertEquals(2, dao.getJourneyCount("02/12/2026"));
        assertEquals(3, dao.getJourneyCount());
        assertEquals(last, dao.getLastId());

        JourneyData newest = dao.selectJourney(0);
        assertEquals(last, newest.getId());
        assertEquals(2, newest.getCarType());
        JourneyData oldest = dao.selectJourney(2);
        assertEquals("01d", oldest.getWeatherIcon());
        assertEquals(3600, oldest.getElapsedTime());
        assertTrue(dao.selectJourney(1).isNight());
        // A position past the last journey gives null.
        assertNull(dao.selectJourney(3));
        dao.close();
    }

    @Test
    public void excessPercentPerJourneyAndRemoval() {
        JourneyDAO dao = new JourneyDAO(app());
        dao.open();
        JourneyData data = new JourneyData(0, true, "A", "B", "01/12/2026", "", "", 0, 0, 0, 600, 0, 1,
                "", 0, 90, 0, 0, 0, 60, "", 0, false);
        long id = dao.addJourney(data);
        // modifyJourney finds the row by id, so the returned id has to be set first.
        data.setId(id);
        data.setExcess50(30);
        dao.modifyJourney(data);
        // With 600 s as elapsed time, 30 s over 50 gives 5 % and the constructor's 60 s over 110
        // gives 10 %; 90 is not a handled limit and gives null.
        assertEquals(Arrays.asList(5), dao.getExcessPercent(50));
        assertEquals(Arrays.asList(10), dao.getExcessPercent(110));
        assertNull(dao.getExcessPercent(90));

        dao.removeJourney(id);
        assertEquals(0, dao.getJourneyCount());
        assertEquals(0, dao.getDrove(), 0);
        dao.close();
    }
}
