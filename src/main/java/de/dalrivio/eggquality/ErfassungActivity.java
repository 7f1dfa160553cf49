/*
 * Drives the capture of one test series across up to three measuring devices, one Bluetooth link
 * at a time. onCreate reads the series id and the onlyone flag from the intent and calls
 * NextDevice(0). NextDevice picks the device type into ConfigActivity.messtyp and calls
 * startConnection, which connects through a BluetoothService whose IncomingHandler gets link
 * events and data frames. Each accepted reading is stored through dbHelper.insertMesswert, and the
 * returned id is kept in aktID for the next reading. NextDevice then moves on to the following
 * device, or ends the series when onlyone is set.
 */
package de.dalrivio.eggquality;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ErfassungActivity extends Activity {
    private BluetoothService mBlueService;
    private BluetoothAdapter mBluetoothAdapter;
    private ListView lvItems;
    private TextView tvInfo;
    private TextView edWert;
    private StringBuffer mOutStringBuffer;
    private Timer myTimer;
    private long testreihe;
    private ScrollView mainScrollView;
    /**
     * Static, so the id outlives this activity; it is only reset to 0 in NextDevice when no
     * further device follows.
     */
    public static long aktID; //tmpID für die Testreihenerfassung

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erfassung);
        getActionBar().hide();
        global.setContext(this);
        global.checkAndRequestPermissions();
        CreateObjects();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both extras are read without a null check, so the starting intent must carry a Bundle.
        testreihe = getIntent().getExtras().getLong("testreihenid");
        onlyone = getIntent().getExtras().getBoolean("onlyone");
        NextDevice(0);


            // Runs after NextDevice(0) has filled the list, so the screen opens at the top.
            mainScrollView.smoothScrollTo(0, 0);

    }

    /**
     * Request code sent with the system prompt to switch Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;  //Anfrage zum Einschalten von Bluetooth

    /**
     * Posted to the UI thread by TimerMethod, because the TimerTask runs on the Timer's own thread
     * while sendMessageBT shows Toasts and uses the service.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            sendMessageBT("w");
        }
    };

    private void TimerMethod() {
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Sends one command line to the connected device, ending in CRLF; an empty message sends
     * nothing, and without a connection only a Toast is shown.
     */
    public void sendMessageBT(String message) {
        // 3 = verbunden
        if (mBlueService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, getString(R.string.discon), Toast.LENGTH_SHORT).show();
            return;
        }
        if (message.length() > 0) {
            message = message + "\r\n";
            byte[] send = message.getBytes();
            mBlueService.write(send);
            mOutStringBuffer.setLength(0);
        }
    }

    /**
     * Rebuilds the link for the current messtyp, stopping any previous one first. When Bluetooth
     * is off, enabling is only requested, and the code goes on without waiting for the answer. The
     * service and its handler are created once and then reused. The device address comes from the
     * "macadresse" column of the row that getDev returns for messtyp.
     */
    void startConnection() {
        mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (mBlueService != null)
            mBlueService.stop();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        if (mBlueService == null) {
            mBlueService = new BluetoothService(this,
                    new IncomingHandler());
            // Initialize the string Buffer out
            mOutStringBuffer = new StringBuffer("");
        }
        // 0 = noch nicht gestartet
        if (mBlueService.getState() == BluetoothService.STATE_NONE) {
            mBlueService.start();
        }
        Cursor zeile = global.dbHelper.getDev(ConfigActivity.messtyp);
        int index = zeile.getColumnIndex("macadresse");
        String zwMAC = zeile.getString(index);
        zeile.close();
         global.devicea = mBluetoothAdapter.getRemoteDevice(zwMAC);
        if ((mBlueService != null)&&(global.devicea  != null))
           mBlueService.connect( global.devicea, true);

    }
    /**
     * With true, a reading from a later device ends the series instead of moving on (see
     * NextDevice).
     */
    boolean onlyone = false; //nur eine Waage ist gewählt

    /**
     * alter is 0 at start, or the value of the type just recorded. With alter 0, or with onlyone
     * false, getNextDev(alter) chooses the next device: 1 gives Eigewicht, 2 Fest, 3 Eiklar. Any
     * other result keeps the previous messtyp and reconnects to it. Otherwise aktID is cleared and
     * no new connection is made. The list is refreshed and the value field reset to the waiting
     * text in both cases.
     */
    public void NextDevice(int alter) {
        ShowData();
        edWert.setText(getString(R.string.wait));
        edWert.setTextColor(Color.BLACK);
        if ((alter == 0) || ((alter > 0) && (!onlyone))) {//letzte Waage war nicht die die gesucht wurde -> nächste Waage
            int j = global.dbHelper.getNextDev(alter);
            switch (j) {
                case 1:
                    ConfigActivity.messtyp = ConfigActivity.Messtyp.Eigewicht;
                    break;
                case 2:
                    ConfigActivity.messtyp = ConfigActivity.Messtyp.Fest;
                    break;
                case 3:
                    ConfigActivity.messtyp = ConfigActivity.Messtyp.Eiklar;
                    break;
            }
            SetCap(true);
            startConnection();
        } else {
            aktID = 0;//tmpID für die nächste Testreihenerfassung zurücksetzen
        }
    }

    private void CreateObjects() {
        lvItems = findViewById(R.id.listviewmess);
        mainScrollView = findViewById(R.id.ScrollviewMess);
        tvInfo = findViewById(R.id.tvInfoErf);
        edWert = findViewById(R.id.edWert);
    }
    /**
     * Runs on the thread that created it (the UI thread in startConnection), so it may touch views
     * directly. One message can match only one of the three what codes.
     */
    private class IncomingHandler extends Handler {
        public void handleMessage(Message msg) {
            double d_Wert = 0;
            // 3 = Verbindung getrennt
            if (msg.what == BluetoothService.MESSAGE_DISCONNECTED) {
                if (myTimer != null)
                    myTimer.cancel();
                edWert.setText("");
                SetCap(true);
            }
            // 2 = verbunden
            if (msg.what == BluetoothService.MESSAGE_CONNECTED) {
                Toast.makeText(ErfassungActivity.this, "connect", Toast.LENGTH_SHORT).show();
                // Only Eigewicht is polled; the other device types are expected to send frames
                // without a request.
                if (ConfigActivity.messtyp == ConfigActivity.Messtyp.Eigewicht) {
                    if (myTimer != null)
                        myTimer.cancel();
                    myTimer = new Timer();
                    // For Eigewicht, send "w" immediately and then every 1000 ms until the first
                    // data frame arrives or the link ends.
                    myTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            TimerMethod();
                        }
                    }, 0, 1000);
                }
                // The caption turns green for every device type once connected.
                SetCap(false);
            }

            // 1 = Daten empfangen
            if (msg.what == BluetoothService.MESSAGE_READ) {
                if (myTimer != null) {
                    myTimer.cancel();
                }
                String readMessage = (String) msg.obj;
                if (readMessage != null && readMessage.length() > 0) {

                    switch (ConfigActivity.messtyp) {

                        case Eigewicht:
                            // Frames of 10 characters or fewer are ignored, apart from the "w"
                            // sent again below. Example: a frame with "      62.40 " in characters
                            // 0 to 11 and "g" at index 13 gives d_Wert 62.4 and a green reading.
                            if (readMessage.length() > 10) {
                                // Characters 0 to 11 hold the weight. Character 13 holds the unit,
                                // read below; a frame too short to hold it counts as unstable.
                                String substring = readMessage.substring(0, Math.min(12, readMessage.length()));
                                substring = substring.trim();
                                try {
                                    d_Wert = Float.parseFloat(substring);
                                    edWert.setText(substring);
                                } catch (NumberFormatException e) {
                                    edWert.setText(readMessage.trim());
                                    d_Wert = 0;
                                    e.printStackTrace();
                                }

                                substring = readMessage.length() > 13 ? readMessage.substring(13, 14).trim() : "";
                                // "g" counts as a stable reading. stabil makes sure a resting
                                // weight above 30 is stored only once. The flag is cleared only by
                                // a frame without "g".
                                if (substring.equals("g")) {
                                    edWert.setTextColor(Color.GREEN);
                                    if ((d_Wert > 30) && (!stabil)) {
                                        stabil = true;
                                        global.playSound(1);
                                        JSONObject zwJSon = new JSONObject();
                                        try {
                                            zwJSon.put("_id", aktID);
                                            zwJSon.put("testreihenid", testreihe);
                                            zwJSon.put("eigewicht", d_Wert);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                        aktID = global.dbHelper.insertMesswert(zwJSon);
                                        NextDevice(ConfigActivity.Messtyp.Eigewicht.value);
                                    }
                                } else {
                                    edWert.setTextColor(Color.RED);
                                    stabil = false;
                                }
                            }
                            // Polling goes on only while messtyp is still Eigewicht. When
                            // NextDevice has just switched to another device, no "w" follows.
                            if (ConfigActivity.messtyp == ConfigActivity.Messtyp.Eigewicht)
                                sendMessageBT("w");
                            break;

                        case Eiklar:
                            // The first character marks the frame kind, and the rest holds the
                            // number. For example, "S 41.5" gives 41.5 and is stored, while "D
                            // 41.5" is only shown.
                            String kennung = readMessage.substring(0, 1).trim();
                            if (kennung.equals("S") || kennung.equals("D")) {  // Eiklar
                                String substring = readMessage.substring(1, readMessage.length()).trim();
                                try {
                                    d_Wert = Float.parseFloat(substring);
                                    edWert.setText(substring);
                                } catch (NumberFormatException e) {
                                    edWert.setText(readMessage.trim());
                                    d_Wert = 0;
                                    e.printStackTrace();
                                }
                                if (kennung.equals("S")) {
                                    // Only "S" frames with a positive value are stored, as "ekh",
                                    // and then the series moves on; "D" frames only update the
                                    // display.
                                    if (d_Wert > 0) {
                                        global.playSound(1);
                                        JSONObject zwJSon = new JSONObject();
                                        try {
                                            zwJSon.put("_id", aktID);
                                            zwJSon.put("testreihenid", testreihe);
                                            zwJSon.put("ekh", d_Wert);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        aktID = global.dbHelper.insertMesswert(zwJSon);
                                        NextDevice(ConfigActivity.Messtyp.Eiklar.value);

                                    }
                                }
                            }
                            break;

                        case Fest:
                            // The whole trimmed frame must be a number. Anything else counts as 0
                            // and is neither shown nor stored.
                            try {
                                d_Wert = Float.parseFloat(readMessage.trim());
                            } catch (NumberFormatException e) {
                                d_Wert = 0;
                                e.printStackTrace();
                            }
                            if (d_Wert > 0) {
                                global.playSound(1);
                                edWert.setText(readMessage);
                                JSONObject zwJSon = new JSONObject();
                                try {
                                    zwJSon.put("_id", aktID);
                                    zwJSon.put("testreihenid", testreihe);
                                    // The stored "fest" value is parsed again from the frame as it
                                    // arrived, not from d_Wert.
                                    zwJSon.put("fest", Float.valueOf(readMessage));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                aktID = global.dbHelper.insertMesswert(zwJSon);
                                NextDevice(ConfigActivity.Messtyp.Fest.value);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set once a stable Eigewicht reading has been stored; it blocks repeat storage until the
     * scale reports an unstable frame.
     */
    boolean stabil;

    /**
     * Caption shows "device name - status": red when disconnect is true, green otherwise. The name
     * follows the current messtyp.
     */
    public void SetCap(boolean disconnect) {
        String adr = "";
        switch (ConfigActivity.messtyp) {
            case Eigewicht:
                adr = getString(R.string.kern);
                break;
            case Eiklar:
                adr = getString(R.string.ekh);
                break;
            case Fest:
                adr = getString(R.string.fest);
                break;
        }
        String status;
        if (disconnect) {
            status = getString(R.string.discon);
            tvInfo.setTextColor(Color.RED);
        } else {
            status = getString(R.string.con);
            tvInfo.setTextColor(Color.GREEN);
        }
        tvInfo.setText(String.format("%s - %s", adr, status));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The connection and its polling are dropped whenever the screen is left. They are rebuilt
        // through btnBluetoothClick or NextDevice.
        if (mBlueService != null)
            mBlueService.stop();
        if (myTimer != null)
            myTimer.cancel();
    }

    public void btnAbbruchClick(View view) {
        finish();
    }

    /**
     * Manual reconnect to the current messtyp, for example after onStop has dropped the link.
     */
    public void btnBluetoothClick(View view) {
        startConnection();
    }

    /**
     * Builds a fresh adapter over all values of this series each time, so a value just inserted
     * appears at once. The list is then sized to fit its rows.
     */
    public void ShowData() {
        Cursor cur = global.dbHelper.getListeMesswerte(testreihe);
        ToDoCursorAdapterMess todoAdapter = new ToDoCursorAdapterMess(
                this, cur);
        ToDoCursorAdapterMess old = (ToDoCursorAdapterMess) lvItems.getAdapter();
        lvItems.setAdapter(todoAdapter);
        // The replaced list's cursor is closed.
        if (old != null)
            old.getCursor().close();
        global.setListViewHeightBasedOnChildren(lvItems);

    }

}
