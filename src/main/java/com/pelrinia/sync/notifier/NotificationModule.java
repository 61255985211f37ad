/*
 * Registers the notifier with the sync manager. On init it builds one DATA projo covering every
 * NotificationColumn and requests it under a "NOTIFIER" config. It also supplies
 * NotificationTransaction as its transaction, and its other lifecycle hooks only defer to Module.
 */
package com.pelrinia.sync.notifier;

import android.content.Context;

import com.pelrinia.sync.Config;
import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.Module;
import com.pelrinia.sync.Transaction;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;

public class NotificationModule extends Module {

    public NotificationModule() {
        super("NOTIFIER");
    }

    @Override
    protected void onFeatureStateChange(String feature, boolean enabled) {
        super.onFeatureStateChange(feature, enabled);
    }

    @Override
    protected void onInit() {
        super.onInit();
        init();
    }

    @Override
    protected void onClear(String address) {
        super.onClear(address);
    }

    @Override
    protected void onConnectivityStateChange(boolean connected) {
        super.onConnectivityStateChange(connected);
    }

    @Override
    protected Transaction createTransaction() {
        return new NotificationTransaction();
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
    }

    private void init() {
        ArrayList<Projo> projos = new ArrayList<Projo>();
        // EnumSet.allOf makes the projo carry all six notification columns.
        Projo notificationProjo = new DefaultProjo(EnumSet.allOf(NotificationColumn.class), ProjoType.DATA);
        projos.add(notificationProjo);
        sendManagerList(projos);
    }

    /**
     * Uses the process-wide DefaultSyncManager with a Config named like the module, so module and
     * requests share the "NOTIFIER" name.
     */
    private void sendManagerList(ArrayList<Projo> projos) {
        DefaultSyncManager syncManager = DefaultSyncManager.getDefault();
        Config config = new Config("NOTIFIER");
        syncManager.request(config, projos);
    }

}
