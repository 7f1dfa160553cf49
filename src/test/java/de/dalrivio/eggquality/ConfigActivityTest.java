/*
 * Tests the settings screen, where each measuring type has a slot with address and name views, a
 * switch, and search and calibrate buttons. Device discovery is simulated by broadcasting the
 * adapter's found and finished intents on the application, then idling the main looper so the
 * screen's receiver runs. Saved slots are read back through global.dbHelper.getDev. The
 * calibration test plays the device side: it writes lines into the shadow socket's input and reads
 * the app's commands from the output sink.
 */
package de.dalrivio.eggquality;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.UUID;

public class ConfigActivityTest extends AppTestBase {
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private static ConfigActivity openSettings(MainActivity main) {
        click(main, R.string.settings);
        return follow(main, ConfigActivity.class);
    }

    /** Presses "search" in the slot that holds the given view. */
    private static void search(ConfigActivity config, int slotView) {
        // Every slot shows the same search text, so the button is looked up by that text only
        // inside the parent of the given view.
        find((ViewGroup) config.findViewById(slotView).getParent(), config.getString(R.string.search)).performClick();
    }

    private static void found(String mac, String name) {
        // The broadcast carries a shadow device with the given address and name, as a discovery
        // result would.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private static Cursor scale() {
        return global.dbHelper.getDev(ConfigActivity.Messtyp.Eigewicht);
    }

