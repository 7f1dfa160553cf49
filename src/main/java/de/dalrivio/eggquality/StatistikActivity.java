/*
 * Draws up to three line series of averages for one test series. For each measurement type it sets
 * ConfigActivity.messtyp, fetches a cursor from global.dbHelper.getStatChart and, if the cursor
 * has rows, lets AddSeries turn them into a coloured, labelled series. AddSeries reads both the
 * static messtyp and the curTestStat field, so both must be set before each call, and each cursor
 * is closed right after its series is added.
 */
package de.dalrivio.eggquality;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

public class StatistikActivity extends Activity {
	long testreihe=0;
	private Cursor curTestStat=null;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistik);
		global.setContext(this);
		Bundle extras = getIntent().getExtras();
		testreihe = extras.getLong("testreihenid");
		GraphView graph = findViewById(R.id.graph);
		  // AddSeries picks the label and colour from messtyp, so messtyp has to match the cursor
		  // fetched next.
		  ConfigActivity.messtyp = ConfigActivity.Messtyp.Eigewicht; 
		  curTestStat = global.dbHelper.getStatChart(testreihe);
		  if (curTestStat.getCount() > 0)
 		     graph.addSeries(AddSeries());
		  curTestStat.close();
		  curTestStat = null;
		  ConfigActivity.messtyp = ConfigActivity.Messtyp.Eiklar; 
		  curTestStat = global.dbHelper.getStatChart(testreihe);
		  if (curTestStat.getCount() > 0)
 		     graph.addSeries(AddSeries());
		  curTestStat.close();
		  curTestStat = null;
		  ConfigActivity.messtyp = ConfigActivity.Messtyp.Fest; 
		  curTestStat = global.dbHelper.getStatChart(testreihe);
		  if (curTestStat.getCount() > 0)
 		     graph.addSeries(AddSeries());
		  curTestStat.close();

		 graph.getLegendRenderer().setVisible(true);
		 graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);
 
	}
	/**
	 * Reads from the cursor's current row up to the end, plotting testreihenid on x and avg on y.
	 * The maximum point count passed to appendData is the cursor's row count, so no row is dropped
	 * from the series.
	 */
	public LineGraphSeries<DataPoint>  AddSeries() {
		  LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>();
		  String lbl="";
		  int col=0;
		  // A messtyp outside these three cases leaves an empty label and colour 0.
		  switch(ConfigActivity.messtyp){ 
		  case Eigewicht: {lbl = getString(R.string.kern); col = Color.YELLOW; break;}
		  case Fest: {lbl = getString(R.string.fest); col = Color.GREEN; break;}
		  case Eiklar: {lbl = getString(R.string.ekh); col = Color.RED; break;} 
 		  }	 
		  while (!curTestStat.isAfterLast()) {
				int TestReihenid = curTestStat.getInt(curTestStat.getColumnIndex("testreihenid"));
				float avg = curTestStat.getFloat(curTestStat.getColumnIndex("avg"));
				series.appendData(new DataPoint(TestReihenid, avg), false, curTestStat.getCount(), true);
				curTestStat.moveToNext();
		  }	
		  series.setTitle(lbl);
		  series.setColor(col);
	      series.setDrawDataPoints(true);
	      series.setDataPointsRadius(10);
	      series.setThickness(8);
	      series.setOnDataPointTapListener(new OnDataPointTapListener() {
	        @Override
	        public void onTap(Series series, DataPointInterface dataPoint) {
	          Toast.makeText(global.aktContext, "Series1: On Data Point clicked: "+dataPoint, Toast.LENGTH_SHORT).show();
	        }
	      });
	      return series;
	}

}
