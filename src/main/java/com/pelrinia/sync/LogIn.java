/*
 * Start screen that shows an image and makes sure Bluetooth is on. It then forwards to Settings
 * when the sync manager holds a locked address, or to ConnectActivity otherwise, and closes
 * itself.
 */
package com.pelrinia.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

public class LogIn extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ImageView view = new ImageView(this);
		setContentView(view);
		view.setImageResource(2130837627);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// If Bluetooth is already on, it moves on at once; otherwise start() waits for the enable
		// request's result.
		if (adapter.isEnabled()) {
			start();
		} else {
			ensureBluetoothIsEnabled();
		}
		
	}
	
	private void start() {
		DefaultSyncManager manager = DefaultSyncManager.getDefault();
		Intent intent = new Intent();
		if (manager.hasLockedAddress()) {
			intent.setClass(this, Settings.class);
		} else {
			intent.setClass(this, ConnectActivity.class);
		}
		startActivity(intent);
		// Finishing removes this screen, so going back from the next screen does not return here.
		finish();
		
	}
	
	private void ensureBluetoothIsEnabled() {
		 Intent bluetoothIntent = new Intent(
        BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(bluetoothIntent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	    	// Accepting continues to start(). Declining shows a toast and finishes, then falls
	    	// through to the empty default.
	    	if (100 == requestCode) {
	    		switch (resultCode) {
				case Activity.RESULT_OK:
					
					start();
					
					break;

				case Activity.RESULT_CANCELED:
					 Toast.makeText(this,2131296302, 
		    				Toast.LENGTH_LONG).show();
					 finish();
				default:
					break;
				}
	    	}
			super.onActivityResult(requestCode, resultCode, data);
		}

}