    @Test
    public void searchOffersMatchingDevicesAndSaveStoresSlot() {
        MainActivity main = launch();
        ConfigActivity config = openSettings(main);
        search(config, R.id.tvMacKernAdr);
        // Pressing search starts discovery on the adapter.
        assertTrue(adapter.isDiscovering());
        found("00:11:22:33:44:01", "KERN PLB 1");
        found("00:11:22:33:44:02", "Headset");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Only "KERN PLB 1" is offered in the chooser; the "Headset" that was also found is left
        // out.
        assertArrayEquals(new CharSequence[] {"KERN PLB 1"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(0);
        // Picking the entry fills the slot's address view with the device's address.
        assertEquals("00:11:22:33:44:01", text(config, R.id.tvMacKernAdr));
        config.findViewById(R.id.swKern).performClick();
        click(config, R.string.save);

        // Saving closes the screen. It stores the address, the name and the switched-on state
        // (aktiv 1) in the scale's row.
        assertTrue(config.isFinishing());
        Cursor row = scale();
        assertEquals("00:11:22:33:44:01", row.getString(row.getColumnIndex("macadresse")));
        assertEquals("KERN PLB 1", row.getString(row.getColumnIndex("macname")));
        assertEquals(1, row.getInt(row.getColumnIndex("aktiv")));

        ConfigActivity again = openSettings(main);
        assertEquals("00:11:22:33:44:01", text(again, R.id.tvMacKernAdr));
        assertEquals("KERN PLB 1", text(again, R.id.tvMacKernName));
        assertTrue(((Switch) again.findViewById(R.id.swKern)).isChecked());

        // Cancel keeps what is stored.
        again.findViewById(R.id.swKern).performClick();
        click(again, R.string.cancel);
        assertEquals(1, scale().getInt(scale().getColumnIndex("aktiv")));
    }

    @Test
    public void noDeviceFoundAndNoDeviceReadyShowTheirDialogs() {
        MainActivity main = launch();
        click(main, R.string.settings);
        // The controller is kept so that the screen can be paused, stopped and destroyed later in
        // the test.
        ActivityController<ConfigActivity> screen =
                Robolectric.buildActivity(ConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ConfigActivity config = screen.get();
        search(config, R.id.tvMacFESTAdr);
        // Discovery ends before any found broadcast, so the finished broadcast brings up the nodev
        // alert and the address view stays empty.
        adapter.cancelDiscovery(); // discovery ends with nothing found
        Intent finished = new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        RuntimeEnvironment.getApplication().sendBroadcast(finished);
        idle();
        assertEquals(config.getString(R.string.nodev), alertMessage());
        assertEquals("", text(config, R.id.tvMacFESTAdr));
        screen.pause().stop().destroy();
        // After destroy, no receiver for the finished broadcast may remain registered on the
        // application.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(finished));

        // Started with the boolean extra "error", the screen shows the nomac alert as soon as it
        // opens.
        Intent error = new Intent(config, ConfigActivity.class).putExtra("error", true);
        Robolectric.buildActivity(ConfigActivity.class, error).setup();
        assertEquals(config.getString(R.string.nomac), alertMessage());
    }

    @Test
    public void calibratesPickedDeviceBeforeSaving() {
        ConfigActivity config = openSettings(launch());
        search(config, R.id.tvMacEKHAdr);
        found("00:11:22:33:44:03", "EKH 1");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(config, R.string.calibrate);
        // Calibrate works on the device just picked, which is not yet saved, and sets it as
        // global.devicea.
        assertEquals("00:11:22:33:44:03", global.devicea.getAddress());
    }

    @Test
    public void calibratesAlbumenHeightDevice() throws Exception {
        MainActivity main = launch();
        // An active albumen-height device stored beforehand makes its calibrate button visible
        // when the screen opens.
        global.dbHelper.setDev(ConfigActivity.Messtyp.Eiklar, json("macadresse", "00:11:22:33:44:03", "macname", "EKH 1", "aktiv", true));
        ConfigActivity config = openSettings(main);
        assertEquals(View.VISIBLE, config.findViewById(R.id.btnKalEKH).getVisibility());
        // The shadow device returns this same socket to the app's connection, so the test holds
        // both ends of the link.
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:03")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream device = shadowOf(socket).getInputStreamFeeder();

        click(config, R.string.calibrate);
        // Pressing calibrate sends "KAL\r\n". The dialog holding edRuhe appears only after the
        // device answers "KALB".
        expectSent(shadowOf(socket).getOutputStreamSink(), "KAL\r\n");
        device.write("KALB\r\n".getBytes());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edRuhe) != null);
        Dialog kalib = ShadowDialog.getLatestDialog();
        device.write("K1 101\r\nK2 202\r\nK3 303\r\nK4 404\r\n@ 4711\r\nV 2.05\r\n".getBytes());
        // The "V" line comes last, so a filled tvVer means all six lines were handled. The numbers
        // after K1 to K4 land in edRuhe, edOben, edMitte and edUnten. The "@" and "V" lines are
        // shown whole.
        waitFor(() -> ((TextView) kalib.findViewById(R.id.tvVer)).getText().length() > 0);
        assertEquals("101", ((TextView) kalib.findViewById(R.id.edRuhe)).getText().toString());
        assertEquals("202", ((TextView) kalib.findViewById(R.id.edOben)).getText().toString());
        assertEquals("303", ((TextView) kalib.findViewById(R.id.edMitte)).getText().toString());
        assertEquals("404", ((TextView) kalib.findViewById(R.id.edUnten)).getText().toString());
        assertEquals("@ 4711", ((TextView) kalib.findViewById(R.id.tvSN)).getText().toString());
        assertEquals("V 2.05", ((TextView) kalib.findViewById(R.id.tvVer)).getText().toString());

        // The line "AKKU0" brings up the akku0 alert, and the later "K5 0" brings up the calok
        // alert.
        device.write("AKKU0\r\n".getBytes());
        waitFor(() -> config.getString(R.string.akku0).equals(alertMessage()));
        device.write("K5 0\r\n".getBytes());
        waitFor(() -> config.getString(R.string.calok).equals(alertMessage()));

        kalib.findViewById(R.id.btnAbbruch).performClick();
        // Closing the dialog with btnAbbruch sends "KALEND\r\n" to the device.
        expectSent(shadowOf(socket).getOutputStreamSink(), "KALEND\r\n");
    }
}
