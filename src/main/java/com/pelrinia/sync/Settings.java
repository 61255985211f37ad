/*
 * Shows the settings screen for the remote device whose address DefaultSyncManager holds as
 * locked, and forwards to ConnectActivity when no address is locked. onPostCreate loads the
 * preferences and registers one receiver for headset connection changes plus this app's unbind and
 * state-change broadcasts. Only when an address is locked does it request the headset and PAN
 * profile proxies and wire up the preferences. mServiceListener stores those proxies for the
 * headset, tether and receiver code to read, and onResume refreshes the summaries and rebuilds the
 * music player list. Unbonding clears the locked address on a worker thread, and a later broadcast
 * closes the progress dialog and returns to ConnectActivity.
 */
package com.pelrinia.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelrinia.sync.data.ModeSendCmd;
import com.pelrinia.sync.data.Projo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance listens for both preference changes and preference clicks, and tells the
 * preferences apart by comparing object identity with the stored fields.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private ListPreference mMode;
    private CheckBoxPreference cameraPreviewSetting;
    private CheckBoxPreference mTimeoutNotificationSettings;
    private ListPreference rc_music_control;
    private PreferenceScreen watchAppManage;
    /**
     * entryValuesPackageName and entryLabel are parallel lists: index i of one names the same
     * player as index i of the other, and initMusicAppList rebuilds both on every resume.
     */
    ArrayList<String> entryValuesPackageName = new ArrayList<String>();
    ArrayList<String> entryLabel = new ArrayList<String>();
    /**
     * Allow-list of player packages, filled from mMusicPkglist in onPostCreate, that
     * initMusicAppList checks each candidate against.
     */
    ArrayList<String> CanControlMusic = new ArrayList<String>();
    private final static String[] mMusicPkglist = {
            "com.sds.android.ttpod","com.google.android.music","com.miui.player","com.htc.music",
            "com.rdio.android","com.sonyericsson.music","com.andrew.apollo","com.real.IMP",
            "com.samsung.sec.android","com.amazon.mp3","com.oppo.music"
    };

    /**
     * Created only on the locked-address path; what 1 carries a mode in arg1, and what 2 carries a
     * 0/1 flag in arg1.
     */
    private Handler mHandler;
    private CheckBoxPreference mBluetoothTether;
    private ProgressDialog mProgressDialog;
    private CheckBoxPreference mHeadsetPreference;
    private BluetoothAdapter mAdapter;
    private BluetoothHeadset mHeadset;
    private BluetoothDevice mDevice;
    private String[] mBluetoothRegexs;

    private Button btn_unBond;


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);


        // The footer is built before the locked-address check, so it exists even on the path that
        // leaves for ConnectActivity at once.
        addUnbondButtonAtBottom();

        Log.i("Settings", "registerReceiver mReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // A single receiver handles both this system filter and the app-local filter below, and
        // onReceive switches on the action string.
        registerReceiver(mReceiver, filter);
        // The unbind and link state come from this app alone.
        IntentFilter ownFilter = new IntentFilter("receiver.action.unbind");
        ownFilter.addAction("receiver.action.STATE_CHANGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mReceiver, ownFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, ownFilter);
        }

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        DefaultSyncManager syncManager = DefaultSyncManager.getDefault();
        // Every preference lookup below sits inside this branch, so fields such as mMode,
        // rc_music_control and watchAppManage stay null when no address is locked.
        if(mAdapter != null && syncManager.hasLockedAddress()){
            String address = syncManager.getLockedAddress();
            mDevice = mAdapter.getRemoteDevice(address);

            // Proxies arrive later through mServiceListener; until then mHeadset and mBluetoothPan
            // are null, which is why every reader checks them first.
            mAdapter.getProfileProxy(getApplicationContext(), mServiceListener, BluetoothProfile.HEADSET);
            mAdapter.getProfileProxy(getApplicationContext(), mServiceListener, BluetoothProfile.PAN);

            CanControlMusic.clear();
            for(String pkg : mMusicPkglist)
                CanControlMusic.add(pkg);

            mMode = (ListPreference) findPreference("mode_settings");            
            mMode.setOnPreferenceChangeListener(this);
            // The listener is attached before the preference is detached from the screen, so the
            // mode entry is not shown.
            getPreferenceScreen().removePreference(mMode);

            rc_music_control = (ListPreference) findPreference("rc_music_key_values");
            rc_music_control.setOnPreferenceChangeListener(this);            

            cameraPreviewSetting = (CheckBoxPreference) findPreference("camera_window_settings");
            cameraPreviewSetting.setOnPreferenceChangeListener(this);


            watchAppManage = (PreferenceScreen) findPreference("watch_app_manage");

            mHeadsetPreference = (CheckBoxPreference) findPreference("phone_audio");
            mHeadsetPreference.setOnPreferenceClickListener(this);

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            mBluetoothRegexs = cm.getTetherableBluetoothRegexs();
            // An empty regex array means the platform offers no Bluetooth tethering, so the tether
            // checkbox is removed rather than shown.
            boolean bluetoothTetherAvailable = (mBluetoothRegexs.length != 0);

            mBluetoothTether = (CheckBoxPreference) findPreference("bluetooth_tether");
            if(bluetoothTetherAvailable){
                // The PAN proxy was requested just above and may not be connected yet; with a null
                // proxy the box starts unchecked, and updateBluetoothTether later changes only the
                // summary, not the check state.
                BluetoothPan pan = mBluetoothPan.get();
                if (pan != null && pan.isTetheringOn()) {
                    mBluetoothTether.setChecked(true);
                } else {
                    mBluetoothTether.setChecked(false);
                }
                mBluetoothTether.setOnPreferenceClickListener(this);
            } else {
                getPreferenceScreen().removePreference(mBluetoothTether);
            }
            

            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what){
                        case 1:
                            int modeValues = msg.arg1;
                            DefaultSyncManager manager = DefaultSyncManager.getDefault();
                            // The mode command is sent to the remote side before the manager is
                            // told locally about the change.
                            snedModeCmd(modeValues);
                            manager.notifyModeChanged(modeValues);
                            break;
                        case 2:
                            boolean enable = msg.arg1 == 1;
                            DefaultSyncManager.getDefault().notifyTimeoutNotificationChange(enable);
                            break;
                    }                
                }
            };
        } else {
            // no bound watch: go back to the connect screen
            Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void disconnectBluetoothDevice(){
        Log.i("Settings","====>disconnectBluetoothDevice");
        // Uses the headset proxy only once connected; mDevice was set before the proxies were
        // requested, so it is non-null whenever mHeadset is.
        if(mHeadset != null){
            mHeadset.disconnect(mDevice);//phone call
            Log.i("Settings","disconnect  headset address: " + mDevice);
        }
    }

    private void updateBluetoothTether() {
        // Only the summary text changes; the checkbox state is left as the user or onPostCreate
        // set it.
        BluetoothPan pan = mBluetoothPan.get();
        if (pan != null && pan.isTetheringOn()) {
            mBluetoothTether.setSummary(R.string.bluetooth_tethering_available_subtext);
        } else {
            mBluetoothTether.setSummary(R.string.bluetooth_tethering_off_subtext);
        }
    }

    private void updateHeadset(){
        // Reads the live connection state of the locked device from the headset proxy; with no
        // proxy or no device, it falls back to the not-connected summary.
        BluetoothDevice d = mDevice;
        if(d != null && mHeadset != null){
            int state = mHeadset.getConnectionState(d);
            updateHeadset(state);
        }else {
            mHeadsetPreference.setSummary(R.string.not_connect);
        }
    }


    /**
     * Connected and disconnected set both the enabled and checked states, while the two
     * transitional states disable the box and keep its check mark; any other value, such as -1
     * from a missing extra, changes only the summary.
     */
    private void updateHeadset(int state){
        mHeadsetPreference.setSummary(getHeadsetSummary(state));

        switch(state){
        case BluetoothProfile.STATE_CONNECTED:
            mHeadsetPreference.setEnabled(true);
            mHeadsetPreference.setChecked(true);
            break;
        case BluetoothProfile.STATE_DISCONNECTED:
            mHeadsetPreference.setEnabled(true);
            mHeadsetPreference.setChecked(false);
            break;
        case BluetoothProfile.STATE_CONNECTING:
        case BluetoothProfile.STATE_DISCONNECTING:
            mHeadsetPreference.setEnabled(false);
            break;
        }
    }

    private int getHeadsetSummary(int state){
        switch(state){
        case BluetoothProfile.STATE_CONNECTED:
            return R.string.connected;
        case BluetoothProfile.STATE_DISCONNECTED:
            return R.string.not_connect;
        case BluetoothProfile.STATE_CONNECTING:
            return R.string.connecting;
        case BluetoothProfile.STATE_DISCONNECTING:
            return R.string.disconnecting;
        }
        // Unknown states fall through to the not-connected text, which matches how
        // updateHeadset(int) treats them.
        return R.string.not_connect;
    }

    private void addUnbondButtonAtBottom(){
        // Guards against adding a second footer if the method is called again.
        if(btn_unBond == null){
            LinearLayout lin = new LinearLayout(this);
            lin.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            btn_unBond = new Button(this);
            btn_unBond.setText(R.string.unbond_watch);
            btn_unBond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mDevice is null when no address was locked, in which case the button does
                    // nothing.
                    if (mDevice != null) {
                        final AlertDialog authHintDialog = new AlertDialog.Builder(Settings.this)
                                .setTitle(R.string.unbond_watch)
                                .setMessage(getString(R.string.unbond_hint, mDevice.getName()))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Only the positive button is wired, so dismissing the
                                        // dialog leaves the binding untouched.
                                        if (i == DialogInterface.BUTTON_POSITIVE) {
                                            unBondwatch(5);
                                        }
                                    }
                                }).create();
                        authHintDialog.show();
                    }
                }
            });
            lin.addView(btn_unBond, lp);
            setListFooter(lin);
        }
    }

    /**
     * The progress dialog shown here is not closed by this thread; the STATE_CHANGE or unbind
     * broadcast handled in mReceiver dismisses it.
     */
    private void unBondwatch(final int trytime) {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                DefaultSyncManager manager = DefaultSyncManager.getDefault();
                Log.i("SyncSettings", "+++++setLockedAddress");
                // Clearing the locked address first makes hasLockedAddress false, which the
                // STATE_OFF branch of the receiver needs before it tears down and leaves the
                // screen.
                manager.setLockedAddress("", true);
                Log.i("SyncSettings", "-----setLockedAddress");

                try{
                    // Pauses one second between clearing the address and disconnecting; an
                    // interrupt is swallowed, and the disconnect still runs.
                    Thread.sleep(1000);
                }catch(Exception ignored){}

                Log.i("SyncSettings", "+++++ubond");
                // A live link gets the regular disconnect; otherwise forceDisconnect is used.
                if (DefaultSyncManager.isConnect()) {
                    manager.disconnect();
                } else {
                    manager.forceDisconnect();
                }
                Log.i("SyncSettings", "-----ubond");
            }
        }).start();
    }

    private void showProgressDialog(){
        // Closing any earlier dialog first keeps at most one progress dialog on screen.
        dismissProgressDialog();
        String connecting = getString(R.string.unbonding);
        // No title, indeterminate set to false and cancelable set to true, so the user can back
        // out of the dialog while the worker thread keeps running.
        mProgressDialog = ProgressDialog.show(
                this,
                null,
                connecting,
                false,
                true);
    }

    private void dismissProgressDialog(){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("SyncSettings","++++++++++++++++Settings action:"+action.toString());
            if("receiver.action.STATE_CHANGE".equals(action)){
                // A missing extra defaults to STATE_OFF, so such a broadcast takes the tear-down
                // path when no address is locked.
                int state = intent.getIntExtra("extra_state", BluetoothAdapter.STATE_OFF);


                dismissProgressDialog();

                DefaultSyncManager manager = DefaultSyncManager.getDefault();
                Log.i("SyncSettings","++++++++++++++++state:"+state+ " Address: "+manager.hasLockedAddress());

                if(state == BluetoothAdapter.STATE_OFF){
                    // Teardown runs only once the address is cleared, as unBondwatch does; a
                    // state-off broadcast while an address is still locked only closes the dialog.
                    if (manager.hasLockedAddress() == false) {
                        disconnectBluetoothDevice();

                        BluetoothPan pan = mBluetoothPan.get();
                        if (pan != null && pan.isTetheringOn()) {
                            // Tethering is switched off before leaving, so it does not stay on
                            // after unbinding.
                            pan.setBluetoothTethering(false);
                        }

                        Intent intent2 = new Intent(getApplicationContext(), ConnectActivity.class);
                        startActivity(intent2);
                        finish();

                    }
                }
            } else if("receiver.action.unbind".equals(action)){
                dismissProgressDialog();

                Intent intent2 = new Intent(getApplicationContext(), ConnectActivity.class);
                startActivity(intent2);
                finish();
            } else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Events for other headset devices are ignored; only the locked device updates the
                // checkbox.
                if(device != null && device.equals(mDevice)){
                    Log.i("device", "device:" + device);
                    // A missing state extra yields -1, which updateHeadset(int) turns into the
                    // not-connected summary with no checkbox change.
                    int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    updateHeadset(newState);
                }
            }
        }        
    };

    /**
     * Holds the PAN proxy, which stays null until the PAN service connects and again after it
     * disconnects; onDestroy takes and clears it with one getAndSet.
     */
    private AtomicReference<BluetoothPan> mBluetoothPan = new AtomicReference<BluetoothPan>();
    /**
     * Stores each proxy as it connects and clears it on disconnect; the headset case also
     * refreshes the checkbox, because the state could not be read before the proxy existed.
     */
    private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            switch(profile){
                case BluetoothProfile.HEADSET:{
                    mHeadset = (BluetoothHeadset) proxy;
                    updateHeadset();                    
                    break;
                }
                case BluetoothProfile.PAN:{
                    mBluetoothPan.set((BluetoothPan) proxy);
                    break;
                }
            }
        }

        public void onServiceDisconnected(int profile) {
            switch(profile){
                case BluetoothProfile.HEADSET:{
                    mHeadset = null;
                    break;
                }
                case BluetoothProfile.PAN:{
                    mBluetoothPan.set(null);
                    break;
                }
            }
        }
    };

    /**
     * Lists broadcast receivers for ACTION_MEDIA_BUTTON and keeps those whose package is in
     * CanControlMusic, so a package declaring several such receivers is added once per receiver.
     */
    private void initMusicAppList(){
        PackageManager pm = this.getPackageManager();
        Intent intent=new Intent(Intent.ACTION_MEDIA_BUTTON);
        List<ResolveInfo> rs = pm.queryBroadcastReceivers(intent,
                PackageManager.GET_RESOLVED_FILTER | PackageManager.GET_INTENT_FILTERS);
        if(rs != null && rs.size() > 0){
            Log.e("MusicApps", rs.toString());
            entryValuesPackageName.clear();
            entryLabel.clear();

                for(int i = 0; i < rs.size(); i++){
                    Log.e("MusicApps", "packageName:"+ rs.get(i).activityInfo.applicationInfo.packageName);
                    Log.e("MusicApps", "loadLabel:"+rs.get(i).loadLabel(pm));
                    Log.e("MusicApps", "loadLabel:"+rs.get(i).loadIcon(pm));
                    String Pkgname = rs.get(i).activityInfo.applicationInfo.packageName;
                    // Example: if com.google.android.music and an unlisted player both answer,
                    // only the Google entry and its label are kept.
                    if(CanControlMusic.contains(Pkgname)){
                        entryValuesPackageName.add(rs.get(i).activityInfo.applicationInfo.packageName);
                        entryLabel.add(rs.get(i).loadLabel(pm).toString());
                    }
                }
        }else{
            // Both lists are emptied here too, so onResume then removes the music preference.
            entryValuesPackageName.clear();
            entryLabel.clear();
            Log.e("MusicApps", "rs is null");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateBluetoothTether();
        updateHeadset();

        DefaultSyncManager manager = DefaultSyncManager.getDefault();
        // The app management entry is usable only while an address is locked.
        watchAppManage.setEnabled(manager.hasLockedAddress());

        initMusicAppList();

        // With no supported player installed, the music preference is removed and the rest of the
        // setup is skipped.
        if(entryValuesPackageName.size() == 0 || entryLabel.size() == 0){
            getPreferenceScreen().removePreference(rc_music_control);
            return;
        }

        rc_music_control.setEntries(entryLabel.toArray(new String[] {}));
        rc_music_control.setEntryValues(entryValuesPackageName.toArray(new String[] {}));
        SharedPreferences sharedPref = getSharedPreferences("remote_music_propties",MODE_PRIVATE); 
        // "NOPlayer" marks that nothing was saved yet. A saved package still installed is
        // selected. With nothing saved, Google Music is chosen if present. Otherwise a prompt is
        // shown.
        String defaultpackagename = sharedPref.getString("packagename", "NOPlayer");
        if(entryValuesPackageName.contains(defaultpackagename)){
            rc_music_control.setSummary(entryLabel.get(entryValuesPackageName.indexOf(defaultpackagename)));
            rc_music_control.setValue(defaultpackagename);
        }else if(entryValuesPackageName.contains("com.google.android.music") && defaultpackagename.equals("NOPlayer")){
            rc_music_control.setSummary(entryLabel.get(entryValuesPackageName.indexOf("com.google.android.music")));
            rc_music_control.setValue("com.google.android.music");
        }else{
            rc_music_control.setSummary("please select watch control's music play");
        }

    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of finishing, so this activity stays in its
        // task.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(homeIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mHeadset != null){
            // mAdapter is non-null here because both proxies are requested only after the
            // adapter check.
            mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
            mHeadset = null;
        }
        // getAndSet takes the PAN proxy and clears the field in one step before it is closed.
        BluetoothPan pan = mBluetoothPan.getAndSet(null);
        if(pan != null){
            mAdapter.closeProfileProxy(BluetoothProfile.PAN, pan);
        }
        // The receiver is registered on every path through onPostCreate, so it is always
        // unregistered here.
        unregisterReceiver(mReceiver);
    }

    /**
     * Returning true lets the framework store the new value; the music branch falls through to
     * false, so it saves the choice itself in SharedPreferences and calls setValue.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if(preference == mMode){
            // The list value is parsed as an integer, and a non-numeric value would throw here.
            int modeValues = Integer.valueOf(newValue.toString());
            Message msg = mHandler.obtainMessage(1);
            msg.arg1 = modeValues;
            msg.sendToTarget();
            return true;
        } else if(preference == cameraPreviewSetting){
            DefaultSyncManager.getDefault().featureStateChange(
                    preference.getKey(), (Boolean)newValue);
            return true;
        } else if (preference == mTimeoutNotificationSettings){
            boolean isClose = (Boolean) newValue;
            Message msg = mHandler.obtainMessage(2);
            // Message fields hold ints, so the boolean travels as 1 or 0 and the handler compares
            // it with 1.
            msg.arg1 = isClose ? 1 : 0;
            msg.sendToTarget();
            return true;
        } else if (preference == rc_music_control) {
            // The value comes from the entry values set in onResume, so its index also picks the
            // matching label in getEntries.
            int index = rc_music_control.findIndexOfValue((String) newValue);
            rc_music_control.setSummary(rc_music_control.getEntries()[index]);
            SharedPreferences sharedPref = getSharedPreferences("remote_music_propties",MODE_PRIVATE);
		    SharedPreferences.Editor editor = sharedPref.edit();  
		    editor.putString("packagename", newValue.toString());
		    editor.putString("appName", rc_music_control.getEntries()[index].toString());
		    // The package and its label are saved together under the same preferences file that
		    // onResume reads.
		    editor.commit();
            rc_music_control.setValue((String) newValue);
        }
        return false;
    }

    /**
     * Wraps a single ModeSendCmd holding the mode in a list and sends it through the sync manager
     * under a "SYSTEM" config.
     */
    private void snedModeCmd(int mode) {
        Config cmdConfig = new Config("SYSTEM");
        ArrayList<Projo> listDatas = new ArrayList<Projo>();
        Projo modeCmd = new ModeSendCmd();
        modeCmd.put(ModeSendCmd.ModeSendColumn.mode, mode);
        listDatas.add(modeCmd);
        DefaultSyncManager syncManager = DefaultSyncManager.getDefault();
        syncManager.request(cmdConfig, listDatas);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(preference == mHeadsetPreference){
            if (mHeadset != null && mDevice != null) {
                // By the time this listener runs, the checkbox has already toggled, so isChecked
                // is the state the user asked for: checked connects, unchecked disconnects.
                boolean value = mHeadsetPreference.isChecked();
                if (value) {
                    mHeadset.connect(mDevice);
                } else {
                    mHeadset.disconnect(mDevice);
                }
                return true;
            }
        } else if(preference == mBluetoothTether){

            BluetoothPan pan = mBluetoothPan.get();
            // Without a PAN proxy the click is not handled, and the checkbox keeps its toggled
            // mark even though tethering did not change.
            if (pan == null) {
                return false;
            }

            boolean value = mBluetoothTether.isChecked();
            pan.setBluetoothTethering(value);
            // The summary is refreshed right after the request and reflects whatever isTetheringOn
            // reports at that moment.
            updateBluetoothTether();
            return true;
        }
        return false;
    }
}
