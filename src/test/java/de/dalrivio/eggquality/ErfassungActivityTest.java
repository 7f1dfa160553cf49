/*
 * Tests the measuring screen, started from the archive with the one series made in setUp. Devices
 * are stored per type as active through global.dbHelper.setDev, and readings are fed as
 * "\r\n"-ended lines into the shadow socket. Results are read back from the series' database rows
 * and from the screen's info and value views. With several devices the screen connects to one
 * after another. ShadowBluetoothDevice.reset before each switch gives the next connection a new
 * socket, which socket() then returns.
 */
package de.dalrivio.eggquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.UUID;

public class ErfassungActivityTest extends AppTestBase {
    private BluetoothAdapter adapter;
    private MainActivity main;
    private long series;

    @Before
    public void setUp() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        main = launch();
        series = global.dbHelper.insertTestreihe(json("bezeichnung", "Stall 1"));
    }

    private static void device(ConfigActivity.Messtyp type, String mac) throws Exception {
        // The device name stored is the type's constant name, for example "Eigewicht".
        global.dbHelper.setDev(type, json("macadresse", mac, "macname", type.name(), "aktiv", true));
    }

    /** The socket of the device the app is connected to (Robolectric hands out one at a time). */
    private BluetoothSocket socket() throws IOException {
        return adapter.getRemoteDevice("00:11:22:33:44:01")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private static void send(BluetoothSocket socket, String line) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write((line + "\r\n").getBytes());
    }

    /** Selects the series in the archive and presses start. */
    private ErfassungActivity startMeasuring() {
        click(main, R.string.archive);
        ArchivActivity archive = follow(main, ArchivActivity.class);
        // Row 0 is the only series, the one made in setUp.
        tap(archive, R.id.listviewarchiv, 0);
        click(archive, R.string.start);
        return follow(archive, ErfassungActivity.class);
    }

    private static void waitForInfo(ErfassungActivity erf, int device, int state) {
        // The info view reads "<device> - <state>", for example the kern string, " - " and the con
        // string once the scale is connected.
        String expected = erf.getString(device) + " - " + erf.getString(state);
        waitFor(() -> expected.equals(text(erf, R.id.tvInfoErf)));
    }

    private Cursor rows() {
        return global.dbHelper.getListeMesswerte(series);
    }

    private static double value(Cursor row, String column) {
        return row.getDouble(row.getColumnIndex(column));
    }

    @Test
    public void measuresEggDeviceByDeviceIntoOneRow() throws Exception {
        device(ConfigActivity.Messtyp.Eigewicht, "00:11:22:33:44:01");
        device(ConfigActivity.Messtyp.Fest, "00:11:22:33:44:02");
        device(ConfigActivity.Messtyp.Eiklar, "00:11:22:33:44:03");
        ErfassungActivity erf = startMeasuring();
        waitForInfo(erf, R.string.kern, R.string.con);
        BluetoothSocket scale = socket();
        // Once connected to the scale, the app sends "w\r\n" to it.
        expectSent(shadowOf(scale).getOutputStreamSink(), "w\r\n");

        // A reading that ends in "?" is shown in edWert as 59.1 but does not store a row.
        send(scale, "        59.1 ?");
        waitFor(() -> "59.1".equals(text(erf, R.id.edWert)));
        assertEquals(0, rows().getCount());

        ShadowBluetoothDevice.reset(); // each device gets a socket of its own
        // The reading 60.0 g is kept and the screen moves to the shell-strength device. The
        // reading 12.5 then moves it to the albumen-height device, and S8.0 moves it back to the
        // scale, all filling one row.
        send(scale, "        60.0 g");
        waitForInfo(erf, R.string.fest, R.string.con);
        BluetoothSocket shell = socket();
        ShadowBluetoothDevice.reset();
        send(shell, "12.5");
        waitForInfo(erf, R.string.ekh, R.string.con);
        BluetoothSocket albumen = socket();
        ShadowBluetoothDevice.reset();
        send(albumen, "S8.0");
        waitForInfo(erf, R.string.kern, R.string.con);

        Cursor row = rows();
        assertEquals(1, row.getCount());
        assertEquals(60.0, value(row, "eigewicht"), 0.001);
        assertEquals(12.5, value(row, "fest"), 0.001);
        assertEquals(8.0, value(row, "ekh"), 0.001);
        // The Haugh value is computed from weight 60 and height 8.0. The test expects 89.6 within
        // 0.05, and the list row shows the stored value with two decimals.
        assertEquals(89.6, value(row, "haugh"), 0.05);
        ListView list = erf.findViewById(R.id.listviewmess);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(String.format("%.2f", value(row, "haugh")),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.HAUGH)).getText().toString());

        // The next egg begins a new row at the scale.
        BluetoothSocket next = socket();
        send(next, "        61.0 ?");
        send(next, "        62.0 g");
        // The "?" reading of 61.0 is skipped, and 62.0 g starts a second row. The cursor returns
        // that row first, with lfdnr 2.
        waitFor(() -> rows().getCount() == 2);
        assertEquals(62.0, value(rows(), "eigewicht"), 0.001);
        assertEquals(2, rows().getInt(rows().getColumnIndex("lfdnr")));
    }

    @Test
    public void singleDeviceStoresEachReadingAsRow() throws Exception {
        device(ConfigActivity.Messtyp.Eigewicht, "00:11:22:33:44:01");
        ErfassungActivity erf = startMeasuring();
        waitForInfo(erf, R.string.kern, R.string.con);
        BluetoothSocket scale = socket();
        send(scale, "       58.0"); // too short to hold a unit: shown, not stored
        waitFor(() -> "58.0".equals(text(erf, R.id.edWert)));
        assertEquals(0, rows().getCount());
        send(scale, "        60.0 g");
        waitFor(() -> rows().getCount() == 1);
        // The "?" reading of 0.0 stores nothing. With one device, each "g" reading becomes a row
        // of its own. ekh stays null because no albumen-height device is set.
        send(scale, "         0.0 ?");
        send(scale, "        61.0 g");
        waitFor(() -> rows().getCount() == 2);
        Cursor row = rows();
        assertEquals(61.0, value(row, "eigewicht"), 0.001);
        assertTrue(row.isNull(row.getColumnIndex("ekh")));
    }

    @Test
    public void lostLinkShowsDisconnectedAndBluetoothButtonReconnects() throws Exception {
        device(ConfigActivity.Messtyp.Eigewicht, "00:11:22:33:44:01");
        ErfassungActivity erf = startMeasuring();
        waitForInfo(erf, R.string.kern, R.string.con);
        // Closing the feeder ends the scale's link, and the info view switches to the discon
        // string.
        shadowOf(socket()).getInputStreamFeeder().close();
        waitForInfo(erf, R.string.kern, R.string.discon);
        // The scale is no longer polled, so no "disconnected" toasts follow.
        idle();
        ShadowToast.reset();
        Thread.sleep(1500);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // The old socket's input is closed, so a new socket is handed out before the bluetooth
        // button connects the scale again.
        ShadowBluetoothDevice.reset();
        click(erf, R.string.bluetooth);
        waitForInfo(erf, R.string.kern, R.string.con);
    }
}
