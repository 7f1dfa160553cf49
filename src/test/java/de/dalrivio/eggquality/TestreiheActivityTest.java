/*
 * Tests the screen that creates and edits a test series. It types fields, picks a laying date and
 * checks what save-and-close, save-and-start and clear do to the database and to the next screen.
 * Results are read back through stored(), which expects exactly one series, so each test works
 * with a single row. Save-and-start is checked first without a device and then with an active one
 * set up for Messtyp.Eigewicht.
 */
package de.dalrivio.eggquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;

public class TestreiheActivityTest extends AppTestBase {

    /**
     * Lists all series with an empty filter and fails the test unless exactly one exists, so any
     * extra row from a double save shows up here.
     */
    private static String stored(String column) {
        Cursor series = global.dbHelper.getListeTestreihen("");
        assertEquals(1, series.getCount());
        return series.getString(series.getColumnIndex(column));
    }

    @Test
    public void newSeriesSaveAndCloseStoresItAndOpensArchive() {
        MainActivity main = launch();
        click(main, R.string.testnew);
        TestreiheActivity test = follow(main, TestreiheActivity.class);
        type(test, R.id.edBezeichnung, "Stall 3");
        type(test, R.id.edHerkunft, "Hof Meyer");
        type(test, R.id.edRasse, "Lohmann");
        type(test, R.id.edBediener, "Anna");
        type(test, R.id.edBemerkung, "Woche 12");
        test.findViewById(R.id.btnLegedtaum).performClick();
        pickDate(2026, 2, 5);
        // Month 2 is zero-based, meaning March; the button shows day.month.year without leading
        // zeros, while the database keeps the same date as 2026-03-05.
        assertEquals("5.3.2026", text(test, R.id.btnLegedtaum));
        click(test, R.string.saveclose);

        assertEquals("Stall 3", stored("bezeichnung"));
        assertEquals("Hof Meyer", stored("herkunft"));
        assertEquals("Lohmann", stored("rasse"));
        assertEquals("Anna", stored("bediener"));
        assertEquals("Woche 12", stored("bemerkung"));
        assertEquals("2026-03-05", stored("legedatum"));
        assertTrue(test.isFinishing());
        // Save-and-close finishes the form and opens the archive, which lists the one saved
        // series.
        ArchivActivity archive = follow(test, ArchivActivity.class);
        assertEquals(1, ((ListView) archive.findViewById(R.id.listviewarchiv)).getAdapter().getCount());
    }

    @Test
    public void saveAndStartNeedsReadyDeviceAndClearEmptiesFields() throws Exception {
        MainActivity main = launch();
        click(main, R.string.testnew);
        TestreiheActivity test = follow(main, TestreiheActivity.class);
        type(test, R.id.edBezeichnung, "Stall 3");
        // For a new series, clear empties the fields.
        click(test, R.string.clear);
        assertEquals("", text(test, R.id.edBezeichnung));

        type(test, R.id.edBezeichnung, "Stall 4");
        click(test, R.string.savestart);
        // With no measuring device set up, save-and-start opens ConfigActivity with error=true
        // instead of starting a measurement.
        Intent settings = shadowOf(test).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("error", false));

        // Registering an active device for Messtyp.Eigewicht lets the second press go on to
        // ErfassungActivity.
        global.dbHelper.setDev(ConfigActivity.Messtyp.Eigewicht, json("macadresse", "00:11:22:33:44:01", "aktiv", true));
        click(test, R.string.savestart);
        Intent measuring = shadowOf(test).getNextStartedActivity();
        assertEquals(ErfassungActivity.class.getName(), measuring.getComponent().getClassName());
        // The measuring screen gets the saved series' _id as testreihenid, and stored() still
        // finds only one row after both presses.
        assertEquals(Long.parseLong(stored("_id")), measuring.getLongExtra("testreihenid", 0));
        assertTrue(measuring.getBooleanExtra("onlyone", false));
        assertEquals("Stall 4", stored("bezeichnung"));
    }

    @Test
    public void editShowsSeriesAndUpdatesItsRow() throws Exception {
        MainActivity main = launch();
        global.dbHelper.insertTestreihe(json("bezeichnung", "Stall 1", "herkunft", "Hof 1", "legedatum", "2026-01-15"));
        click(main, R.string.archive);
        ArchivActivity archive = follow(main, ArchivActivity.class);
        // Row 0 is selected first so the edit button knows which series to open.
        tap(archive, R.id.listviewarchiv, 0);
        click(archive, R.string.edit);
        TestreiheActivity test = follow(archive, TestreiheActivity.class);
        // In edit mode the title changes to testedit, and the fields are filled from the row, with
        // the stored 2026-01-15 shown as 15.1.2026.
        assertEquals(test.getString(R.string.testedit), test.getTitle().toString());
        assertEquals("Stall 1", text(test, R.id.edBezeichnung));
        assertEquals("Hof 1", text(test, R.id.edHerkunft));
        assertEquals("15.1.2026", text(test, R.id.btnLegedtaum));

        type(test, R.id.edBezeichnung, "changed");
        // When editing, clear puts back the stored values instead of emptying the fields.
        click(test, R.string.clear);
        assertEquals("Stall 1", text(test, R.id.edBezeichnung));

        type(test, R.id.edBezeichnung, "Stall 1b");
        click(test, R.string.saveclose);
        assertEquals("Stall 1b", stored("bezeichnung"));
        // Saving updates the same row: stored() still finds one series, and the laying date that
        // was not touched keeps its value.
        assertEquals("2026-01-15", stored("legedatum"));
    }
}
