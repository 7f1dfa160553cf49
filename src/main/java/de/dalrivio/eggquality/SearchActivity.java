/*
 * Collects up to four filters (description prefix, origin, from-date and to-date) and turns the
 * filled ones into an SQL condition in global.search, plus a readable summary in
 * global.searchText. Every field is also copied into static fields of ArchivActivity so the form
 * can be refilled on the next visit. The two date buttons open a picker through global, and a text
 * watcher on each button copies global.dateDB into the matching DB date field whenever the
 * button's text changes. CheckInput checks the input and builds the filter, and the screen closes
 * only when the filter is not empty.
 */
package de.dalrivio.eggquality;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.sql.Date;

public class SearchActivity extends Activity {
	private Button btnDateFrom;
	private Button btnDateTo;
	private TextView edDesc;
	private TextView edOrig;
	/**
	 * Dates in the form the query uses, where empty means no bound. Only the text watchers and
	 * LoadLastSearch set them; they are never read back from the button label.
	 */
	private String DBdateFrom = "";
	private String DBdateTo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setTitle(getString(R.string.search));
		global.setContext(this);
		CreateObjects();
		// ClearEdits and LoadLastSearch run before the watchers are attached, so their setText
		// calls do not overwrite DBdateFrom or DBdateTo with global.dateDB.
		ClearEdits();
		// If the previous run left a filter, the form is refilled from the values CheckInput saved
		// in ArchivActivity.
		if (!global.search.isEmpty()) {
			  LoadLastSearch();
		}
		btnDateFrom.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				DBdateFrom = global.dateDB;
			}
		});
		
		btnDateTo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				DBdateTo = global.dateDB;			}
		});
	}
	private void LoadLastSearch() {
		  DBdateFrom = ArchivActivity.OldDbDatFrom;
		  DBdateTo = ArchivActivity.OldDbDatTo;
		  btnDateFrom.setText(ArchivActivity.OldDatFrom);
		  btnDateTo.setText(ArchivActivity.OldDatTo);
		  edDesc.setText(ArchivActivity.OldDesc);
		  edOrig.setText(ArchivActivity.OldOrig);			
	}
	private void CreateObjects() {
		btnDateFrom = findViewById(R.id.btnDateFrom);
		btnDateTo = findViewById(R.id.btnDateTo);
		edDesc = findViewById(R.id.edBezTest);
		edOrig = findViewById(R.id.edHerkunftTest);
	}

	public void btnDateFromClick(View view) {
		global.ShowDateDialog(btnDateFrom);
	}
	
	public void btnClearSearchClick(View view) {
		ClearEdits();
	}
	public void ClearEdits() {
		global.setCurrentDateOnView(btnDateFrom);
		global.setCurrentDateOnView(btnDateTo);
		btnDateFrom.setText(getString(R.string.datefrom));
		btnDateTo.setText(getString(R.string.dateto));
		// These resets must come after the setText calls above. Once the watchers exist, those
		// calls copy global.dateDB into the DB dates, and clearing afterwards leaves both bounds
		// unset.
		DBdateFrom = "";
		DBdateTo = "";
		edDesc.setText("");
		edOrig.setText("");
	}

	public void btnDateToClick(View view) {
		global.ShowDateDialog(btnDateTo);
	}
	
	
	public boolean CheckInput() {
		// Eingaben prüfen
		global.search = "";
		global.searchText = "";
		// Empty entries are kept too, so the next call restores no stale criterion.
		ArchivActivity.OldDesc = edDesc.getText().toString();
		ArchivActivity.OldOrig = edOrig.getText().toString();
		// The description is matched as a prefix (trailing %), while the origin below is matched
		// against its whole text with no wildcard added.
		if (!edDesc.getText().toString().isEmpty()) {
			// escape quotes for the SQL literal
			global.search = "bezeichnung LIKE '"+ArchivActivity.OldDesc.replace("'", "''")+"%' AND ";
  		    global.searchText = String.format("\'%s:%s\'",getString(R.string.desc),ArchivActivity.OldDesc);
		}
		if (!edOrig.getText().toString().isEmpty()) {
			global.search = String.format ("%s herkunft like '%s' AND ",global.search,ArchivActivity.OldOrig.replace("'", "''"));
  		    global.searchText = String.format("%s \'%s:%s\'",global.searchText,getString(R.string.orig),ArchivActivity.OldOrig);
		}
		// Button labels and DB dates are stored even when empty, just like the text fields above.
		ArchivActivity.OldDatFrom = btnDateFrom.getText().toString();
	    ArchivActivity.OldDbDatFrom = DBdateFrom;
		if (!DBdateFrom.isEmpty()) {
			ArchivActivity.OldDbDatFrom = DBdateFrom;
			global.search = String.format("%s datum >= '%s' AND ",global.search,ArchivActivity.OldDbDatFrom); 
  		    global.searchText = String.format("%s \'%s >= %s\'",global.searchText,getString(R.string.datefrom),ArchivActivity.OldDbDatFrom);

		}
		ArchivActivity.OldDatTo = btnDateTo.getText().toString();
	    ArchivActivity.OldDbDatTo = DBdateTo;
		if (!DBdateTo.isEmpty()) {
			ArchivActivity.OldDbDatTo = DBdateTo;
			global.search = String.format("%s datum <= '%s' AND ",global.search,ArchivActivity.OldDbDatTo);  
  		    global.searchText = String.format("%s \'%s <= %s\'",global.searchText,getString(R.string.dateto),ArchivActivity.OldDbDatTo);
		}
		// Each criterion ends with " AND ", so an empty string here means no field was filled, and
		// the error dialog is shown instead.
		if (!global.search.isEmpty()) {
			if (!DBdateFrom.isEmpty() && !DBdateTo.isEmpty()) {
				// Date.valueOf needs the yyyy-[m]m-[d]d form. If the from-date is later than the
				// to-date, the whole filter is discarded after the dialog.
				Date fr = Date.valueOf(DBdateFrom);  
				Date to = Date.valueOf(DBdateTo);  
				if (fr.getTime() > to.getTime()) { 
					global.ShowDialog(getString(R.string.error), getString(R.string.wrongdate),2);
					global.search ="";
				}
			}
			if (!global.search.isEmpty()) {
			  // Cutting four characters drops the final "AND " of the last criterion, so
			  // "bezeichnung LIKE 'x%' AND " becomes "bezeichnung LIKE 'x%' " with a trailing
			  // space.
			  global.search = global.search.substring(0,global.search.length()-4);				
			}		
		} else {
			global.ShowDialog(getString(R.string.error), getString(R.string.nosearch),2);
		}
		// Returns true only when a valid filter was built, and btnSearchClick closes the screen
		// only in that case.
		return (!global.search.isEmpty());
	}

	public void btnSearchClick(View view) {
		if (CheckInput()) {
			this.finish();
		}
	}

	public void btnCloseClick(View view) {
		// Clearing the filter means nothing from this screen remains as a criterion when it is
		// closed without searching.
		global.search ="";
		finish();
	}
	
}
