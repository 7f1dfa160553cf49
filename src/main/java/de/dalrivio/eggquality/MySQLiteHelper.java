/*
 * Stores egg-quality test series, their individual measurements and the measuring-device settings
 * in a local SQLite database, and also reads and writes hen, scoring-parameter, settings and
 * master-data tables that the later methods address by name. The open-helper callbacks create the
 * three core tables and seed one device row per measurement kind. Callers pass JSON objects to the
 * insert methods; the insert methods update an existing row when the JSON carries a nonzero id and
 * insert otherwise. The query methods return cursors that the caller must close, and most are
 * already moved to their first row. Upload bookkeeping pairs readers of rows flagged unsent or
 * changed with setters that clear those flags.
 */
package de.dalrivio.eggquality;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Raising this number runs onUpgrade on existing installs, which drops every table and
     * recreates them empty, so all stored series and measurements are lost.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "eggquality.db";

    private static final String CREATE_TESTREIHEN = "CREATE TABLE testreihen ( _id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL,datum DATE DEFAULT CURRENT_DATE, legedatum DATE DEFAULT NULL, bezeichnung VARCHAR DEFAULT NULL, herkunft VARCHAR DEFAULT NULL, rasse VARCHAR DEFAULT NULL, bediener VARCHAR DEFAULT NULL,bemerkung VARCHAR DEFAULT NULL)";
    /**
     * zeitstempel defaults to local time, not UTC, which is why getAnzMesswerte compares it
     * against date('now','localtime').
     */
    private static final String CREATE_MESSWERTE = "CREATE TABLE messwerte (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,testreihenid INTEGER NOT NULL , lfdnr INTEGER NOT NULL , eigewicht FLOAT DEFAULT NULL,ekh FLOAT DEFAULT NULL,haugh FLOAT DEFAULT NULL,fest FLOAT DEFAULT NULL,zeitstempel DATETIME DEFAULT (datetime('now','localtime')));";
    /**
     * id is not a primary key; rows are addressed by the fixed values seeded in SetDefaultMinMax,
     * which getDev and setDev look up through the measurement type's value.
     */
    private static final String CREATE_GERAETE = "CREATE TABLE geraete ( id INTEGER DEFAULT NULL,bezeichnung VARCHAR DEFAULT NULL, macadresse VARCHAR DEFAULT NULL, macname VARCHAR DEFAULT NULL, min INTEGER DEFAULT 0, max INTEGER DEFAULT 0,aktiv INTEGER DEFAULT 0);";

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TESTREIHEN);
        db.execSQL(CREATE_MESSWERTE);
        db.execSQL(CREATE_GERAETE);
        // Seeding happens inside onCreate, so it also runs after every upgrade, because onUpgrade
        // ends by calling onCreate.
        SetDefaultMinMax(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MySQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "  + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS testreihen");
        db.execSQL("DROP TABLE IF EXISTS messwerte");
        db.execSQL("DROP TABLE IF EXISTS geraete");
        onCreate(db);
    }

    /**
     * Seeds device rows 1, 2 and 3 with an empty MAC address and aktiv 0, so ConfigOK reports 0
     * until setDev stores an address and activates a device; the min/max pairs are 25–80 for id 1,
     * 0–0 for id 2 and 1–13 for id 3.
     */
    public void SetDefaultMinMax(SQLiteDatabase db) {
        String SetDefSQL = "INSERT INTO geraete (id,bezeichnung,macadresse,macname,min,max,aktiv) VALUES (";
        db.execSQL(SetDefSQL + "1,'kern','','',25,80,0)");
        db.execSQL(SetDefSQL + "2,'fest','','',0,0,0)");
        db.execSQL(SetDefSQL + "3,'ekh','','',1,13,0)");
    }

    /**
     * Each value field is optional: a missing key is only logged, so on update that column keeps
     * its stored value and on insert it stays NULL. A missing or zero _id inserts a new row and
     * returns the rowid from db.insert (-1 if the insert fails); any other _id updates that row
     * and returns it unchanged.
     */
    public long insertMesswert(JSONObject json) {

        SQLiteDatabase db = this.getWritableDatabase();

        double dwert;
        long id;
        long lfdnr;
        int testreihenid;
        ContentValues values = new ContentValues();

        try {
            dwert = json.getDouble("eigewicht");
            values.put("eigewicht",dwert);
        } catch (JSONException e) {e.printStackTrace();}

        try {
            dwert = json.getDouble("ekh");
            values.put("ekh",dwert);
        } catch (JSONException e) {e.printStackTrace();}

        try {
            dwert = json.getDouble("haugh");
            values.put("haugh",dwert);
        } catch (JSONException e) {e.printStackTrace();}

        try {
            dwert = json.getDouble("fest");
            values.put("fest",dwert);
        } catch (JSONException e) {e.printStackTrace();}

        try {id = json.getInt("_id");} catch (JSONException e) {e.printStackTrace(); id = 0;}

        // Only new rows get a running number, taken as one past the highest lfdnr of the same
        // series; an update never renumbers a row.
        if (id == 0) {
            try {testreihenid = json.getInt("testreihenid");} catch (JSONException e) {e.printStackTrace(); testreihenid = 0;}
            lfdnr = getNextLfdnr(testreihenid);
            values.put("lfdnr",lfdnr);
            values.put("testreihenid",testreihenid);
            id = db.insert("messwerte", null, values);
        } else {
            db.update("messwerte",values,"_id=?",new String[]{Long.toString(id)});
            // Only the update path recomputes haugh, so it overrides any haugh sent in the JSON
            // whenever weight and albumen height are both stored; an inserted row keeps the haugh
            // from the JSON.
            CalcHaugh(id);
        }

        Log.d("dbinsert","id=" + id);

        return id;
    }

    /**
     * Rewrites the haugh column of one measurement from its stored egg weight (column 0) and
     * albumen height (column 1), and leaves the row untouched if either is NULL or the id does not
     * exist.
     */
    public void CalcHaugh(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c;

        c = db.rawQuery(String.format("SELECT eigewicht,ekh FROM messwerte where _id=%d",id),null);
        c.moveToFirst();

        if (c.getCount() == 1) {
            if ((!c.isNull(c.getColumnIndex("eigewicht"))) && (!c.isNull(c.getColumnIndex("ekh")))) {
                double dwert = c.getFloat(0);
                // Haugh unit from albumen height and egg weight
                double haugh = 100 * Math.log(c.getFloat(1) - (1.7 * Math.exp(0.37f * Math.log(dwert))) + 7.6f) / Math.log(10);
                ContentValues values = new ContentValues();
                values.put("haugh", haugh);
                db.update("messwerte", values, "_id=?", new String[]{Long.toString(id)});
            }
        }
        c.close();
    }

    /**
     * For a series with running numbers 1 to 4 max() is 4 and the result is 5. For a series
     * without rows max() yields NULL, which getInt reads as 0, so the first measurement gets 1,
     * the same value the catch branch returns.
     */
    public long getNextLfdnr(long testreihenid) {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c;

        c = db.rawQuery(String.format("SELECT max(lfdnr) FROM messwerte where testreihenid=%d",testreihenid),null);
        c.moveToFirst();
        try {
            return (c.getInt(0)+1) ;
        } catch (Exception e) {
            return 1;
        } finally {
            c.close();
        }
    }

    /**
     * Text fields are optional and are only set when present. legedatum is skipped when empty so
     * the column keeps its NULL default, and datum is filled by the table default on insert. A
     * missing or zero testreihenid inserts; any other value updates that series.
     */
    public long insertTestreihe(JSONObject json) {

        SQLiteDatabase db = this.getWritableDatabase();

        long id;
        ContentValues values = new ContentValues();

        try {values.put("bezeichnung",json.getString("bezeichnung"));} catch (JSONException e) {e.printStackTrace();}
        try {values.put("herkunft",json.getString("herkunft"));} catch (JSONException e) {e.printStackTrace();}
        try {values.put("rasse",json.getString("rasse"));} catch (JSONException e) {e.printStackTrace();}
        try {values.put("bediener",json.getString("bediener"));} catch (JSONException e) {e.printStackTrace();}
        try {values.put("bemerkung",json.getString("bemerkung"));} catch (JSONException e) {e.printStackTrace();}
        try {if (!json.getString("legedatum").isEmpty()) {values.put("legedatum",json.getString("legedatum"));}} catch (JSONException e) {e.printStackTrace();}

        try {id = json.getInt("testreihenid");} catch (JSONException e) {e.printStackTrace(); id = 0;}

        if (id == 0) {
            id = db.insert("testreihen", null, values);
        } else {
            db.update("testreihen",values,"_id=?",new String[]{Long.toString(id)});
        }

        Log.d("dbinsert","id=" + id);

        return id;
    }

    /**
     * Removes the series row and then every measurement that points to it, so no orphaned
     * measurements remain for that id.
     */
    public void delTestreihe(long id) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("testreihen","_id=?", new String[] {Long.toString(id)});
        db.delete("messwerte","testreihenid=?", new String[] {Long.toString(id)});

    }

    /**
     * filter is a raw SQL condition without the WHERE keyword and must not be null; an empty
     * string returns all series. Results are newest first, and the cursor is already on its first
     * row and must be closed by the caller.
     */
    public Cursor getListeTestreihen(String filter) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL;

        if (!filter.isEmpty()) filter = "WHERE " + filter;

        sSQL = "SELECT * FROM testreihen " + "%s order by _id desc";
        Cursor c = db.rawQuery(String.format(sSQL,filter),null);
        c.moveToFirst();

        return c;
    }

    /**
     * Returns a cursor with at most one row, already positioned on it; when the id is unknown the
     * cursor is empty and moveToFirst has returned false.
     */
    public Cursor getTestreihe(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL;

        sSQL = "SELECT * FROM testreihen where _id=%d";
        Cursor c = db.rawQuery(String.format(sSQL,id),null);
        c.moveToFirst();

        return c;
    }

    /**
     * Lists one series' measurements newest first, with the cursor already on its first row.
     */
    public Cursor getListeMesswerte(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL;

        sSQL = "SELECT * FROM messwerte where testreihenid=%d order by _id desc";
        Cursor c = db.rawQuery(String.format(sSQL,id),null);
        c.moveToFirst();

        return c;
    }

    /**
     * Each measurement comes with its series columns through a LEFT JOIN, so the filter may use
     * the aliases m and t. Rows are ordered by series, newest first, and within a series by
     * measurement, newest first.
     */
    public Cursor getEmailData(String filter) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL;

        if (!filter.isEmpty()) filter = "WHERE " + filter;

        sSQL = "SELECT m.*,t.* FROM messwerte m LEFT JOIN testreihen t on t._id = m.testreihenid  " + "%s order by t._id desc,m._id desc";
        Cursor c = db.rawQuery(String.format(sSQL,filter),null);
        c.moveToFirst();

        return c;
    }

    /**
     * The averaged column follows the global ConfigActivity.messtyp rather than the argument. The
     * result has one row per series that has at least one non-NULL value, ordered by series id.
     */
    public Cursor getStatChart(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL;

        String sWhere = "";
        switch (ConfigActivity.messtyp) {
             case Eigewicht:sWhere = "eigewicht";break;
             case Fest:sWhere = "fest";break;
             case Eiklar:sWhere = "ekh";break;
             case Haugh:sWhere = "haugh";break;
        }

        sSQL = "SELECT testreihenid,avg(%s) as avg FROM messwerte where %s is not NULL GROUP BY testreihenid ORDER BY testreihenid";
        Cursor c = db.rawQuery(String.format(sSQL,sWhere,sWhere),null);
        c.moveToFirst();

        return c;
    }

    /**
     * Statistics cover only non-NULL values of the column selected by ConfigActivity.messtyp in
     * the given series. The fifth column is the population variance as mean of squares minus
     * squared mean; for values 2 and 4 it is 20/2 − 3·3 = 1.
     */
    public Cursor getStat(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL;

        String sWhere = "";
        switch (ConfigActivity.messtyp) {
            case Eigewicht:sWhere = "eigewicht";break;
            case Fest:sWhere = "fest";break;
            case Eiklar:sWhere = "ekh";break;
            case Haugh:sWhere = "haugh";break;
        }

        sSQL = "SELECT count(*),min(%s),max(%s),avg(%s),sum(%s*%s)/Count(%s)-Avg(%s)*Avg(%s) FROM messwerte where testreihenid=%d AND %s is not NULL ";
        Cursor c = db.rawQuery(String.format(sSQL,sWhere,sWhere,sWhere,sWhere,sWhere,sWhere,sWhere,sWhere,id,sWhere),null);
        c.moveToFirst();

        return c;
    }

    /**
     * Selects the device row whose id equals the measurement type's value.
     */
    public Cursor getDev(ConfigActivity.Messtyp art) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL;

        sSQL = "SELECT * FROM geraete where id=%d";
        Cursor c = db.rawQuery(String.format(sSQL,art.value),null);
        c.moveToFirst();

        return c;
    }

    /**
     * Returns the next active device after akt in ascending id order, wrapping to the lowest
     * active id. With ids 1 and 3 active, akt 1 gives 3 and akt 3 gives 1. Every wrap, and akt 0,
     * also resets ErfassungActivity.aktID to 0. When no device is active the result is 0. The
     * value 0 works as a "none found" marker because device ids start at 1.
     */
    public int getNextDev(int akt) {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c;

        int id = 0;
        int fid = 0;

        c = db.rawQuery("SELECT id FROM geraete where aktiv = 1 order by id asc LIMIT 1",null);
        c.moveToFirst();
        try {fid = c.getInt(0);} catch (Exception e) {fid = 0;}

        if (akt == 0) {
            ErfassungActivity.aktID = 0L;
        } else {
            c.close();
            c = db.rawQuery(String.format("SELECT id FROM geraete where aktiv = 1 AND id >%d order by id asc LIMIT 1",akt),null);
            c.moveToFirst();
            try {id = c.getInt(0);} catch (Exception e) {id = 0;}

            // no further active device: start again with the first one
            if ((id == 0)) {
                ErfassungActivity.aktID = 0L;
            } else {
                fid = id;
            }
        }
        c.close();

        return fid;
    }

    /**
     * Only the keys present in the JSON are written, so a partial object changes only those
     * columns. The Boolean for aktiv is bound as 1 or 0, which is the form that ConfigOK and
     * getNextDev compare against.
     */
    public void setDev(ConfigActivity.Messtyp art,JSONObject json) {

        SQLiteDatabase db = this.getWritableDatabase();
        int min;
        int max;
        boolean aktiv;
        String macadr;
        String macname;
        ContentValues values = new ContentValues();

        try {macadr = json.getString("macadresse");values.put("macadresse",macadr);} catch (JSONException e) {e.printStackTrace();}
        try {macname = json.getString("macname");values.put("macname",macname);} catch (JSONException e) {e.printStackTrace();}
        try {aktiv = json.getBoolean("aktiv");values.put("aktiv",aktiv);} catch (JSONException e) {e.printStackTrace();}
        try {min = json.getInt("min");values.put("min",min);} catch (JSONException e) {e.printStackTrace();}
        try {max = json.getInt("max");values.put("max",max);} catch (JSONException e) {e.printStackTrace();}

        db.update("geraete",values,"id=?",new String[] {Long.toString(art.value)});
    }

    /**
     * Counts devices that are active and have a non-empty MAC address; a NULL address also fails
     * the <> comparison. A result of 0 means no device is usable.
     */
    public int ConfigOK() {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c;
        int erg;

        c = db.rawQuery("SELECT count(*) FROM geraete where macadresse <> '' AND aktiv = 1",null);
        c.moveToFirst();
        try {erg = c.getInt(0);} catch (Exception e) {erg = 0;}
        c.close();

        return erg;
    }

    /**
     * Gives one past the highest erfassung_id. When the query yields NULL, getInt reads it as 0,
     * and the catch branch also returns 0.
     */
    public int getNextErfassung_id(){

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c;
        int erg;

        c = db.rawQuery("SELECT max(erfassung_id) + 1 FROM messwerte",null);
        c.moveToFirst();
        try {erg = c.getInt(0);} catch (Exception e) {erg = 0;}

        return erg;
    }

    /**
     * True when the table holds at least one row.
     */
    public boolean getHuehnerliste() {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM huehner",null);
        c.moveToFirst();

        return (c.getCount() > 0);
    }

    /**
     * Returns only rows flagged as changed; setHuehnerlisteGesendet clears that flag once they
     * have been transferred.
     */
    public Cursor getSendHuehnerliste() {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM huehner where geaendert=1",null);
        c.moveToFirst();

        return c;
    }

    /**
     * Parameter rows with parameter_id 0 or below are excluded from the list for a scoring
     * feature.
     */
    public Cursor getBonitur(int merkmal_id) {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(String.format("SELECT * FROM boniturparameter where merkmal_id=%d and parameter_id>0",merkmal_id),null);
        c.moveToFirst();

        return c;
    }

    /**
     * The first argument is the parameter id and the second the feature id, in the reverse order
     * from the WHERE clause.
     */
    public Cursor getMinMaxBoni(int id,int merkmal_id) {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(String.format("SELECT minimum,maximum FROM boniturparameter where merkmal_id=%d and parameter_id=%d",merkmal_id,id),null);
        c.moveToFirst();

        return c;
    }

    /**
     * Because of count(*) the query always yields exactly one row even for an empty table. The
     * third column tells whether any settings exist, and the other columns come from some settings
     * row.
     */
    public Cursor getEinstellungen() {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT geraet_id,host,count(*),timeout FROM einstellungen",null);
        c.moveToFirst();

        return c;
    }

    /**
     * Unsent rows are ordered by capture id and then by row id, so rows of one capture stay
     * together.
     */
    public Cursor getMesswerte() {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM messwerte where gesendet=0 order by erfassung_id asc, _id asc",null);
        c.moveToFirst();
        return c;
    }

    /**
     * With buchtenid 0 it counts today's rows for one animal. Otherwise it counts today's distinct
     * captures for the pen, because GROUP BY collapses each erfassung_id into one row: two
     * captures of three rows each give 2.
     */
    public int getAnzMesswerte(int buchtenid,int tierid) {

        SQLiteDatabase db = this.getWritableDatabase();
        String sql;
        String where;

        if (buchtenid == 0) {
            where = String.format("tier_id=%d",tierid);
        } else {
            where = String.format("buchten_id=%d GROUP BY erfassung_id",buchtenid);
        }
        // zeitstempel is stored in local time, so today is taken in local time as well.
        sql = "SELECT * FROM messwerte where date(zeitstempel)=date('now','localtime') AND %s";
        Cursor c = db.rawQuery(String.format(sql,where),null);
        c.moveToFirst();
        try {return c.getCount();} catch (Exception e) {return 0;}

    }

    /**
     * Unlike most readers, this cursor is not moved to its first row, so callers must position it
     * themselves. For boniturmerkmale only ids below 20 are returned.
     */
    public Cursor getStamm(String tabelle) {

        SQLiteDatabase db = this.getWritableDatabase();

        if ("boniturmerkmale".equals(tabelle)) {
            String sql = "SELECT _id,bezeichnung FROM %s where _id < 20";
            return db.rawQuery(String.format(sql,tabelle),null);
        } else {
            return db.rawQuery("SELECT _id,bezeichnung FROM "+ tabelle,null);
        }
    }

    /**
     * Returns -1 when the count cannot be read.
     */
    public int getAnzHuehner() {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT count(*) FROM huehner",null);
        c.moveToFirst();
        try {return c.getInt(0);} catch (Exception e) {return -1;}
    }

    /**
     * Counts unsent captures, not rows, by grouping on erfassung_id in the named table.
     */
    public int getAnzMess(String tabelle) {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM "+ tabelle + " where gesendet = 0 group by erfassung_id",null);
        c.moveToFirst();
        try {return c.getCount();} catch (Exception e) {return 0;}
    }

    public int getAnzSync() {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT count(*) FROM huehner where geaendert = 1",null);
        c.moveToFirst();
        try {return c.getInt(0);} catch (Exception e) {return -1;}
    }

    /**
     * last_insert_rowid() refers to the latest insert on this connection, so the call is only
     * meaningful right after an insert made through this helper.
     */
    public int getLastInsertID() {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT last_insert_rowid()",null);
        c.moveToFirst();
        try {return c.getInt(0);} catch (Exception e) {return -1;}
    }

    /**
     * Marks every row in the table that is still unsent at the time of the call and stamps it with
     * the upload id, including rows added after getMesswerte was read.
     */
    public void setMesswerteGesendet(int id,String tabelle) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "gesendet=0";

        ContentValues values = new ContentValues();
        values.put("gesendet",1);
        values.put("upload_id",id);
        db.update(tabelle,values,where,null);
    }

    public void setHuehnerlisteGesendet() {

        SQLiteDatabase db = this.getWritableDatabase();
        String where = "geaendert=1";

        ContentValues values = new ContentValues();
        values.put("geaendert",0);
        db.update("huehner",values,where,null);
    }

    /**
     * tier_id defaults to 1 when absent. The first column of the matching row is compared with
     * that id; an empty result makes getInt throw, so vorhandenId becomes -1 and the hen is
     * inserted. An id of 0 is always inserted. The method returns the tier id, not the rowid.
     */
    public int insertHuhn(JSONObject json) {

        SQLiteDatabase db = this.getWritableDatabase();

        int id = 1;
        ContentValues values = new ContentValues();

        Cursor c1;
        try {id = json.getInt("tier_id");} catch (JSONException e) {e.printStackTrace();}

        String sqlWhere = "tier_id = ? ";
        String[] sqlParams = {Long.toString(id)};
        String[] sqlFields = null;
        c1 = db.query("huehner",sqlFields,sqlWhere,sqlParams,null,null,null);
        int vorhandenId;
        c1.moveToFirst();
        try {vorhandenId = c1.getInt(0);} catch (Exception e) {vorhandenId = -1 ;}
        c1.close();

        try {values.put("buchten_id",json.getInt("buchten_id"));} catch (JSONException e) {e.printStackTrace();}
        try {if (!json.getString("ausfalldatum").isEmpty()) {values.put("ausfalldatum",json.getString("ausfalldatum"));}} catch (JSONException e) {e.printStackTrace();}
        try {values.put("ausfallgrund_id",json.getInt("ausfallgrund_id"));} catch (JSONException e) {e.printStackTrace();}
        try {values.put("geaendert",json.getInt("geaendert"));} catch (JSONException e) {e.printStackTrace();}

        // The update path leaves tier_id unchanged; only the insert path adds it to the values.
        if ((vorhandenId == id) && (id != 0)) {
            db.update("huehner",values,"tier_id=?",new String[] {Long.toString(id)});
        } else {
            try {values.put("tier_id",json.getInt("tier_id"));} catch (JSONException e) {e.printStackTrace();}
            db.insert("huehner", null, values);
        }

        return id;
    }

    /**
     * Inserts every call without looking for an existing row, so sending the same parameter twice
     * stores it twice; missing keys leave their columns at the table's defaults.
     */
    public void insertBoniturparamter(JSONObject json) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        int merkmal_parameter_id;
        int merkmal_id;
        int parameter_id;
        int minimum;
        int maximum;
        String bezeichnung;

        try {merkmal_parameter_id = json.getInt("merkmal_parameter_id");values.put("merkmal_parameter_id", merkmal_parameter_id);} catch (JSONException e) {e.printStackTrace();}
        try {merkmal_id = json.getInt("merkmal_id");values.put("merkmal_id", merkmal_id);} catch (JSONException e) {e.printStackTrace();}
        try {parameter_id = json.getInt("parameter_id");values.put("parameter_id", parameter_id);} catch (JSONException e) {e.printStackTrace();}
        try {bezeichnung = json.getString("bezeichnung");values.put("bezeichnung", bezeichnung);} catch (JSONException e) {e.printStackTrace();}
        try {minimum = json.getInt("minimum");values.put("minimum", minimum);} catch (JSONException e) {e.printStackTrace();}
        try {maximum = json.getInt("maximum");values.put("maximum", maximum);} catch (JSONException e) {e.printStackTrace();}

        db.insert("boniturparameter", null, values);
    }


    /**
     * Inserts or updates a master-data row by _id in the given table; typ -1 means the table has
     * no typ column to set.
     */
    public void insertStamm(int id, String neu, int typ, String tabelle) {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c1;
        ContentValues values = new ContentValues();

        String[] sqlFields = {"count(*)"};
        String sqlWhere = "_id = ? ";
        String[] sqlParams = {Long.toString(id)};
        // count(*) always returns one row, so cnt is 0 for a new id, and -1 only if reading fails,
        // which also leads to an insert.
        c1 = db.query(tabelle,sqlFields,sqlWhere,sqlParams,null,null,null);
        c1.moveToFirst();
        int cnt;
        try {cnt = c1.getInt(0);} catch (Exception e) {cnt = -1 ;}
        c1.close();


        values.put("bezeichnung", neu);
        if (typ != -1) {values.put("typ", typ);}
        if (cnt > 0) {
            db.update(tabelle,values,"_id=?",new String[] {Long.toString(id)});
        } else {
            values.put("_id",id);
            db.insert(tabelle, null, values);
        }

    }
}
