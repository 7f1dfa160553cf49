/*
 * Checks the start screen under Robolectric: the info line and language flag on first launch, the
 * language dialog, and the view intent sent when the app name is clicked. Choosing a language
 * writes it to the SETTINGS preferences and restarts the screen in that language. Each test starts
 * from launch() and reads its results back from views, preferences or the next started intent.
 */
package de.dalrivio.eggquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

    /**
     * Reads which drawable resource built the language ImageView, so tests compare resource IDs
     * rather than pixels; the flag is how the current language shows on screen.
     */
    private static int flag(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imageLang)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsNameVersionAndFlag() {
        MainActivity main = launch();
        // The expected text joins app name and version label with " - " and ends with the fixed
        // version 1.9, so a version change must also change this line.
        assertEquals(main.getString(R.string.app_name) + " - " + main.getString(R.string.app_ver) + " 1.9",
                text(main, R.id.txtInfo));
        // With no LANG stored yet, the screen opens with the de flag and German strings.
        assertEquals(R.drawable.de, flag(main));
        assertEquals("Neue Testreihe", main.getString(R.string.testnew));
    }

    @Test
    public void choosingLanguageStoresItAndReopensScreenInIt() {
        MainActivity main = launch();
        main.findViewById(R.id.imageLang).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers four languages, and item 1 is the one stored as "en".
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);

        assertEquals("en", main.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("LANG", ""));
        // Choosing a language finishes this screen, and follow picks up the activity started in
        // its place, which must show the English flag, text and "Settings" label.
        assertTrue(main.isFinishing());
        MainActivity reopened = follow(main, MainActivity.class);
        assertEquals(R.drawable.en, flag(reopened));
        assertEquals("New test series", reopened.getString(R.string.testnew));
        assertTrue(find(reopened.findViewById(android.R.id.content), "Settings") != null);

        // The next start keeps the language.
        MainActivity next = launch();
        assertEquals(R.drawable.en, flag(next));
    }

    @Test
    public void logoOpensVendorWebsite() {
        MainActivity main = launch();
        click(main, R.string.app_name);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the action and URI are compared, against the fixed address the app opens.
        assertEquals("http://www.vendor.example", intent.getDataString());
    }
}
