package de.dalrivio.eggquality;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Fills one test series row. The cursor needs _id, datum, legedatum, bezeichnung and bemerkung.
 */
public class ToDoCursorAdapterTest extends CursorAdapter {
	public ToDoCursorAdapterTest(Context context, Cursor cursor) {
		super(context, cursor, 0);
	}

	// The newView method is used to inflate a new view and return it,
	// you don't bind any data to the view at this point.
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.listview_row_testreihe, parent, false);
	}

	// The bindView method is used to bind all data to a given view
	// such as setting the text on a TextView.
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Find fields to populate in inflated template
		TextView tv_Nr = view.findViewById(R.id.Nr);
		TextView tv_Datum = view.findViewById(R.id.Datum);
		TextView tv_Legedatum = view.findViewById(R.id.Legedatum);
		TextView tv_Bezeichnung = view.findViewById(R.id.Bezeichnung);
		TextView tv_Bemerkung = view.findViewById(R.id.Bemerkung);
		// Populate fields with extracted properties
		tv_Nr.setTextSize(20f);
		tv_Datum.setTextSize(20f);
		tv_Legedatum.setTextSize(20f);
		tv_Bezeichnung.setTextSize(20f);
		tv_Bemerkung.setTextSize(20f);
		int black = context.getResources().getColor(R.color.black);
		tv_Nr.setTextColor(black);
		tv_Datum.setTextColor(black);
		tv_Legedatum.setTextColor(black);
		tv_Bezeichnung.setTextColor(black);
		tv_Bemerkung.setTextColor(black);

		// The number shown is the row's _id, the same column CursorAdapter needs for item ids.
		tv_Nr.setText(cursor.getString(cursor.getColumnIndex("_id")));
		tv_Datum.setText(cursor.getString(cursor.getColumnIndex("datum")));
		// Shown as stored, without reformatting; TestreiheActivity writes it as yyyy-mm-dd.
		tv_Legedatum.setText(cursor.getString(cursor.getColumnIndex("legedatum")));
		tv_Bezeichnung.setText(cursor.getString(cursor.getColumnIndex("bezeichnung")));
		tv_Bemerkung.setText(cursor.getString(cursor.getColumnIndex("bemerkung")));

	}
}
