package de.dalrivio.eggquality;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial link (RFCOMM, serial port profile) to one measuring device at a time. The devices are
 * the servers; the app only connects out. The handler gets what=2 when connected, what=3 when a
 * connection fails or is lost, and what=1 with each line received (without its line end).
 */
public class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 0 = idle, 1 = ready, 2 = connecting, 3 = connected
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    static final int MESSAGE_READ = 1;
    static final int MESSAGE_CONNECTED = 2;
    static final int MESSAGE_DISCONNECTED = 3;

    private final Handler mHandler;
    private int mState = STATE_NONE;
    private LinkThread mLink;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized void start() {
        mState = STATE_LISTEN;
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelLink();
        mLink = new LinkThread(device, secure);
        mState = STATE_CONNECTING;
        mLink.start();
    }

    /**
     * Ends the link without a message; what its thread still reads is dropped.
     */
    public synchronized void stop() {
        cancelLink();
        mState = STATE_NONE;
    }

    public void write(byte[] out) {
        LinkThread link;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            link = mLink;
        }
        try {
            link.mmOut.write(out);
            link.mmOut.flush();
        } catch (IOException e) {
            Log.e("BluetoothService", "write failed", e);
        }
    }

    private void cancelLink() {
        if (mLink != null) {
            mLink.close();
            mLink = null;
        }
    }

    private synchronized void lost(LinkThread link) {
        if (mLink != link) return;
        link.close();
        mState = STATE_LISTEN;
        send(link, MESSAGE_DISCONNECTED, null);
    }

    /**
     * The message reaches the handler only if the link is still the current one when it is handled.
     */
    private void send(final LinkThread link, final int what, final Object obj) {
        mHandler.post(new Runnable() {
            public void run() {
                synchronized (BluetoothService.this) {
                    if (mLink != link) return;
                }
                mHandler.handleMessage(mHandler.obtainMessage(what, obj));
            }
        });
    }

    private class LinkThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        private volatile BluetoothSocket mmSocket;
        private volatile OutputStream mmOut;

        LinkThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
            setDaemon(true);
        }

        public void run() {
            InputStream in;
            try {
                mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
                in = mmSocket.getInputStream();
                mmOut = mmSocket.getOutputStream();
            } catch (IOException e) {
                lost(this);
                return;
            }
            synchronized (BluetoothService.this) {
                if (mLink != this) {
                    close();
                    return;
                }
                mState = STATE_CONNECTED;
                send(this, MESSAGE_CONNECTED, null);
            }
            // Bytes are collected up to "\n"; a line may come in several reads, several in one.
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    for (int i = 0; i < len; i++) {
                        if (buffer[i] != '\n') {
                            line.write(buffer[i]);
                            continue;
                        }
                        String s = line.toString();
                        line.reset();
                        send(this, MESSAGE_READ, s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
                    }
                }
            } catch (IOException e) {
                Log.d("BluetoothService", "link lost", e);
            }
            lost(this);
        }

        void close() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e("BluetoothService", "close failed", e);
            }
        }
    }
}
