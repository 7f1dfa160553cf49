/*
 * Tests the search screen opened from the archive. Setup stores two series and builds the archive
 * from the intent the main screen started. Each test opens a search, fills fields, presses a
 * button, then checks the archive's row count and filter bar. The archive controller is kept
 * across openSearch calls so that its pause and resume follow the search screen's lifetime, as
 * Android would bring the archive back to the front.
 */
package de.dalrivio.eggquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SearchActivityTest extends AppTestBase {
    /**
     * Kept as a controller rather than a bare activity so the tests can drive its pause and
     * resume.
     */
    private ActivityController<ArchivActivity> archive;

    @Before
    public void setUp() throws Exception {
        MainActivity main = launch();
        // Only "Stall A" matches "Sta", and neither matches origin "Hof 3", which gives the
        // expected counts of 1 and 0.
        global.dbHelper.insertTestreihe(json("bezeichnung", "Stall A", "herkunft", "Hof 1"));
        global.dbHelper.insertTestreihe(json("bezeichnung", "Test B", "herkunft", "Hof 2"));
        click(main, R.string.archive);
        // setup() runs the archive through create, start and resume before any search is opened.
        archive = Robolectric.buildActivity(ArchivActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private SearchActivity openSearch() {
        click(archive.get(), R.string.search);
        // Pausing the archive mirrors the search screen covering it; search() resumes it, so each
        // openSearch must be paired with a search() that closes the screen.
        archive.pause();
        return follow(archive.get(), SearchActivity.class);
    }

    /** Presses search; the archive comes back to the front when the search screen closes. */
    private void search(SearchActivity search, int button) {
        click(search, button);
        // The archive is resumed only when the search screen closes, so a search refused with an
        // error leaves it paused.
        if (search.isFinishing()) archive.resume();
    }

    private int rows() {
        return ((ListView) archive.get().findViewById(R.id.listviewarchiv)).getAdapter().getCount();
    }

    private boolean filterShown() {
        return archive.get().findViewById(R.id.llSearch).getVisibility() == View.VISIBLE;
    }

    @Test
    public void filterShowsMatchingSeriesOnly() {
        SearchActivity search = openSearch();
        type(search, R.id.edBezTest, "Sta");
        search(search, R.string.search);
        assertEquals(1, rows());
        assertTrue(filterShown());
        assertTrue(text(archive.get(), R.id.txtSearch).contains("Sta"));

        search = openSearch();
        // The search screen keeps the last query, so reopening it shows "Sta" again.
        assertEquals("Sta", text(search, R.id.edBezTest));
        type(search, R.id.edBezTest, "");
        type(search, R.id.edHerkunftTest, "Hof 3");
        search(search, R.string.search);
        assertEquals(0, rows());
        assertEquals("", text(openSearch(), R.id.edBezTest));
    }

    @Test
    public void emptyOrReversedSearchShowsError() {
        SearchActivity search = openSearch();
        // With every field empty, the search is refused with the nosearch message and the screen
        // stays open.
        search(search, R.string.search);
        assertEquals(search.getString(R.string.nosearch), alertMessage());
        assertFalse(search.isFinishing());

        search.findViewById(R.id.btnDateFrom).performClick();
        // Months are zero-based, so (2026, 2, 10) is 10 March, later than the "to" date of 1
        // March; the range is reversed and gives the wrongdate message.
        pickDate(2026, 2, 10);
        search.findViewById(R.id.btnDateTo).performClick();
        pickDate(2026, 2, 1);
        search(search, R.string.search);
        assertEquals(search.getString(R.string.wrongdate), alertMessage());
        assertFalse(search.isFinishing());
    }

    @Test
    public void clearEmptiesFieldsAndDates() {
        SearchActivity search = openSearch();
        type(search, R.id.edHerkunftTest, "Hof 1");
        search.findViewById(R.id.btnDateFrom).performClick();
        pickDate(2020, 0, 1);
        search.findViewById(R.id.btnDateTo).performClick();
        pickDate(2020, 0, 2);
        click(search, R.string.clear);
        assertEquals("", text(search, R.id.edHerkunftTest));
        // Cleared date buttons show their placeholder labels again instead of a date.
        assertEquals(search.getString(R.string.datefrom), text(search, R.id.btnDateFrom));
        assertEquals(search.getString(R.string.dateto), text(search, R.id.btnDateTo));

        type(search, R.id.edBezTest, "Sta");
        search(search, R.string.search);
        // global.search holds the filter the search built; after the dates are cleared it must
        // have no "datum" condition, so only the name filter applies and one row remains.
        assertFalse(global.search.contains("datum"));
        assertEquals(1, rows());
    }

    @Test
    public void closeAndClearSearchDropFilter() {
        SearchActivity search = openSearch();
        type(search, R.id.edBezTest, "Sta");
        search(search, R.string.search);
        assertEquals(1, rows());
        // Close on the search screen drops the active filter: both rows return and the filter bar
        // hides.
        search(openSearch(), R.string.close);
        assertEquals(2, rows());
        assertFalse(filterShown());

        search = openSearch();
        type(search, R.id.edBezTest, "Sta");
        search(search, R.string.search);
        assertEquals(1, rows());
        // The archive's own clearsearch button does the same without opening the search screen.
        click(archive.get(), R.string.clearsearch);
        assertEquals(2, rows());
        assertFalse(filterShown());
    }
}
