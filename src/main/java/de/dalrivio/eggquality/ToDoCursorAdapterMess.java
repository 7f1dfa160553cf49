/*
 * Binds measurement rows from a Cursor to list rows. newView inflates listview_row_messung without
 * data, and bindView writes the running number from lfdnr along with up to four measured values.
 * Each value is formatted with its unit and shown only when its column is not null.
 */
package de.dalrivio.eggquality;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class ToDoCursorAdapterMess extends CursorAdapter { 

	    public ToDoCursorAdapterMess(Context context, Cursor cursor) { 
	        super(context, cursor, 0); 
	    }

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.listview_row_messung, parent, false);
		}
		  
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		    // Find fields to populate in inflated template
		    TextView tv_Nr = view.findViewById(R.id.Nr);
		    TextView tv_Kern = view.findViewById(R.id.KERN);
		    TextView tv_EKH = view.findViewById(R.id.EKH);
		    TextView tv_HAUGH = view.findViewById(R.id.HAUGH);
		    TextView tv_FEST = view.findViewById(R.id.FEST);
		    // Populate fields with extracted properties
		    tv_Nr.setTextSize(20f);
		    tv_Kern.setTextSize(20f);
		    tv_EKH.setTextSize(20f);
		    tv_HAUGH.setTextSize(20f);
		    tv_FEST.setTextSize(20f);
		    int black = context.getResources().getColor(R.color.black);
		    tv_Nr.setTextColor(black);
		    tv_Kern.setTextColor(black);
		    tv_EKH.setTextColor(black);
		    tv_HAUGH.setTextColor(black);
		    tv_FEST.setTextColor(black);
		     
		    tv_Nr.setText(cursor.getString(cursor.getColumnIndex("lfdnr")));
		    // Rows are recycled, so each value is cleared first. Otherwise a null column would
		    // show the value this view held for an earlier row.
		    tv_Kern.setText("");
		    tv_EKH.setText("");
		    tv_HAUGH.setText("");
		    tv_FEST.setText("");
		    if (!cursor.isNull(cursor.getColumnIndex("eigewicht")))
		    {
		       // String.format uses the default locale, so the decimal separator follows the
		       // device: 63.46 becomes "63.5 g" where a dot is used.
		       tv_Kern.setText(String.format("%.1f g",cursor.getFloat(cursor.getColumnIndex("eigewicht"))));
		     }
		    if (!cursor.isNull(cursor.getColumnIndex("ekh")))
		    {
				       tv_EKH.setText(String.format("%.2f mm",cursor.getFloat(cursor.getColumnIndex("ekh"))));
		    }
		    if (!cursor.isNull(cursor.getColumnIndex("haugh")))
		    {
		       // The Haugh value is shown with two decimals and no unit.
		       tv_HAUGH.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("haugh"))));
		    }
		    if (!cursor.isNull(cursor.getColumnIndex("fest")))
		    {
			   tv_FEST.setText(String.format("%.2f N",cursor.getFloat(cursor.getColumnIndex("fest"))));
		    }
		}
}
