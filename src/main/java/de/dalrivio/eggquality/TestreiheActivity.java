/*
 * Edits one test series record (origin, description, breed, operator, remark and laying date) and
 * saves it through global.dbHelper.insertTestreihe. A positive testreihenid extra makes ShowData
 * load that row into the fields, while zero or less starts a blank form with today's date. The
 * date is held in year, month (zero-based, as in Calendar) and day, and setDat turns it into the
 * button label and the yyyy-mm-dd value that is saved. One save button returns to ArchivActivity;
 * the other goes on to ErfassungActivity, or to ConfigActivity when the configuration check fails.
 */
package de.dalrivio.eggquality;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TestreiheActivity extends Activity {
	private int year;
	private int month;
	private int day;
	/**
	 * Both date strings are static, so they are shared by all instances of this screen and keep
	 * the last formatted date.
	 */
	private static String Legedatum;
	private static String LegedatumDB;
	private Button btnLegedatum; 
	private EditText edHerkunft;
	private EditText edBezeichnung;
	private EditText edRasse;
	private EditText edBediener;
	private EditText edBemerkung;
	private DatePickerDialog LegedatumDialog;
	private long testreihe;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testreihe);
		global.setContext(this);
		Bundle extras = getIntent().getExtras();
		testreihe = extras.getLong("testreihenid");
		edBezeichnung = findViewById(R.id.edBezeichnung);
		edHerkunft = findViewById(R.id.edHerkunft);
		edRasse = findViewById(R.id.edRasse);
		edBediener = findViewById(R.id.edBediener);
		edBemerkung = findViewById(R.id.edBemerkung);
		btnLegedatum = findViewById(R.id.btnLegedtaum);
		 
		setCurrentDateOnView();
		ShowData();
	}
	
	public void setCurrentDateOnView() {  
		final Calendar c = Calendar.getInstance(); 
		year = c.get(Calendar.YEAR); 
		month = c.get(Calendar.MONTH); 
		day = c.get(Calendar.DAY_OF_MONTH); 
		setDat();

	}
	/**
	 * The label has no padding, but the stored form is zero-padded: month index 2 and day 5 give
	 * "5.3." in the label and "-03-05" in LegedatumDB.
	 */
	public void setDat() {
		// set date into Button  

		Legedatum = String.valueOf(day)+"."+String.valueOf(month+1)+"."+String.valueOf(year);
		LegedatumDB = String.format("%d-%02d-%02d",year,month+1, day);  
		btnLegedatum.setText(Legedatum); 

	}

	/**
	 * Always returns true. It resets year, month and day to today but leaves LegedatumDB alone, so
	 * the saved value is still the date shown on the button, while the next picker opens at today.
	 */
	public boolean CheckInput() {
		// Eingaben prüfen
		final Calendar c = Calendar.getInstance(); 
		year = c.get(Calendar.YEAR); 
		month = c.get(Calendar.MONTH); 
		day = c.get(Calendar.DAY_OF_MONTH); 
		return true;
	}
	
	public void ClearEdits() {
		// A new series empties the form and resets the date to today, while an existing one has
		// its stored values reloaded instead.
		if (testreihe<=0) {
		  edBezeichnung.setText("");
		  edHerkunft.setText("");
		  edRasse.setText("");
		  edBediener.setText("");
		  edBemerkung.setText("");
		  setCurrentDateOnView();
		  edBezeichnung.requestFocus();
		} else {
		  ShowData();
		}
	}
	
	public void btnSpeichernEndeClick(View view) {
		if (CheckInput()) {
			JSONObject testdata = new JSONObject();
			try {
					testdata.put("testreihenid", testreihe);
					testdata.put("herkunft", edHerkunft.getText().toString());
					testdata.put("bezeichnung", edBezeichnung.getText().toString());
					testdata.put("rasse", edRasse.getText().toString());
					testdata.put("bediener", edBediener.getText().toString());
					testdata.put("bemerkung", edBemerkung.getText().toString());
					testdata.put("legedatum", LegedatumDB);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The id returned by the insert replaces testreihe, and the archive is then opened
			// with an empty bundle.
			testreihe = global.dbHelper.insertTestreihe(testdata);  
		    Bundle bundle = new Bundle();	 
		    startActivity(new Intent (this, ArchivActivity.class).putExtras(bundle)); 
		    finish(); 
		}
	}


	public void btnSpeichernStartClick(View view) {
		if (CheckInput()) {
			JSONObject testdata = new JSONObject();
			try {
					testdata.put("testreihenid", testreihe);
					testdata.put("herkunft", edHerkunft.getText().toString());
					testdata.put("bezeichnung", edBezeichnung.getText().toString());
					testdata.put("rasse", edRasse.getText().toString());
					testdata.put("bediener", edBediener.getText().toString());
					testdata.put("bemerkung", edBemerkung.getText().toString());
					testdata.put("legedatum", LegedatumDB);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			testreihe = global.dbHelper.insertTestreihe(testdata);  
			// A non-positive id means the insert produced no record, and nothing further happens.
			if (testreihe > 0) { 
				int rc = global.dbHelper.ConfigOK();
				// A result above zero lets measuring start, and a result of exactly 1 is passed on
				// as the onlyone flag.
				if (rc > 0) {
		            Bundle bundle = new Bundle();	 
		            bundle.putLong("testreihenid",testreihe);
		            bundle.putBoolean("onlyone",(rc==1));
		            startActivity(new Intent (this, ErfassungActivity.class).putExtras(bundle)); 
					finish(); 
				} else {
		        	Bundle bundle = new Bundle();	 
        		    bundle.putBoolean("error",true);
        		    // This screen is not finished here, so it stays open beneath the configuration
        		    // screen.
        		    startActivity(new Intent (this, ConfigActivity.class).putExtras(bundle));
				}
			}
		}
	}
	
	public void btnLegedatumClick(View view) {
		 // The picker opens at the date currently held in year, month and day.
		 LegedatumDialog = new DatePickerDialog(this, datePickerListener, year, month, day);
		    LegedatumDialog.show();
	}
	
	public void btnLoeschenClick(View view) {
		ClearEdits();
	}
	
	public void btnAbbruchClick(View view) {
		finish();
	}
	

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {  
		@Override  
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) { 
			// selectedMonth is zero-based like Calendar.MONTH, so it is stored as is, and setDat
			// adds one when formatting.
			year = selectedYear; 
			month = selectedMonth; 
			day = selectedDay;
			setDat();
		}  
	};
	/**
	 * Loads an existing series, or finishes if not exactly one row is found. ShowData calls
	 * ClearEdits only when testreihe is not positive, and ClearEdits calls ShowData only when it
	 * is, so the two never loop.
	 */
	public void ShowData() {
		if (testreihe>0) {
			Cursor curTesttreihe = global.dbHelper.getTestreihe(testreihe);
			// Test->Button etc. mit Daten füllen
			if (curTesttreihe.getCount()==1) {
			   edHerkunft.setText(curTesttreihe.getString(curTesttreihe.getColumnIndex("herkunft")));
  			   edRasse.setText(curTesttreihe.getString(curTesttreihe.getColumnIndex("rasse")));
			   edBediener.setText(curTesttreihe.getString(curTesttreihe.getColumnIndex("bediener")));
			   edBemerkung.setText(curTesttreihe.getString(curTesttreihe.getColumnIndex("bemerkung")));
			   edBezeichnung.setText(curTesttreihe.getString(curTesttreihe.getColumnIndex("bezeichnung")));
			   String ld = curTesttreihe.getString(curTesttreihe.getColumnIndex("legedatum"));
			   // yyyy-mm-dd
			   String[] tokens = ld.split("-"); 
			   year = Integer.valueOf( tokens[0] );
			   // Calendar months are zero-based
			   month = Integer.valueOf( tokens[1] ) - 1;
			   day = Integer.valueOf( tokens[2] );
			   
			   setDat();
			   setTitle(getString(R.string.testedit));
			   
			} else finish();
			curTesttreihe.close();
		} 
		else {
			this.ClearEdits();
			 setTitle(getString(R.string.testnew));
		} 
	}
}
