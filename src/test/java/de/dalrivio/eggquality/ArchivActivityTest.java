/*
 * Exercises the archive screen along the user's path: setUp stores two series and two eggs
 * directly through global.dbHelper, then each test opens the archive from the launched main
 * screen, taps a row and presses one of the screen's buttons. Results are checked on the screen's
 * text views, on the database after a delete, on the CSV file behind the share intent, and on the
 * chart screen that the statistics button starts. Expected numbers are built with String.format,
 * so they follow the default locale the same way the screen's text does.
 */
package de.dalrivio.eggquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ArchivActivityTest extends AppTestBase {
    private MainActivity main;
    /**
     * Row id of "Stall 1". The tests use it to read back its measurements and to predict the id of
     * the series inserted after it.
     */
    private long stall;

    /** Two series; the older one, "Stall 1", has eggs of 60 g and 70 g with shell strengths. */
    @Before
    public void setUp() throws Exception {
        main = launch();
        stall = global.dbHelper.insertTestreihe(json("bezeichnung", "Stall 1", "legedatum", "2026-01-15"));
        global.dbHelper.insertMesswert(json("testreihenid", stall, "eigewicht", 60.0, "fest", 30.0));
        global.dbHelper.insertMesswert(json("testreihenid", stall, "eigewicht", 70.0, "fest", 40.0));
        global.dbHelper.insertTestreihe(json("bezeichnung", "Stall 2"));
    }

    /** Opens the archive and taps "Stall 1", the second row (newest first). */
    private ArchivActivity openStall() {
        click(main, R.string.archive);
        ArchivActivity archive = follow(main, ArchivActivity.class);
        ListView list = archive.findViewById(R.id.listviewarchiv);
        assertEquals(2, list.getAdapter().getCount());
        // "Stall 2" was inserted right after "Stall 1", so the top row is expected to carry the id
        // one above stall. This also pins that the list shows the newest series first, which is
        // why "Stall 1" is tapped at position 1.
        assertEquals(stall + 1, list.getAdapter().getItemId(0));
        tap(archive, R.id.listviewarchiv, 1);
        return archive;
    }

    @Test
    public void tappedSeriesShowsItsStatistics() {
        ArchivActivity archive = openStall();
        assertEquals(archive.getString(R.string.desc) + ": Stall 1", text(archive, R.id.txtBez));
        // These come from the eggs of 60 g and 70 g. The count is 2, the mean is 65, and the
        // variance is ((60−65)² + (70−65)²) / 2 = 25. The mean shell strength is (30 + 40) / 2 =
        // 35. No albumen height was stored, so that count is 0.
        assertEquals("2", text(archive, R.id.CntEg));
        assertEquals(String.format("%.2f", 60.0), text(archive, R.id.MinEg));
        assertEquals(String.format("%.2f", 70.0), text(archive, R.id.MaxEg));
        assertEquals(String.format("%.2f", 65.0), text(archive, R.id.AvgEg));
        assertEquals(String.format("%.2f", 25.0), text(archive, R.id.VarEg));
        assertEquals(String.format("%.2f", 35.0), text(archive, R.id.AvgFe));
        assertEquals("0", text(archive, R.id.CntEk));
    }

    @Test
    public void actionWithoutSelectionShowsNodata() {
        click(main, R.string.archive);
        ArchivActivity archive = follow(main, ArchivActivity.class);
        // No row has been tapped, so the edit button only brings up the nodata alert and starts no
        // activity.
        click(archive, R.string.edit);
        assertEquals(archive.getString(R.string.nodata), alertMessage());
        assertNull(shadowOf(archive).getNextStartedActivity());
    }

    @Test
    public void deleteAsksAndRemovesSeriesWithMeasurements() {
        ArchivActivity archive = openStall();
        click(archive, R.string.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels the delete, so both measurements of the series must still be
        // stored.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, global.dbHelper.getListeMesswerte(stall).getCount());

        click(archive, R.string.delete);
        // Confirming removes the series and its measurements and shrinks the list to the one
        // remaining series.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, global.dbHelper.getTestreihe(stall).getCount());
        assertEquals(0, global.dbHelper.getListeMesswerte(stall).getCount());
        assertEquals(1, ((ListView) archive.findViewById(R.id.listviewarchiv)).getAdapter().getCount());
    }

    /**
     * Native graphics lay the rows out with measured text, so a wrapped remark gives its row a
     * real, larger height.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsRowsWhoseTextWraps() throws Exception {
        // Given the id of an existing series, insertTestreihe is expected to change that series
        // rather than add one. Here it gives "Stall 1" a remark long enough to wrap.
        global.dbHelper.insertTestreihe(json("testreihenid", stall, "bemerkung", "Nest 3 in der hinteren Reihe, am Morgen gesammelt"));
        click(main, R.string.archive);
        ArchivActivity archive = follow(main, ArchivActivity.class);
        idle();
        ListView list = archive.findViewById(R.id.listviewarchiv);
        // Row 1 is "Stall 1" and must be more than twice as tall as row 0. Its bottom matching the
        // list's height shows that the list ends at its last row.
        assertTrue(list.getChildAt(1).getHeight() > 2 * list.getChildAt(0).getHeight());
        assertEquals(list.getHeight(), list.getChildAt(1).getBottom());
    }

    /** Presses mail and returns the intent that the share chooser offers. */
    private static Intent export(ArchivActivity archive) {
        click(archive, R.string.mail);
        List<Intent> started = new ArrayList<>();
        // The chooser may be started only after later work on the main looper, so the looper is
        // run until an intent appears. The first intent must be the chooser, and the share intent
        // is its EXTRA_INTENT.
        waitFor(() -> {
            Intent next = shadowOf(archive).getNextStartedActivity();
            if (next != null) started.add(next);
            return !started.isEmpty();
        });
        Intent chooser = started.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void exportWritesCsvAndOpensShareChooser() throws Exception {
        // This remark, set on "Stall 1", holds a semicolon and quotes so that the CSV quoting is
        // exercised.
        global.dbHelper.insertTestreihe(json("testreihenid", stall, "bemerkung", "Nest 3; \"hell\""));
        ArchivActivity archive = openStall();
        Intent send = export(archive);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The mail text begins with the app name, " - ", the app_ver string and " 1.9".
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                archive.getString(R.string.app_name) + " - " + archive.getString(R.string.app_ver) + " 1.9"));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = archive.getContentResolver().openInputStream(streams.get(0))) {
            in.transferTo(bytes);
        }
        String[] lines = bytes.toString("UTF-8").split("\n");
        // The file begins with the byte order mark U+FEFF. It is followed by the header, whose
        // first column is the nr string, and the header has 13 semicolon-separated columns.
        assertTrue(lines[0].startsWith("\uFEFF" + archive.getString(R.string.nr) + ";"));
        assertEquals(13, lines[0].split(";").length);
        // The header plus one line per egg of "Stall 1" gives 1 + 2 = 3 lines.
        assertEquals(3, lines.length);
        assertTrue(lines[1].contains(";Stall 1;"));
        // The weight 70.0 appears with one decimal, formatted in the default locale.
        assertTrue(lines[1].contains(";" + String.format("%.1f", 70.0) + ";"));
        // The remark Nest 3; "hell" is wrapped in quotes and each inner quote is doubled, so its
        // semicolon does not split the field.
        assertTrue(lines[1].contains(";\"Nest 3; \"\"hell\"\"\";"));
        assertFalse(lines[1].contains("null")); // no breed given

        // A second export carries only its own file and one copy of the text.
        Intent again = export(archive);
        assertEquals(1, again.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), again.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chartDrawsLinePerTypeWithData() {
        ArchivActivity archive = openStall();
        click(archive, R.string.stat);
        StatistikActivity chart = follow(archive, StatistikActivity.class);
        List<Series> lines = ((GraphView) chart.findViewById(R.id.graph)).getSeries();
        // The test expects exactly two lines, one for weight and one for shell strength, which are
        // the types with data. The weight line peaks at 65, the mean of 60 and 70, not at the 70
        // of the heavier egg.
        assertEquals(2, lines.size());
        assertEquals(chart.getString(R.string.kern), lines.get(0).getTitle());
        assertEquals(65.0, lines.get(0).getHighestValueY(), 0.001);
        assertEquals(chart.getString(R.string.fest), lines.get(1).getTitle());
        assertTrue(((GraphView) chart.findViewById(R.id.graph)).getLegendRenderer().isVisible());
    }
}
