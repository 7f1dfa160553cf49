/*
 * Runs BluetoothService against Robolectric's shadow Bluetooth stack. setUp takes the socket that
 * the shadow device hands out for the serial-port UUID, so the tests can feed bytes into what the
 * service's thread reads. The handler records each message as its what, followed by ":" and the
 * line when one is attached. waitFor then runs the main looper until the expected entry appears.
 */
package de.dalrivio.eggquality;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothServiceTest extends AppTestBase {
    private final List<String> messages = new ArrayList<>();
    private BluetoothService service;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        service = new BluetoothService(null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + (msg.obj == null ? "" : ":" + msg.obj));
            }
        });
    }

    private OutputStream connect() {
        service.start();
        service.connect(device, true);
        // A what of 2 is the connected message, and state 3 is STATE_CONNECTED.
        waitFor(() -> messages.contains("2"));
        assertEquals(3, service.getState());
        return shadowOf(socket).getInputStreamFeeder();
    }

    @Test
    public void deliversWholeLinesHoweverTheyArrive() throws Exception {
        OutputStream in = connect();
        in.write("        60.0".getBytes());
        in.flush();
        // The pause lets the service's thread read the first half alone, so one line is assembled
        // across two reads. The second write then carries three lines in one read. Each of those
        // lines has its "\r" stripped and keeps its leading spaces.
        Thread.sleep(100);
        in.write(" g\r\nKALB\r\nK1 512\r\n".getBytes());
        in.flush();
        waitFor(() -> messages.size() == 4);
        assertEquals(Arrays.asList("2", "1:        60.0 g", "1:KALB", "1:K1 512"), messages);
    }

    @Test
    public void lostLinkReportsDisconnected() throws Exception {
        // Closing the feeder ends the stream. The read loop then sees -1, sends what=3 and leaves
        // the service in state 1.
        connect().close();
        waitFor(() -> messages.contains("3"));
        assertEquals(1, service.getState());
    }

    @Test
    public void failedConnectReportsDisconnected() throws Exception {
        socket.close(); // the shadow socket refuses to connect once closed
        service.start();
        service.connect(device, true);
        waitFor(() -> messages.contains("3"));
        // The connect throws, so only what=3 is sent and what=2 never appears.
        assertEquals(Arrays.asList("3"), messages);
        assertEquals(1, service.getState());
    }

    @Test
    public void stoppedLinkDeliversNothing() throws Exception {
        OutputStream in = connect();
        service.stop();
        in.write("S8.0\r\n".getBytes());
        in.flush();
        // The sleep gives the thread time to read the line. Because stop dropped the link, no "1:"
        // entry appears and the state stays 0.
        Thread.sleep(200);
        idle();
        assertEquals(Arrays.asList("2"), messages);
        assertEquals(0, service.getState());
    }
}
