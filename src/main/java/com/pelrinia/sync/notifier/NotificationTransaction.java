/*
 * Subclass of Transaction whose three overrides, for creation, handler setup and start with a list
 * of Projo objects, each just call the matching superclass method, so it behaves exactly like
 * Transaction.
 */
package com.pelrinia.sync.notifier;

import android.content.Context;
import android.os.Handler;

import com.pelrinia.sync.Config;
import com.pelrinia.sync.Transaction;
import com.pelrinia.sync.data.Projo;

import java.util.ArrayList;

public class NotificationTransaction extends Transaction {
    @Override
    public void onCreate(Config config, Context cx) {
        super.onCreate(config, cx);
    }

    @Override
    public void setHandler(Handler transactionHandler) {
        super.setHandler(transactionHandler);
    }

    @Override
    public void onStart(ArrayList<Projo> objects) {
        super.onStart(objects);
    }
}
