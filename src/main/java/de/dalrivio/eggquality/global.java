/*
 * Static helpers and shared state for the app: the current Context, an open database, the
 * settings, a sound pool and a shared Calendar that drives a date button. setContext has to run
 * first, because nearly every other method reads aktContext. For dates, setCurrentDateOnView seeds
 * c, ShowDateDialog opens a picker on c, and the picker's listener writes the chosen day back into
 * c and calls setDat. setDat then formats c into date and dateDB and shows it on btnDat. The rest
 * covers dialogs, the GPS prompt, permission requests, the app version, list height, sounds and
 * the locale.
 */
package de.dalrivio.eggquality;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class global {
    public static String search = "";
    public static String searchText = "";
    /**
     * Storage form of c as yyyy-MM-dd, written only by setDat.
     */
    public static String dateDB;
    /**
     * Set by setContext. checkAndRequestPermissions casts it to Activity, so it must be an
     * Activity when that method runs.
     */
    public static Context aktContext;
    public static SQLiteDatabase database;
    public static MySQLiteHelper dbHelper;
    /**
     * Stays null until setLocale assigns it, and ClearBTConnections dereferences it.
     */
    public static SharedPreferences settings=null;
    public static String date;
    /**
     * Null until setCurrentDateOnView runs. setDat, ShowDateDialog, setCal and the date listener
     * all read it.
     */
    public static Calendar c;
    public static Date dat;
    static DatePickerDialog DateDialog;
    static BluetoothDevice devicea = null;
    /**
     * The button the date listener writes to, taken from the latest setCurrentDateOnView, setDat
     * or ShowDateDialog call.
     */
    public static Button btnDat;
    /**
     * Must be set before setLocale, since new Locale(null) throws NullPointerException.
     */
    static String lang;

    /**
     * Posts to the main looper so that callers on any thread can show the error dialog (icon type
     * 2) on the UI thread.
     */
    public static void ShowDialogRunError(final String tit, final String mes) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ShowDialog(tit, mes, 2);
            }
        });
    }

    public static void showGPSsettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(aktContext);
        builder.setTitle(aktContext.getString(R.string.confirm));
        builder.setMessage(aktContext.getString(R.string.needGPS));
        builder.setIcon(getIcon(0));
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                aktContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only checked on Android 10 (Q) and later; on earlier versions no prompt is shown even with
     * GPS off.
     */
    public static void checkGPS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            if (!((LocationManager) aktContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
                global.showGPSsettings();
    }

    /**
     * Returns the versionName, or an empty string if the package lookup fails.
     */
    public static String getVer() {
        String ver = "";
        try {
            PackageInfo pInfo = aktContext.getPackageManager().getPackageInfo(aktContext.getPackageName(), 0);
            ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Type 0 gives the app icon, 1 the ok icon, 2 the error icon; any other value returns 0.
     */
    public static int getIcon(int type) {
        int iconId = 0;
        switch (type) {
            case 0:
                iconId = R.drawable.dalrivio_small;
                break;
            case 1:
                iconId = R.drawable.ok;
                break;
            case 2:
                iconId = R.drawable.error;
        }
        return iconId;
    }

    /**
     * Art picks the icon through getIcon. The OK button has no listener, so it only dismisses the
     * dialog.
     */
    public static void ShowDialog(String title, String Mitteilung, int Art) {
        AlertDialog.Builder builder = new AlertDialog.Builder(aktContext);
        builder.setMessage(Mitteilung);
        builder.setIcon(getIcon(Art));
        builder.setTitle(title);
        builder.setNeutralButton("OK", null);
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * The context is stored first because MySQLiteHelper and initSounds both read aktContext.
     */
    public static void setContext( Context context){
        aktContext=context;
        dbHelper = new MySQLiteHelper(aktContext);
        database = dbHelper.getWritableDatabase();
        initSounds();
    }

    /**
     * Starts ACTION_VIEW on the address; if no installed app handles it, startActivity throws
     * ActivityNotFoundException.
     */
    public static void openBITweb(){
        Uri webpage = Uri.parse("http://www.vendor.example");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
        aktContext.startActivity(myIntent);
    }

    /**
     * Makes the list tall enough for all rows, so it shows fully without scrolling itself. Each
     * row is measured at the list's width, so long text wraps as it will be shown. A list not yet
     * laid out has no width: it is measured again once it is attached and laid out.
     */
    public static void setListViewHeightBasedOnChildren(final ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        // When the list is not yet attached, a second measurement is queued, but this call still
        // goes on with the width it has now.
        if (!listView.isAttachedToWindow()) {
            listView.post(new Runnable() {
                public void run() {
                    setListViewHeightBasedOnChildren(listView);
                }
            });
        }

        int totalHeight = 0;
        // A width of 0 switches to UNSPECIFIED, so rows measure at their natural width instead of
        // collapsing to zero.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as convertView, so an adapter that recycles can
            // reuse one view for every row.
            listItem = listAdapter.getView(i, listItem, listView);
            if(i==0) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                listItem.setLayoutParams(params);
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows: 3 rows of 50px with 2px dividers give 150 +
        // 2*2 = 154. With no rows the sum is 0 and one divider height is subtracted.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Blocks the calling thread. An interrupt is printed and swallowed, and the method returns
     * early.
     */
    public static void Sleep(long milis){
        try {
            Thread.sleep(milis);
        } catch (
                InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds the shared calendar with the current time, then shows it on btn.
     */
    public static void setCurrentDateOnView(Button btn) {
        c = Calendar.getInstance();
        dat = c.getTime();
        btnDat = btn;
        setDat(btn);
    }

    /**
     * Reads the day from c. For day 5 of month 3 it writes "05.03.yyyy" to date and the button,
     * and "yyyy-03-05" to dateDB.
     */
    public static void setDat(Button btn){
        SimpleDateFormat fDate= new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat fDate2= new SimpleDateFormat("yyyy-MM-dd");
        dat=c.getTime();
        date=fDate.format(dat);
        dateDB = fDate2.format(dat);
        btnDat = btn;
        btn.setText(date);
    }

    /**
     * The picker opens on c's current year, month and day, so c must already be set.
     */
    public static void ShowDateDialog(Button btn){
        DateDialog = new DatePickerDialog(aktContext, datePickerListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        btnDat = btn;
        DateDialog.show();
    }

    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundPoolMap;

    /**
     * Writing null with putString removes the stored Bluetooth MAC address and name. commit writes
     * synchronously.
     */
    public static void ClearBTConnections() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("MACADR", null);
        editor.putString("MACNAME", null);
        editor.commit();
    }


    /**
     * Up to 4 sounds can play at once. Keys 1 to 3 map to the sample IDs returned by load; loading
     * is asynchronous, so playing right after this may be silent.
     */
    public static void initSounds()
    {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<>();
        soundPoolMap.put(1, soundPool.load(aktContext, R.raw.beep6, 1));
        soundPoolMap.put(2, soundPool.load(aktContext, R.raw.beep7, 1));
        soundPoolMap.put(3, soundPool.load(aktContext, R.raw.beep8, 1));
    }

    /**
     * Plays at the ratio of the current music volume to its maximum, for example 7 of 15 gives
     * about 0.47 on both channels. A soundID other than 1 to 3 gets null from the map, and
     * unboxing it throws NullPointerException.
     */
    public static void playSound(final int soundID) {
        AudioManager mgr = (AudioManager)aktContext.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = streamVolumeCurrent / streamVolumeMax;
        soundPool.play(soundPoolMap.get(soundID), volume, volume, 1, 0, 1f);
    }

    /**
     * Returns true only if all six permissions are granted. Otherwise it requests the missing ones
     * with request code 1 and returns false, and the answer arrives in the Activity's
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("NewApi")
    public static boolean checkAndRequestPermissions() {
        int bluetoothAdminPermission = ContextCompat.checkSelfPermission(aktContext, Manifest.permission.BLUETOOTH_ADMIN);
        int bluetoothPermission = ContextCompat.checkSelfPermission(aktContext, Manifest.permission.BLUETOOTH);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(aktContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = ContextCompat.checkSelfPermission(aktContext, Manifest.permission.ACCESS_FINE_LOCATION);
        int writePermission = ContextCompat.checkSelfPermission(aktContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(aktContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        if (bluetoothPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
        }
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions((Activity)aktContext, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),1);
            return false;
        }
        return true;
    }

    public static DatePickerDialog.OnDateSetListener datePickerListener;

    static {
        // Built once and shared, so each picked date goes into the current c and whichever button
        // btnDat holds at that moment.
        datePickerListener = new DatePickerDialog.OnDateSetListener() {

            // when dialog box is closed, below method will be called.
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                // The picker's month is 0-based, the same as Calendar, so it passes through
                // unchanged.
                global.c
                        .set(selectedYear, selectedMonth, selectedDay);
                setDat(btnDat);
            }
        };
    }

    public static int getYear(Date d){
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Returns the 0-based Calendar month, 0 for January.
     */
    public static int getMonth(Date d){
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.MONTH);
    }

    public static int getDay(Date d){
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Turns a yyyy-MM-dd string into the default locale's short date. If parsing fails it prints
     * the error and formats the current date instead.
     */
    public static String getDateShort(String datDB) {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        try {
            date = dt.parse(datDB);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        @SuppressLint({"NewApi", "LocalSuppress"}) DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        return df.format(date);
    }

    /**
     * Copies only year, month and day from d, so c keeps its time of day.
     */
    public static void setCal(Date d){
        c.set(getYear(d), getMonth(d), getDay(d));
    }

    /**
     * Applies lang as the default locale and to the app resources, then saves it under "LANG" in
     * the "SETTINGS" preferences; it also assigns settings.
     */
    public static void setLocale() {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        aktContext.getResources().updateConfiguration(config, null);
        settings = aktContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LANG", global.lang);
        editor.commit();
    }

    /**
     * toString returns desc, so adapters that display items through toString show the description,
     * while getID holds the key.
     */
    public static class DataObject {
        private String desc;
        private int id;

        public DataObject(String desc, int id) {
            this.desc = desc;
            this.id = id;
        }

        public String getDesc() {
            return desc;
        }
        public int getID() {
            return id;
        }

        @Override
        public String toString() {
            return desc;
        }
    }

    /**
     * The icon arrives as an Integer and is unboxed into the int field, so passing null throws
     * NullPointerException; toString returns text for display.
     */
    public static class LanguageItem {
        public final String text;
        public final int icon;
        public final String kuerzel;
        public LanguageItem(String text, Integer icon, String k) {
            this.text = text;
            this.icon = icon;
            this.kuerzel = k;
        }
        @Override
        public String toString() {
            return text;
        }
    }
}
