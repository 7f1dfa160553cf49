/*
 * Lists archived test series from global.dbHelper, filtered by global.search, and shows the
 * selected series' description, date and five statistics for each of four measurement types. A tap
 * on a row calls ShowData, which stores the series id in aktID; every action button except New and
 * Search checks aktID through DataFound and hands it to another activity as "testreihenid". The
 * mail button builds a semicolon-separated export on a worker thread: createEmail fills Emailtext
 * and arrayList, and sendDataIntent then reads both to open a share chooser. LoadData rebuilds the
 * list and clears the selection.
 */
package de.dalrivio.eggquality;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ArchivActivity extends Activity {

	/**
	 * Attachment URIs that getUri adds and sendDataIntent sends as EXTRA_STREAM; createEmail
	 * empties it before each export.
	 */
	ArrayList<Uri> arrayList = new ArrayList<Uri>();
	/**
	 * Mail body that createEmail writes and sendDataIntent reads, so createEmail must finish
	 * first.
	 */
	StringBuilder Emailtext= new StringBuilder();
	/**
	 * Spinner that stays up while createEmail runs on the worker thread in btnMailClick; that
	 * thread dismisses it.
	 */
	ProgressDialog progressDialog;
    private ScrollView mainScrollView;
	private ListView lvItems;
	private TextView txtBez;
	private TextView txtDat;
	private LinearLayout llSearch;
	private TextView txtSearch;
	private TextView txtCntEg;
	private TextView txtMinEg;
	private TextView txtMaxEg;
	private TextView txtAvgEg;
	private TextView txtVarEg;
	private TextView txtCntEk;
	private TextView txtMinEk;
	private TextView txtMaxEk;
	private TextView txtAvgEk;
	private TextView txtVarEk;
	private TextView txtCntHa;
	private TextView txtMinHa;
	private TextView txtMaxHa;
	private TextView txtAvgHa;
	private TextView txtVarHa;
	private TextView txtCntFe;
	private TextView txtMinFe;
	private TextView txtMaxFe;
	private TextView txtAvgFe;
	private TextView txtVarFe;

	/**
	 * Id of the series on screen; 0 means none is selected. ShowData sets it, LoadData resets it
	 * to 0, and the button handlers pass it on.
	 */
	public long aktID;
	static public String OldOrig;
	static public String OldDatFrom, OldDatTo;
	static public String OldDbDatFrom, OldDbDatTo;
	static public String OldDesc;
	
	/**
	 * Must run after setContentView and before LoadData, because LoadData and ShowData write to
	 * these view fields.
	 */
	private void CreateObjects() {
		lvItems = findViewById(R.id.listviewarchiv);	
		mainScrollView = findViewById(R.id.ScrollviewArchiv);

		txtBez = findViewById(R.id.txtBez);
		txtDat = findViewById(R.id.txtDat);

		llSearch = findViewById(R.id.llSearch);
		txtSearch = findViewById(R.id.txtSearch);

		txtCntEg = findViewById(R.id.CntEg);
		txtMinEg = findViewById(R.id.MinEg);
		txtMaxEg = findViewById(R.id.MaxEg);
		txtAvgEg = findViewById(R.id.AvgEg);
		txtVarEg = findViewById(R.id.VarEg);
		txtCntEk = findViewById(R.id.CntEk);
		txtMinEk = findViewById(R.id.MinEk);
		txtMaxEk = findViewById(R.id.MaxEk);
		txtAvgEk = findViewById(R.id.AvgEk);
		txtVarEk = findViewById(R.id.VarEk);
		txtCntHa = findViewById(R.id.CntHa);
		txtMinHa = findViewById(R.id.MinHa);
		txtMaxHa = findViewById(R.id.MaxHa);
		txtAvgHa = findViewById(R.id.AvgHa);
		txtVarHa = findViewById(R.id.VarHa);
		txtCntFe = findViewById(R.id.CntFe);
		txtMinFe = findViewById(R.id.MinFe);
		txtMaxFe = findViewById(R.id.MaxFe);
		txtAvgFe = findViewById(R.id.AvgFe);
		txtVarFe = findViewById(R.id.VarFe);
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // The global context is set again because another activity may have replaced it while this
        // one was hidden.
        global.setContext(this);
		// Reloads so that edits, deletions or a new search made in other activities appear; on
		// first start the list loads here and again in onCreate.
		LoadData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archiv);
		setTitle(getString(R.string.archive));
        global.setContext(this);

		// Order matters: the views must be bound before LoadData fills them.
		CreateObjects();
		LoadData();
		
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The id the adapter reports for the tapped row goes to ShowData, which loads that
				// series and makes it current.
				ShowData(id);
		    }
		});

		// Scrolls back to the top after LoadData has stretched the list to its full height.
		mainScrollView.smoothScrollTo(0, 0);

	}

	/**
	 * Opens TestreiheActivity without a "testreihenid" extra, unlike btnEditClick, and finishes
	 * this activity.
	 */
	public void btnNewClick(View v) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, TestreiheActivity.class).putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Returns true only when aktID > 0; the error dialog appears only for exactly 0.
	 */
	public Boolean DataFound() {
		if (aktID == 0) {
            global.ShowDialog(getString(R.string.error), getString(R.string.nodata), 2);
		}
		return aktID > 0;
	}
		
	public void btnEditClick(View v) {
		if (DataFound()) {
            Bundle bundle = new Bundle();
    		bundle.putLong("testreihenid", aktID);
    		Intent intent = new Intent(this, TestreiheActivity.class).putExtras(bundle);
    		startActivity(intent);
            finish();
		}
	}

	public void btnMailClick(View v) {
		if (DataFound()) {

			// show waiting screen
			progressDialog = new ProgressDialog(ArchivActivity.this);
			progressDialog.setMessage(getString(R.string.loaddata));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			progressDialog.setCancelable(false);

			// The export runs off the UI thread. On success the spinner closes before the chooser
			// opens; on any exception it closes and the message goes to global.ShowDialogRunError.
			new Thread(new Runnable() {
				public void run() {
					try {
						createEmail();
						progressDialog.dismiss();
						sendDataIntent();
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						global.ShowDialogRunError("Send Mail Error", e.getMessage());
					}
				}
			}).start();
		}
	}

	public void sendDataIntent() {
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// Lets the receiving app read the content URIs placed in EXTRA_STREAM.
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);		
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Data "+ getString(R.string.app_name));
		sendIntent.putExtra(Intent.EXTRA_TEXT, Emailtext.toString());
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.senddata)));
	}

	public void createEmail() {
		String filename;
		StringBuilder text = new StringBuilder();
		// Each export starts with an empty body and attachment list.
		Emailtext.setLength(0);
		arrayList.clear();
		
		// The body starts with the app name and version, then fixed contact lines.
		Emailtext.append(String.format("%s - %s %s\n", getString(R.string.app_name), getString(R.string.app_ver), global.getVer()));
		Emailtext.append("\r\n");
		Emailtext.append("Example Software GmbH\n");
		Emailtext.append("Musterstrasse 1\n");
		Emailtext.append("12345 Musterstadt\n");
		Emailtext.append("Tel.: +49 0000/000000\n");
		Emailtext.append("Email: info@company.example\n");
		Emailtext.append("www.company.example\n\n");

		// create mess list
		Cursor cursor = global.dbHelper.getEmailData(global.search);
		
		// The header has 13 semicolon-separated columns; the values appended in the loop must keep
		// the same order.
		text.append(getString(R.string.nr) + ";");
		text.append(getString(R.string.date) + ";");
		text.append(getString(R.string.laydate) + ";");
		text.append(getString(R.string.desc) + ";");
		text.append(getString(R.string.orig) + ";");
		text.append(getString(R.string.race) + ";");
		text.append(getString(R.string.oper) + ";");
		text.append(getString(R.string.com) + ";");
		text.append(getString(R.string.messdate) + ";");
		text.append(getString(R.string.kern) + ";");
		text.append(getString(R.string.ekh) + ";");
		text.append(getString(R.string.haugh) + ";");
		text.append(getString(R.string.fest) + "\n");

		boolean IsNull;
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the file holds only the
		// header line.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String datum = cursor.getString(cursor.getColumnIndex("datum"));
			String legedatum = cursor.getString(cursor.getColumnIndex("legedatum"));
			String bez = cursor.getString(cursor.getColumnIndex("bezeichnung"));
			String orig = cursor.getString(cursor.getColumnIndex("herkunft"));
			String rasse = cursor.getString(cursor.getColumnIndex("rasse"));
			String user = cursor.getString(cursor.getColumnIndex("bediener"));
			String com = cursor.getString(cursor.getColumnIndex("bemerkung"));
			IsNull = cursor.isNull(cursor.getColumnIndex("eigewicht"));
			// Null measurements become empty fields. Numbers use the default locale, so 63.47
			// becomes "63.5" or "63,5"; neither clashes with the ';' separator, so numbers are not
			// quoted.
			String eg = !IsNull ? String.format("%.1f", cursor.getFloat(cursor.getColumnIndex("eigewicht"))) : "";
			IsNull = cursor.isNull(cursor.getColumnIndex("ekh"));
			String ek = !IsNull ? String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ekh"))) : "";
			IsNull = cursor.isNull(cursor.getColumnIndex("haugh"));
			String ha = !IsNull ? String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("haugh"))) : "";
			IsNull = cursor.isNull(cursor.getColumnIndex("fest"));
			String fe = !IsNull ? String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("fest"))) : "";
			String dat = cursor.getString(cursor.getColumnIndex("zeitstempel"));

			// The id is written as is; only the free-text fields pass through csv.
			text.append(id + ";"); 
			text.append(csv(datum) + ";");
			text.append(csv(legedatum) + ";");
			text.append(csv(bez) + ";");
			text.append(csv(orig) + ";");
			text.append(csv(rasse) + ";");
			text.append(csv(user) + ";");
			text.append(csv(com) + ";");
			// zeitstempel goes into the ninth column, under the messdate header.
			text.append(csv(dat) + ";");
			text.append(eg + ";");
			text.append(ek + ";");
			text.append(ha + ";");
			text.append(fe + "\n");
			
			cursor.moveToNext();
		}
		cursor.close();

		// The name carries the time to the second, so a second export in the same second reuses
		// the name, and getUri keeps the existing file without writing it again.
		filename = String.format("Mess_data_%s.csv", DateFormat.format("yyyy-MM-dd_HH:mm:ss", new Date()));
		getUri(filename, text);
	}

	/**
	 * A missing text becomes an empty field; one holding ';', a quote or a line break is quoted,
	 * with its quotes doubled.
	 */
	static String csv(String s) {
		if (s == null)
			return "";
		if (s.contains(";") || s.contains("\"") || s.contains("\n") || s.contains("\r"))
			return "\"" + s.replace("\"", "\"\"") + "\"";
		return s;
	}

	@TargetApi(Build.VERSION_CODES.Q)
	private Uri saveFile(InputStream inputStream, String type, String fileName, String path) throws IOException {
		Uri uri = null;
		OutputStream outstream = null;
		final ContentValues values;
		try {
			String dir = Environment.DIRECTORY_DOCUMENTS;
			// An empty path puts the file directly in Documents; getUri passes "resume", giving
			// Documents/resume.
			if (!TextUtils.isEmpty(path))
				dir += File.separator + path;
			values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, type);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
			values.put(MediaStore.MediaColumns.TITLE, "SomeName");
			// DATE_ADDED is given in seconds, DATE_TAKEN in milliseconds.
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
			ContentResolver resolver = ArchivActivity.this.getContentResolver();
			// Creates the row in the external files collection and returns its URI; the content is
			// written next.
			uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
			try {
				ParcelFileDescriptor pfd;
				try {
					pfd = getContentResolver().openFileDescriptor(uri, "w");
					FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
					// Copies in 4096-byte chunks until read returns -1. Errors in the copy are
					// only printed, so the method still carries on and returns a URI.
					byte[] buf = new byte[4096];
					int len;
					while ((len = inputStream.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.close();
					inputStream.close();
					pfd.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Values are cleared so the update only sets IS_PENDING to 0, which makes the
				// entry visible to other apps.
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				getContentResolver().update(uri, values, null, null);
				// This stream is opened only to check that the URI can be written; the finally
				// block closes it.
				outstream = resolver.openOutputStream(uri);
				if (outstream == null)
					throw new IOException("Failed to get output stream.");
			} catch (IOException e) {
				// Removes the half-made entry so no empty file stays listed.
				resolver.delete(uri,null,null);
				throw e;
			}
			return uri;
		} finally {
			if (outstream != null)
				outstream.close();
		}
	}

	/**
	 * Writes the CSV to this app's own Downloads folder, unless a file of that name already
	 * exists. It then adds to arrayList a MediaStore content URI from Android Q on, or a file URI
	 * below. The returned value is always the file URI, and createEmail ignores it.
	 */
	public Uri getUri(String filename, StringBuilder text) {
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
		FileWriter fileWritter;
		BufferedWriter bufferedWriter;
		if(!file.exists()) {
			Log.d("path", file.toString());
			try {
				fileWritter = new FileWriter(file);
				bufferedWriter = new BufferedWriter(fileWritter);
				// byte order mark
				bufferedWriter.write(65279);
				bufferedWriter.write(text.toString());
				bufferedWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			FileInputStream is = new FileInputStream(file);
			Uri u;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				u = saveFile(is, "text/csv", filename, "resume");
			} else {
				u = Uri.fromFile(file);
			}
			// The URI is added only when no exception occurred, so after a failure the mail
			// carries no attachment.
			arrayList.add(u);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Uri.fromFile(file);
	}

	/**
	 * This activity is not finished, so Back returns here and onResume reloads the list.
	 */
	public void btnStatClick(View v) {
		if (DataFound()) {
			Bundle bundle = new Bundle();
			bundle.putLong("testreihenid", aktID);
			Intent intent = new Intent(this, StatistikActivity.class).putExtras(bundle);
			startActivity(intent);
		}
	}
	
	public void btnDelClick(View v) {
		if (DataFound()) {
			AlertDialog.Builder dialogFrage = new AlertDialog.Builder(this);
			dialogFrage.setIcon(global.getIcon(2));
			dialogFrage.setTitle(getString(R.string.confirm));
			// The question quotes the description shown in txtBez, so the user sees which series
			// will go.
			dialogFrage.setMessage(String.format("%s \n %s", getString(R.string.realydel), txtBez.getText().toString()));
			dialogFrage.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// After the delete, LoadData rebuilds the list and clears the
							// selection, since aktID now names a missing row.
							global.dbHelper.delTestreihe(aktID);
							LoadData();
							dialog.dismiss();
						}
					});
			dialogFrage.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialogFrage.create().show();
		}
	}

	/**
	 * On return, onResume reloads the list with whatever global.search then holds.
	 */
	public void btnSearchClick(View v) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, SearchActivity.class).putExtras(bundle);
		startActivity(intent);
	}

	public void btnClearSearchClick(View v) {
		// An empty search hides the search bar in LoadData.
		global.search = "";
		LoadData();
	}

	public void btnStartClick(View v) {
		if (DataFound()) {
			// Any result above 0 opens capture, and "onlyone" is true only when it is exactly 1.
			// Zero or less sends the user to ConfigActivity with "error" set. Both paths finish
			// this activity.
			int okans = global.dbHelper.ConfigOK();
			if ( okans > 0) {
                Bundle bundle = new Bundle();
                bundle.putLong("testreihenid", aktID);
                bundle.putBoolean("onlyone", okans == 1);
                Intent intent = new Intent(this, ErfassungActivity.class).putExtras(bundle);
                startActivity(intent);
                finish();
			} else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("error", true);
                Intent intent = new Intent(this, ConfigActivity.class).putExtras(bundle);
				startActivity(intent);
				finish();
			}
		}
	}

	public void LoadData() {
		// A new adapter with a fresh cursor replaces the old one. The old cursor is closed only
		// after the swap, so the list never holds a closed cursor.
		Cursor cursor = global.dbHelper.getListeTestreihen(global.search);
		ToDoCursorAdapterTest todoAdapter = new ToDoCursorAdapterTest(this, cursor);
		ToDoCursorAdapterTest old = (ToDoCursorAdapterTest) lvItems.getAdapter();
		lvItems.setAdapter(todoAdapter);
		// The replaced list's cursor is closed.
		if (old != null)
			old.getCursor().close();
		// Sets the list's height so that all rows show inside the outer ScrollView.
		global.setListViewHeightBasedOnChildren(lvItems);

		aktID = 0;
		// Whether id 0 matches a row is up to getTestreihe; aktID stays 0 unless that cursor
		// yields a non-null _id.
		ShowData(0);

		// The search bar shows global.searchText only while a search is active.
		if (global.search.isEmpty()) {
			llSearch.setVisibility(View.GONE);
		} else {
			txtSearch.setText(global.searchText);
			llSearch.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fills the detail views for series id. When no row with a non-null _id is found, the views
	 * are blanked and aktID keeps its previous value.
	 */
	public void ShowData(long id) {
		Cursor cur;
		String bezeichnung;
		int idx;

		cur = global.dbHelper.getTestreihe(id);
		if ((cur.getCount() > 0) && (!cur.isNull(cur.getColumnIndex("_id")))) {
			idx = cur.getColumnIndex("_id");
			// getInt narrows the id to int before it is stored in the long field.
			aktID = cur.getInt(idx);

			idx = cur.getColumnIndex("bezeichnung");
			if (cur.getString(idx) != null)
				bezeichnung = cur.getString(idx);
			else
				bezeichnung = "";
			txtBez.setText(String.format("%s: %s", getString(R.string.desc), bezeichnung));

			idx = cur.getColumnIndex("datum");
			String datum = cur.getString(idx);
			txtDat.setText(String.format("%s: %s", getString(R.string.date), global.getDateShort(datum)));
			
			// getStat takes only the id, so the measurement type is set through the static
			// ConfigActivity.messtyp before each call. After ShowData it is left at Fest for other
			// code that reads it. Columns 0 to 4 of each result fill the Cnt, Min, Max, Avg and
			// Var views.
			ConfigActivity.messtyp = ConfigActivity.Messtyp.Eigewicht;
			// Each cursor is closed before the next one is opened.
			cur.close();
			cur = global.dbHelper.getStat(aktID);
			txtCntEg.setText(String.format("%d", cur.getInt(0)));
			txtMinEg.setText(String.format("%.2f", cur.getFloat(1)));
			txtMaxEg.setText(String.format("%.2f", cur.getFloat(2)));
			txtAvgEg.setText(String.format("%.2f", cur.getFloat(3)));
			txtVarEg.setText(String.format("%.2f", cur.getFloat(4)));

			ConfigActivity.messtyp = ConfigActivity.Messtyp.Eiklar;
			cur.close();
			cur = global.dbHelper.getStat(aktID);
			txtCntEk.setText(String.format("%d", cur.getInt(0)));
			txtMinEk.setText(String.format("%.2f", cur.getFloat(1)));
			txtMaxEk.setText(String.format("%.2f", cur.getFloat(2)));
			txtAvgEk.setText(String.format("%.2f", cur.getFloat(3)));
			txtVarEk.setText(String.format("%.2f", cur.getFloat(4)));

			ConfigActivity.messtyp = ConfigActivity.Messtyp.Haugh;
			cur.close();
			cur = global.dbHelper.getStat(aktID);
			txtCntHa.setText(String.format("%d", cur.getInt(0)));
			txtMinHa.setText(String.format("%.2f", cur.getFloat(1)));
			txtMaxHa.setText(String.format("%.2f", cur.getFloat(2)));
			txtAvgHa.setText(String.format("%.2f", cur.getFloat(3)));
			txtVarHa.setText(String.format("%.2f", cur.getFloat(4)));

			ConfigActivity.messtyp = ConfigActivity.Messtyp.Fest;
			cur.close();
			cur = global.dbHelper.getStat(aktID);
			txtCntFe.setText(String.format("%d", cur.getInt(0)));
			txtMinFe.setText(String.format("%.2f", cur.getFloat(1)));
			txtMaxFe.setText(String.format("%.2f", cur.getFloat(2)));
			txtAvgFe.setText(String.format("%.2f", cur.getFloat(3)));
			txtVarFe.setText(String.format("%.2f", cur.getFloat(4)));

		}
		else {
			txtBez.setText(getString(R.string.desc));
			txtDat.setText(getString(R.string.date));
			
			txtCntEg.setText("");
			txtMinEg.setText("");
			txtMaxEg.setText("");
			txtAvgEg.setText("");
			txtVarEg.setText("");

			txtCntEk.setText("");
			txtMinEk.setText("");
			txtMaxEk.setText("");
			txtAvgEk.setText("");
			txtVarEk.setText("");

			txtCntHa.setText("");
			txtMinHa.setText("");
			txtMaxHa.setText("");
			txtAvgHa.setText("");
			txtVarHa.setText("");

			txtCntFe.setText("");
			txtMinFe.setText("");
			txtMaxFe.setText("");
			txtAvgFe.setText("");
			txtVarFe.setText("");
		}
		// Closes the cursor still open: the last statistics cursor when a row was found, otherwise
		// the one from getTestreihe.
		cur.close();
	}
}
