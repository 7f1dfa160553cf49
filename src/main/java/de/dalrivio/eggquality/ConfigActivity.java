/*
 * Lets the user choose, switch on and save the Bluetooth devices for three measuring slots
 * (Eigewicht, Eiklar, Fest), and run a calibration on the Eiklar device. getBTDeviceSettings loads
 * the stored settings onto the screen. A search button sets the static messtyp and calls
 * initBTConnection, whose receiver gathers matching devices into parallel lists and fills the
 * chosen slot's fields when one is picked. Saving writes what the screen shows back through
 * global.dbHelper. Calibration connects a BluetoothService to the address in the Eiklar field; its
 * IncomingHandler routes replies to EKHKalib, which opens and fills the calibration dialog, while
 * stopBT in onStop ends discovery, the receiver and the connection.
 */
package de.dalrivio.eggquality;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends Activity {
    TextView tvMacKernAdr, tvMacEKHAdr,  tvMacFESTAdr;
    TextView tvMacKernName, tvMacEKHName,  tvMacFESTName;
    Switch swKern, swEKH, swFEST;
    Button btnKali;
    /**
     * Addresses kept parallel to sdevices: index i in both lists belongs to the same found device,
     * so one index from the picker looks up both name and address.
     */
    List<String> adrdevices;
    /**
     * Names of the found devices in the order they were found; replaced by a new empty list at
     * every search.
     */
    List<CharSequence> sdevices;
    Dialog BTDialog;
    /**
     * True only while mReceiver is registered; it is checked before each unregisterReceiver,
     * because Android throws when a receiver that is not registered is unregistered.
     */
    boolean receiverOn = false;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Array copy of sdevices, rebuilt after every new device; it holds the picker's items and is
     * what inList scans.
     */
    CharSequence[] adevname;
    Dialog alertKalb = null;
    /**
     * Views inside the calibration dialog. They are assigned only when a KALB line opens that
     * dialog, so that line has to arrive before any value, serial or version line.
     */
    TextView edRuhe = null, edOben = null, edMitte = null, edUnten = null, tvSN = null, tvVer = null;


    /**
     * Measuring slots; the value held in messtyp decides which address, name and switch views a
     * search, a pick or an incoming reply acts on.
     */
    public enum Messtyp {
        Eigewicht(1), Fest(2), Eiklar(3), Haugh(10);
        public int value;
        Messtyp(int value) {
            this.value = value;
        }
    }

    /**
     * Static, so it is shared across instances; the last search or calibration button sets it, and
     * the receiver, the picker and the handler read it later.
     */
    public static Messtyp messtyp;
    private BluetoothService mBlueService;



    private void CreateObject(){
        btnKali	    = findViewById(R.id.btnKalEKH);
        tvMacKernAdr    = findViewById(R.id.tvMacKernAdr);
        tvMacEKHAdr    = findViewById(R.id.tvMacEKHAdr);
        tvMacFESTAdr   = findViewById(R.id.tvMacFESTAdr);
        tvMacKernName   = findViewById(R.id.tvMacKernName);
        tvMacEKHName    = findViewById(R.id.tvMacEKHName);
        tvMacFESTName   = findViewById(R.id.tvMacFESTName);
        swKern  = findViewById(R.id.swKern);
        swEKH   = findViewById(R.id.swEKH);
        swFEST  = findViewById(R.id.swFEST);

	}


    public void stopBT(){
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        }
        // The receiver stays registered after a search until a device is picked, so it is removed
        // here too, also when discovery has already finished.
        if (receiverOn) {
            unregisterReceiver(mReceiver);
            receiverOn = false;
        }
        if (mBlueService != null) {
            mBlueService.stop();
        }

    }

    @Override
    public void onStop() {
        // Ending discovery, the receiver and the connection here keeps them from running on after
        // the screen has stopped.
        stopBT();
        super.onStop();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        setTitle(getString(R.string.settings));
        global.setContext(this);
        global.checkAndRequestPermissions();
        CreateObject();
        getBTDeviceSettings();
        // A true error extra shows the no-address message on top of the settings that were just
        // loaded.
        Boolean error = getIntent().getExtras().getBoolean("error");
        if (error)
            global.ShowDialog("Error", getString(R.string.nomac), 2);
    }

	/**
	 * Resets every slot to the no-address text with empty name and switch off, so a slot keeps no
	 * earlier value.
	 */
	public void ClearFields(){
        tvMacEKHAdr.setText(R.string.nomac);
        tvMacKernAdr.setText(R.string.nomac);
        tvMacFESTAdr.setText(R.string.nomac);
        tvMacEKHName.setText("");
        tvMacKernName.setText("");
        tvMacFESTName.setText("");
        swKern.setChecked(false);
        swEKH.setChecked(false);
        swFEST.setChecked(false);
    }

    /**
     * Refills the screen from storage. Each slot's cursor yields macadresse, macname and aktiv (1
     * turns the switch on), read from the row the cursor is already on, so getDev has to return it
     * positioned. Each cursor is closed before the next is fetched.
     */
    public void getBTDeviceSettings(){
        Cursor crs;
		ClearFields();

        crs=global.dbHelper.getDev(Messtyp.Eigewicht);
        tvMacKernAdr.setText(crs.getString(crs.getColumnIndex("macadresse")));
        tvMacKernName.setText(crs.getString(crs.getColumnIndex("macname")));
        swKern.setChecked((crs.getInt(crs.getColumnIndex("aktiv"))==1));

        crs.close();
        crs=global.dbHelper.getDev(Messtyp.Eiklar);
        tvMacEKHAdr.setText(crs.getString(crs.getColumnIndex("macadresse")));
        tvMacEKHName.setText(crs.getString(crs.getColumnIndex("macname")));
        swEKH.setChecked((crs.getInt(crs.getColumnIndex("aktiv"))==1));

        crs.close();
        crs=global.dbHelper.getDev(Messtyp.Fest);
        tvMacFESTAdr.setText(crs.getString(crs.getColumnIndex("macadresse")));
        tvMacFESTName.setText(crs.getString(crs.getColumnIndex("macname")));
        swFEST.setChecked((crs.getInt(crs.getColumnIndex("aktiv"))==1));
        crs.close();

        // Calibration is only offered once the Eiklar slot shows a device name, whether stored or
        // just picked.
        if (tvMacEKHName.getText().toString().isEmpty())
            btnKali.setVisibility(View.GONE);
        else
            btnKali.setVisibility(View.VISIBLE);
        global.checkGPS();
    }

	/**
	 * Returns true when name equals any entry of adevname; the loop goes on after a match. Its
	 * bound, sdevices.size(), matches adevname's length because the receiver rebuilds the array
	 * right after each add; on a fresh search the list is empty and the loop does not run.
	 */
	public boolean inList(String name){
	    boolean inlist = false;
        for (int i = 0; i < sdevices.size(); i++) {
            if (name.equals(adevname[i].toString()))
                inlist = true;
        }
        return inlist;
    }

    public void initBTConnection(){
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The enable request is not awaited, so right after it the next check is normally still
        // false and no search starts; the user presses search again once Bluetooth is on.
        if(!mBluetoothAdapter.isEnabled()){
	    	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    	startActivityForResult(enableIntent, 1);
	    }
        if (mBluetoothAdapter.isEnabled()){
            // The slot shows the search text until a pick fills it, or until discovery ends
            // without a match and the stored values are reloaded.
            switch(messtyp) {
                case Eigewicht:
                    tvMacKernAdr.setText(getString(R.string.search));
                    tvMacKernName.setText("");
                    break;
                case Eiklar:
                    tvMacEKHAdr.setText(getString(R.string.search));
                    tvMacEKHName.setText("");
                    btnKali.setVisibility(View.GONE);
                    break;
                case Fest:
                    tvMacFESTAdr.setText(getString(R.string.search));
                    tvMacFESTName.setText("");
                    break;
            }
            // Fresh lists per search, so devices from an earlier search or another slot never
            // appear in the picker.
            sdevices = new ArrayList<>();
            adrdevices = new ArrayList<>();

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registered on every search. It is removed when a device is picked, or in stopBT.
            registerReceiver(mReceiver, filter);
            receiverOn = true;
            mBluetoothAdapter.startDiscovery();
        }
	}


    public void btnSearchKernClick(View v){
        messtyp=Messtyp.Eigewicht;
        initBTConnection();
    }

    public void btnSearchEKHClick(View v){
        messtyp=Messtyp.Eiklar;
        initBTConnection();
	}

    public void btnSearchFESTClick(View v){
        messtyp=Messtyp.Fest;
        initBTConnection();
	}

    /**
     * Saves what the three slots show now, not what was loaded: each becomes a JSON object with
     * macadresse, macname and aktiv handed to setDev, then the screen closes. A picked device is
     * kept only if this runs.
     */
    public void btnSpeichernClick(View v){
        JSONObject json = new JSONObject();
        try {
            json.put("macadresse",tvMacKernAdr.getText().toString());
            json.put("macname",tvMacKernName.getText().toString());
            json.put("aktiv",swKern.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        global.dbHelper.setDev(Messtyp.Eigewicht,json);

        JSONObject jsonekh = new JSONObject();
        try {
            jsonekh.put("macadresse",tvMacEKHAdr.getText().toString());
            jsonekh.put("macname",tvMacEKHName.getText().toString());
            jsonekh.put("aktiv",swEKH.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        global.dbHelper.setDev(Messtyp.Eiklar,jsonekh);

        JSONObject jsonfest = new JSONObject();
        try {
            jsonfest.put("macadresse",tvMacFESTAdr.getText().toString());
            jsonfest.put("macname",tvMacFESTName.getText().toString());
            jsonfest.put("aktiv",swFEST.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        global.dbHelper.setDev(Messtyp.Fest,jsonfest);

       finish();
	}
	/**
	 * Leaves without saving, so devices picked on screen are dropped.
	 */
	public void btnAbbruchClick(View v){
        finish();
    }

    /**
     * Setting messtyp to Eiklar makes the handler send KAL once connected and route replies to the
     * calibration code.
     */
    public void btnKalEKHClick(View v){
        messtyp = Messtyp.Eiklar;
        startConnection();
    }

	 /**
	  * Appends CR LF and writes the bytes: KALEND goes out as KALEND followed by \r\n. An empty
	  * message sends nothing, and without a connection only a toast is shown.
	  */
	 public void sendMessageBT(String message){
	        // state 3: connected
	        if ( mBlueService.getState() != BluetoothService.STATE_CONNECTED) {
	            Toast.makeText(this, getString(R.string.discon), Toast.LENGTH_SHORT).show();
	            return;
	        } 
	        if (message.length() > 0) {
	            String data = message+"\r\n";
	            mBlueService.write(data.getBytes());
	        }

    }

    /**
     * Rebuilds the link each time: a running service is stopped, a service is created on first use
     * with an IncomingHandler, started when idle, then connected to the address in the Eiklar
     * field.
     */
    void startConnection(){
       	 mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	 if (mBlueService != null) 
             mBlueService.stop();
             
         if (!mBluetoothAdapter.isEnabled()) {
        	 Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
             startActivityForResult(enableIntent, 1);
         }
         if (mBlueService == null) 
        	 mBlueService = new BluetoothService(this, new IncomingHandler());
        	
         // state 0: idle
         if (mBlueService.getState() == BluetoothService.STATE_NONE) 
        	 mBlueService.start();
             
        
        // Connects to the address shown on screen, which may be a device picked but not yet saved.
        // Calibration is the only caller, so that is the Eiklar slot.
        String adr = tvMacEKHAdr.getText().toString();
        global.devicea=mBluetoothAdapter.getRemoteDevice(adr);

        if (mBlueService != null && global.devicea!= null) {
            mBlueService.connect(global.devicea,true);
        }
    }



    /**
     * Created in startConnection from a button click, so it runs on the main thread and may change
     * views directly.
     */
    private class IncomingHandler extends Handler {


       // message codes: 3 disconnected, 2 connected, 1 data received
       @Override
       public void handleMessage(Message msg) {
           if (msg.what == BluetoothService.MESSAGE_DISCONNECTED) {
               Toast.makeText(ConfigActivity.this, getString(R.string.discon), Toast.LENGTH_SHORT).show();
           }
           if (msg.what == BluetoothService.MESSAGE_CONNECTED) {
               Toast.makeText(ConfigActivity.this, getString(R.string.con), Toast.LENGTH_SHORT).show();
               // Only for the Eiklar slot: after global.Sleep(1000) the device is asked for
               // calibration by sending KAL.
               if (messtyp==Messtyp.Eiklar) {
                   global.Sleep(1000);
                   sendMessageBT("KAL");
               }
           }
           if (msg.what == BluetoothService.MESSAGE_READ) {
               String inmsg = (String) msg.obj;
               if (inmsg != null && inmsg.length()>0 ) {
                   // Replies are acted on only for the Eiklar slot. The first character chooses
                   // the route: K goes to EKHKalib, @ to the serial number text, V to the version
                   // text, A to a battery notice.
                   switch (messtyp) {
                       case Eiklar:
                           String inp = inmsg.substring(0, 1).trim();
                           if (inp.equals("K")) {
                               EKHKalib(inmsg);
                           } else if (inp.equals("@")) {
                               tvSN.setText(inmsg.trim());
                           } else if (inp.equals("V")) {
                               tvVer.setText(inmsg.trim());
                           } else if (inp.equals("A")) {
                               // The first five characters name the battery state, such as AKKU0
                               // or AKKU1; any other text gives a dialog with an empty message.
                               String akku = inmsg.substring(0, 5).trim();
                               String message = "";
                               if (akku.equals("AKKU0"))
                                   message = getResources().getString(R.string.akku0);
                               else if (akku.equals("AKKU1"))
                                   message = getResources().getString(R.string.akku1);
                               AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
                               builder.setMessage(message);
                               builder.setPositiveButton("ok", null);
                               builder.show();
                           }
                           break;
                   }
               }

           }
    	
 		}
    }

 	/**
 	 * Parses one calibration line. A line whose trimmed length is over 3 is tested on its first
 	 * four characters, otherwise on its first two, and KALB opens the dialog. Any other line is
 	 * read as K, a one-digit key, then a value: K3 12.5 gives key 3 and value 12.5, which goes to
 	 * edMitte.
 	 */
 	public void EKHKalib(String inmsg) {
         int ekhstatus;
         String inp="";

         if (inmsg.trim().length()>3)
          inp=inmsg.substring(0, 4).trim();
         else
          inp=inmsg.substring(0, 2).trim();

         if (inp.equals("KALB")) { 
			    	alertKalb=new Dialog(this);

			    	alertKalb.setTitle(R.string.calibrate);
			    	alertKalb.setContentView(R.layout.ekh_kalib);
			    	Button btnKalBeenden = alertKalb.findViewById(R.id.btnAbbruch);
			    	// Closing the dialog with this button also tells the device to end calibration
			    	// by sending KALEND.
			    	btnKalBeenden.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
		                      sendMessageBT("KALEND");
		                      alertKalb.dismiss();
		                   }
	                 });
   	             
	              edRuhe=alertKalb.findViewById(R.id.edRuhe);
	              edOben=alertKalb.findViewById(R.id.edOben);
	              edMitte=alertKalb.findViewById(R.id.edMitte);
	              edUnten=alertKalb.findViewById(R.id.edUnten);
	              tvSN=alertKalb.findViewById(R.id.tvSN);
	              tvVer=alertKalb.findViewById(R.id.tvVer);
	              alertKalb.show();
              }
             else {
                     // The key is the single character at index 1; a non-digit there makes
                     // Integer.valueOf throw NumberFormatException.
                     int key=Integer.valueOf(inmsg.substring(1, 2).trim());
                     String val=inmsg.substring(2, inmsg.length()).trim();

                     // Keys 1 to 4 fill the four value fields and play sound 3, key 5 ends with a
                     // result dialog, and any other key is ignored.
                     switch (key) {
                     case 1: 
     	                     edRuhe.setText(val);
     	                     global.playSound(3);
     	                     break;
                     case 2: 
 	                         edOben.setText(val);
 	                         global.playSound(3);
 	                         break;
                     case 3: 
 	                         edMitte.setText(val);
 	                         global.playSound(3);
 	                         break;
		             case 4: 
			                 edUnten.setText(val);
	                         global.playSound(3);
		                     break;
                     case 5:
                      {
		            	     // Status 1 shows calno with sound 1; any other number shows calok
		            	     // with sound 2. Pressing ok also closes the calibration dialog.
		            	     ekhstatus=Integer.valueOf(val);
			                 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			             builder.setTitle(R.string.calibrate);
    			             if (ekhstatus==1) {
                                builder.setMessage(R.string.calno);
    			                global.playSound(1);
                             }
    			             else {
                                builder.setMessage(R.string.calok);  
                                global.playSound(2);
                             }
    			             builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
    			                     public void onClick(DialogInterface dialog, int which) {
    				                    alertKalb.dismiss();
                                       }
    		                     } );
    			             builder.show();
	                         break;
		                }
                     default: break;
                     } 

                   }

    }

    /**
     * Gathers devices during a search. Each found device whose lowercased name starts with the
     * slot's prefix (kern, ekh or fest) is added once by name, and the picker is rebuilt and shown
     * again in place of the previous one.
     */
    private final BroadcastReceiver mReceiver =new BroadcastReceiver() {

       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if (BluetoothDevice.ACTION_FOUND.equals(action)) {
               // Get the BluetoothDevice object from the Intent
               BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               String hwname ="";
               String macname="";
               switch (messtyp){
                   case Eiklar:
                       macname="ekh";
                       hwname=getString(R.string.ekh);
                       break;
                   case Eigewicht:
                       macname="kern";
                       hwname=getString(R.string.kern);
                       break;
                   case Fest:
                       macname="fest";
                       hwname=getString(R.string.fest);
                       break;
               }
               boolean b=false;
               // A device without a name makes getName().toLowerCase() throw; the empty catch
               // leaves b false, so such devices are skipped.
               try {b=dev.getName().toLowerCase().startsWith(macname);
               } catch (Exception e) { }

               if (b){
                   // Duplicates are matched by name, so of two devices with the same name only the
                   // first one's address is offered.
                   if (!inList(dev.getName())){
                       sdevices.add(dev.getName());
                       adrdevices.add(dev.getAddress());


                       adevname =new  CharSequence[sdevices.size()];
                       for (int i = 0; i < sdevices.size(); i++) {
                           adevname[i] =  sdevices.get(i);
                      }
                       AlertDialog.Builder builder = new AlertDialog. Builder(ConfigActivity.this);
                       builder.setTitle(getString(R.string.connect)+ " " + hwname);
                       if (adevname == null || adevname.toString().isEmpty()) {

                       } else {
                           // Choosing entry i puts adrdevices[i] and sdevices[i] into the current
                           // slot, then stops discovery, closes the picker and unregisters the
                           // receiver, so later broadcasts change nothing.
                           builder.setSingleChoiceItems(adevname, -1,new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int item) {
                                   String macadr = adrdevices.get(item);
                                   String macname = sdevices.get(item).toString();

                                   switch (messtyp){
                                       case Eigewicht:
                                           tvMacKernAdr.setText(macadr);
                                           tvMacKernName.setText(macname);
                                           break;
                                       case Eiklar:
                                           tvMacEKHAdr.setText(macadr);
                                           tvMacEKHName.setText(macname);
                                           btnKali.setVisibility(View.VISIBLE);
                                           break;
                                       case Fest:
                                           tvMacFESTAdr.setText(macadr);
                                           tvMacFESTName.setText(macname);
                                           break;

                                   }
                                   mBluetoothAdapter.cancelDiscovery();
                                   dialog.cancel();
                                   if (receiverOn) {
                                       unregisterReceiver(mReceiver);
                                       receiverOn = false;
                                   }
                               }
                           } );
                       }

                       // Only one picker is open at a time; the old one is cancelled before the
                       // longer list appears.
                       if (BTDialog != null)
                           BTDialog.cancel();

                       BTDialog = builder.create();
                       BTDialog.show();
                   }
               }
         } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
               // A search that ends with no match shows a no-device dialog and reloads the stored
               // settings, which replaces the search text in the slot. The receiver then stays
               // registered until stopBT.
               if (sdevices.size()<1){
                   global.ShowDialog(getString(R.string.connect),getString(R.string.nodev),0);
                   getBTDeviceSettings();

               }
         }

       }
    };

}
