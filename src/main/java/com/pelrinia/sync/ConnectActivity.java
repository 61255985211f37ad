/*
 * Pairs with a Bluetooth device whose address is read from a scanned QR code, then opens Settings
 * and starts a weather sync. The scan button starts CaptureActivity; its result is decoded and
 * passed to connect(), which either asks the sync manager to connect an already bonded device or
 * starts bonding, and shows a progress dialog in both cases. The broadcast receiver then reacts.
 * On a failed bond it closes the dialog; on the app's own state broadcast reporting BOND_BONDED it
 * opens Settings, starts SearchForecastService and finishes. The progress dialog field is the
 * state shared by connect() and the receiver.
 */
package com.pelrinia.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelrinia.sync.qrimage.CaptureActivity;
import com.pelrinia.sync.weather.SearchForecastService;
import com.pelrinia.sync.weather.WeatherUtils;

public class ConnectActivity extends Activity{

	// Member fields
	private BluetoothAdapter mAdapter;
	/**
	 * Shown by connect() and closed by the receiver or on back; null until the first connect
	 * attempt.
	 */
	private ProgressDialog mProgressDialog;
    private DefaultSyncManager mManager;
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, 
						BluetoothAdapter.ERROR);
				if (state == BluetoothAdapter.STATE_ON) {
				}
			} else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE,
						BluetoothDevice.ERROR);
				BluetoothDevice device = intent.getParcelableExtra(
						 BluetoothDevice.EXTRA_DEVICE);
				Log.i("action:"+action, "state:"+state);
				// Any device's bond dropping to none reports failure, but only while a connect
				// attempt's progress dialog is still visible.
				if (state == BluetoothDevice.BOND_NONE) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						dismissProgressDialog();
						showFailDialog();
					}
				}
			} else if ("receiver.action.STATE_CHANGE".equals(action)) {
				// The app's own broadcast reuses BluetoothDevice bond constants; a missing extra
				// counts as BOND_NONE.
				int state = intent.getIntExtra("extra_state",BluetoothDevice.BOND_NONE);
				Log.i("ConnectActivity","bond state:"+state);
				// Settings and the weather service are started before finish() closes this screen.
				if (state == BluetoothDevice.BOND_BONDED) {
					dismissProgressDialog();
				
					Intent startSettings = new Intent(getApplicationContext(),Settings.class);
					startActivity(startSettings);
					syncWeather2smartwatch();
					
					finish();	
					
				}else if (state==BluetoothDevice.BOND_NONE || state==-1) {
					dismissProgressDialog();
					Log.i("ConnectActivity","++++++++++++++++++++connect failed. state :"+state);
				}
			}
		}
    	
    };
    
    /**
     * If the stored default city is "unknown", it is first replaced by a string resource with unit
     * "c". City and temperature are then read back and handed to SearchForecastService as extras.
     */
    private void syncWeather2smartwatch(){
    	
    	if (WeatherUtils.getDefaultCity(this).equals("unknown")){
    		WeatherUtils.putWeatherInfo(this, getString(2131296410), "c");
    	}
    	
		String defaultcity = WeatherUtils.getDefaultCity(this);
		String defaulttemp = WeatherUtils.getDefaulttemp(this);
		Intent sync_default_weatherintent = new Intent(this, SearchForecastService.class);
		sync_default_weatherintent.putExtra("city", defaultcity);
		sync_default_weatherintent.putExtra("temp", defaulttemp);
		Log.i("ConnectActivity","++++default city weather:"+defaultcity+" temp:"+defaulttemp);
		startService(sync_default_weatherintent);
		
		
    }
    
    private void ensureBluetoothIsEnabled() {
         Intent bluetoothIntent = new Intent(
                 BluetoothAdapter.ACTION_REQUEST_ENABLE);
         // Request code 100 is matched in onActivityResult, where cancelling finishes the
         // activity.
         startActivityForResult(bluetoothIntent, 100);
    }

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
        	// Device does not support Bluetooth
        	Toast.makeText(this, 2131296600, Toast.LENGTH_SHORT).show();
        	// With no adapter the activity ends before any receiver is registered, hence the null
        	// check in onDestroy.
        	finish();
        } else {
        	mManager = DefaultSyncManager.getDefault();
        	
        	setContentView(2130903065);
            
            findViewById(2131165267).setOnClickListener(
            		new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							 Intent scanIntent = new Intent(
			                            getApplicationContext(),
		                                CaptureActivity.class);
		                    // Request code 101 marks a QR scan result in onActivityResult.
		                    startActivityForResult(scanIntent, 101);
						}
            	
            });
        	
        	IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			registerReceiver(mReceiver, filter);
			// The link's state comes from this app alone.
			IntentFilter ownFilter = new IntentFilter("receiver.action.STATE_CHANGE");
			// The registerReceiver overload with a flags argument exists from API 26; older
			// versions use the two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				registerReceiver(mReceiver, ownFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mReceiver, ownFilter);
			}
        }
    }
    
    @Override
    protected void onResume() {
    	 super.onResume();
    	 // Checked on every resume, so Bluetooth turned off while away prompts again.
    	 if (!mAdapter.isEnabled()) {
    		 ensureBluetoothIsEnabled();
    	 }
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// the receiver is only registered when an adapter exists
		if (mAdapter != null) {
			unregisterReceiver(mReceiver);
		}
	}
	
	private void showFailDialog() {
		new AlertDialog.Builder(this)
			.setTitle(2131296300)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(2131296301)
			.setPositiveButton(android.R.string.ok, null)
			.create().show();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// A scan counts only when it returns OK with data; its "scan_result" extra is decoded into
		// an address.
		if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String reslut = data.getStringExtra("scan_result");
				Log.i("ConnectActivity","scan result:"+reslut);
				String address = decodeAddress(reslut);
				// A decoded value of "openbluetooth" only shows a toast and skips connecting.
				if (address.equals("openbluetooth")) {
					Toast.makeText(this, 2131296623, Toast.LENGTH_SHORT).show();
					return;
				}
				connect(address);
			}
		} else{
			// Declining to enable Bluetooth finishes the activity; accepting needs nothing more,
			// as onResume then finds the adapter on.
			switch (requestCode) {
			case 100:
		    	switch (resultCode) {
		    	case Activity.RESULT_CANCELED:
		    		Toast.makeText(this,2131296302, 
		    				Toast.LENGTH_LONG).show();
		    		finish();
		    		break;
		    	case Activity.RESULT_OK:
					break;
				default:
					break;
		    	}
		    	
				break;

			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// QR payload "<encoded>-<key>": subtracting the key chars recovers the address
	private String decodeAddress(String qrByte){
		String address = qrByte;
		// Input without '-' is returned unchanged; parts after the second are dropped, and key
		// characters beyond the encoded part's length are ignored.
		if(qrByte.contains("-")){
			String[] encode=qrByte.split("-");
			if (encode.length > 1 && encode[1].length() >= encode[0].length()) {
				char[] key=encode[1].toCharArray();
				char[] t=encode[0].toCharArray();
				// Works per char, e.g. 'a' (97) minus '0' (48) gives '1' (49); a payload whose key
				// is missing or shorter than the encoded part is left as it is, an invalid address.
				for (int i=0;i<t.length;i++) t[i]-=key[i];
				address = new String(t);
			}
		}
		
		return address;
	}
	private void connect(String address) {
		
		Log.i("ConnectActivity","address:"+address);

		// Only an address that passes checkBluetoothAddress, such as 00:11:22:AA:BB:CC with
		// uppercase hex, goes further; anything else shows a toast.
		if (address!=null && BluetoothAdapter.checkBluetoothAddress(address)) {
			if (mAdapter == null || !mAdapter.isEnabled()) {
				Toast.makeText(this,2131296602, 
		    				Toast.LENGTH_SHORT).show();
				return;
			}
			BluetoothDevice device =mAdapter.getRemoteDevice(address);
			if(device==null) {
				Toast.makeText(this, 2131296597, 
						Toast.LENGTH_SHORT).show();
			}else{
				
				// A bonded device connects through the sync manager unless one is already
				// connected. An unbonded one starts pairing, and the receiver picks up the
				// outcome.
				if (mAdapter.getBondedDevices().contains(device)) {
					
					if(DefaultSyncManager.isConnect()){
						Toast.makeText(getApplicationContext(), 2131296598,
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// Discovery is cancelled first because an ongoing scan slows a connection
					// attempt.
					mBluetoothAdapter.cancelDiscovery();
				mManager.connect(device.getAddress());
				}else {
					try {
						device.createBond();
					}catch (Exception e) {
						Log.e("bond device", "throws error");
						e.printStackTrace();
					}
				}
				// Shown for both the connect and bond paths; the dialog can be cancelled, and the
				// receiver closes it.
				showProgressDialog(2131296599);
			}
		} else{
			Toast.makeText(this, 2131296596, 
					Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void showProgressDialog(int contentId) {
		// Closing any earlier dialog first keeps only one referenced by mProgressDialog.
		dismissProgressDialog();
		String text = getString(contentId);
		mProgressDialog = ProgressDialog.show(this, null, text, false, true);
	}
	
	private void dismissProgressDialog() {
		// Does nothing when no dialog was shown or it is already closed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.i("ConnectActivity","+++++++++++++++++onBackPressed");
		super.onBackPressed();
		dismissProgressDialog();
	}
    
	
}
