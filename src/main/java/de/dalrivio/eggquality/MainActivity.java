/*
 * Start screen of the app. onCreate restores the language from the "SETTINGS" preferences (key
 * "LANG", default "de"). This comes before super.onCreate and setContentView, so the layout loads
 * in that locale, and a matching flag is shown. The buttons open the configuration, test series
 * and archive screens with empty bundles. The language dialog sets global.lang and restarts this
 * activity so the new locale takes effect.
 */
package de.dalrivio.eggquality;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class MainActivity extends Activity {

    ImageView imageLang;
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        global.setContext(MainActivity.this);
        settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        global.lang = settings.getString("LANG", "de");
        global.setLocale();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().hide();
        ((TextView) findViewById(R.id.txtInfo)).setText(String.format("%s - %s %s", getString(R.string.app_name), getString(R.string.app_ver), global.getVer()));

        imageLang = findViewById(R.id.imageLang);
        // A code outside these four leaves the image as set in the layout.
        if (global.lang.equals("de"))
            imageLang.setImageResource(R.drawable.de);
        else if (global.lang.equals("en"))
            imageLang.setImageResource(R.drawable.en);
        else if (global.lang.equals("ru"))
            imageLang.setImageResource(R.drawable.ru);
        else if (global.lang.equals("es"))
            imageLang.setImageResource(R.drawable.es);
    }

    public void LogoOnClick(View view) {
        global.openBITweb();
    }

    public void btnConfigClick(View view) {
        Bundle bundle = new Bundle();
        startActivity(new Intent(this, ConfigActivity.class).putExtras(bundle));
    }

    /**
     * The four entries share one array. It feeds the adapter, which draws each flag, and the click
     * handler, which maps a chosen position back to its language code.
     */
    public void btnLangClick(View view) {
        final global.LanguageItem[] items =
                {
                        new global.LanguageItem(getString(R.string.de), R.drawable.de, "de"),
                        new global.LanguageItem(getString(R.string.en), R.drawable.en, "en"),
                        new global.LanguageItem(getString(R.string.ru), R.drawable.ru, "ru"),
                        new global.LanguageItem(getString(R.string.es), R.drawable.es, "es")
                };
        ListAdapter adapter = new ArrayAdapter<global.LanguageItem>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // Turns 5 dp into pixels, rounding to the nearest value. At density 2.0, 5 × 2.0 +
                // 0.5 = 10.5 gives 10 px; at 1.5 it gives 8 px.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);
                return view;
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.lang))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        global.lang = items[item].kuerzel;
                        global.setLocale();
                        // Reuses the intent that started this screen, finishes, and starts it
                        // again without animation. The layout is rebuilt in the new locale while
                        // the screen appears to stay in place.
                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(intent);
                    }
                }).show();
    }

    public void btnTestreiheClick(View view) {
        Bundle bundle = new Bundle();
        startActivity(new Intent(this, TestreiheActivity.class).putExtras(bundle));
    }

    public void btnArchivClick(View view) {
        Bundle bundle = new Bundle();
        startActivity(new Intent(this, ArchivActivity.class).putExtras(bundle));
    }
}
