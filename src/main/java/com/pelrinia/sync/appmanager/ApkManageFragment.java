/*
 * Finds APK files on external storage, lists them, and lets the user send one to the connected
 * device for installation. onCreateView builds the list, adapter and broadcast receiver, then
 * onActivityCreated starts a thread that scans storage through ApkSearchUtils and posts a
 * package-name map to mHandler. On the UI thread, notifyChange swaps that map's entries into the
 * adapter. A row's button asks MessageSender for the device's free space, and the dialog in
 * showInfo checks PhoneCommon.available_space before streaming the file through
 * DefaultSyncManager. Progress goes to a notification, and mInstalling blocks a second send until
 * progress reaches 100.
 */
package com.pelrinia.sync.appmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.FileInputSyncSerializable;
import com.pelrinia.sync.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApkManageFragment extends Fragment implements AdapterView.OnItemClickListener {
    protected ListView mListView;

    private TextView mEmpty;

    private ArrayList<MyFile> mListApks;

    private ApkSearchUtils mApkSearch;

    private MyAdapter mMyAdapter;

    private View mView;

    /**
     * Holds the latest package-name map from the scan so the update broadcast can redraw the list
     * without scanning again.
     */
    private Map<String, MyFile> mMap = null;

    /**
     * Set just before a file is sent and cleared when progress reaches 100; while it is true,
     * every install button only shows a toast naming mInstallname.
     */
    private boolean mInstalling = false;

    private String mInstallname = null;

    private MessageSender mSender;

    /**
     * Row clicks do nothing; a send starts only from the button inside each row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }

    private AppCache mAppCache = null;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                notifyChange((Map<String, MyFile>) msg.obj);
                break;
            default:
                break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on the worker thread started in onActivityCreated. It relies on onCreateView having
     * already created mListApks.
     */
    private void LoadApks() {
        File file = null;

        try {
            // When this method is absent at runtime, the catch falls back to the fixed /sdcard
            // path, so file is not null on either path.
            file = Environment.getLegacyExternalStorageDirectory();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            file = new File("/sdcard");
        }

        if (file == null) {
            Log.i("ApkManageFragment", "can't open sdcard ,file is null");

        } else {
            Log.i("ApkManageFragment", "file:" + file.getAbsolutePath());
            try {
                // If the scan throws partway, the exception is only logged and the APKs collected
                // before it are still shown.
                mApkSearch.FindAllAPKFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mListApks.clear();
            mListApks = mApkSearch.getMyFiles();

            // Keyed by package name, so when two archives share a package (for example two
            // versions of one app), the one found later in the scan replaces the earlier one.
            Map<String, MyFile> map = new HashMap<String, MyFile>();
            for (MyFile mFile : mListApks) {
                map.put(mFile.mPackageName, mFile);
            }

            // Hands the map to the handler so the adapter and mMap are only touched on the UI thread.
            mHandler.obtainMessage(0, map).sendToTarget();
        }

    }

    Runnable mThread = new Runnable() {

        @Override
        public void run() {
            LoadApks();
            Log.i("ApkManageFragment", "++++++++++++++++++++END THREAD");
        }
    };

    /**
     * Copies the map's values in HashMap iteration order, so the displayed order does not follow
     * the order in which files were found.
     */
    private ArrayList<MyFile> getApkList(Map<String, MyFile> map) {
        ArrayList<MyFile> apkList = new ArrayList<MyFile>();

        for (Iterator<String> iterator = map.keySet().iterator(); iterator
                .hasNext();) {
            String key = iterator.next();
            MyFile apkInfo = map.get(key);

            apkList.add(apkInfo);
        }

        return apkList;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Empty until the scan's map reaches notifyChange.
        mMap = new HashMap<String, MyFile>();
        Log.i("ApkManageFragment", "onActivityCreated");
        // The scan runs off the UI thread because it walks the whole storage tree and parses every
        // APK it finds.
        mApkSearch = new ApkSearchUtils(getActivity());
        new Thread(mThread).start();
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws from the stored mMap; no rescan happens, but each row asks AppCache again
            // whether its package is installed, so install buttons can change state.
            if (intent.getAction().equals("cn.ingenic.appmanager.update.apklist")) {
                notifyChange(mMap);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView.
        getActivity().unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // getView asks this singleton, row by row, whether a package is installed.
        mAppCache = AppCache.getInstance();
        mView = inflater.inflate(R.layout.appmgr_homepage, null);
        mListView = (ListView) mView.findViewById(R.id.list_appInfo);
        mEmpty = (TextView) mView.findViewById(R.id.empty);
        mListView.setOnItemClickListener(this);
        // The adapter starts on this empty list; rows appear only after notifyChange gives it the
        // scanned list.
        mListApks = new ArrayList<MyFile>();
        mMyAdapter = new MyAdapter(getActivity(), mListApks);
        mListView.setAdapter(mMyAdapter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.ingenic.appmanager.update.apklist");
        getActivity().registerReceiver(mUpdateReceiver, intentFilter);
        return mView;
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private ArrayList<MyFile> mApkList;

        public MyAdapter(Context context, ArrayList<MyFile> listAppInfo) {
            mApkList = listAppInfo;
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mApkList.size();
        }

        public Object getItem(int position) {
            return mApkList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Only replaces the list reference; the caller must then call notifyDataSetChanged for the
         * ListView to redraw.
         */
        public void setMap(ArrayList<MyFile> list) {
            mApkList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MyFile Apkinfo = mApkList.get(position);
            final int itemposition = position;
            ViewHolder holder = null;
            // Queried on every bind rather than cached in MyFile, so a refresh reflects packages
            // installed since the scan.
            boolean isInstalled = mAppCache
                    .pkgIsInstalled(Apkinfo.mPackageName);
            // Rows are recycled: a new view is inflated only when none is given, and its child
            // views are cached in a ViewHolder tag for later binds.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.appmgr_list, null);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.app_icon);
                holder.title = (TextView) convertView
                        .findViewById(R.id.app_title);
                holder.version = (TextView) convertView
                        .findViewById(R.id.app_version);
                holder.size = (TextView) convertView.findViewById(R.id.app_size);
                holder.viewBtn = (Button) convertView
                        .findViewById(R.id.app_installinfo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.img.setImageDrawable(Apkinfo.mApk_icon);
            holder.title.setText(Apkinfo.mAppName);
            holder.version.setText(getString(R.string.app_version)
                    + Apkinfo.mVersionName);
            holder.size.setText(Apkinfo.mSize);
            if (isInstalled) {
                holder.viewBtn.setText(getString(R.string.installed));
                holder.viewBtn.setEnabled(false);
            } else {
                holder.viewBtn.setText(getString(R.string.app_install));
                holder.viewBtn.setEnabled(true);
            }

            // The listener is set again on every bind because a recycled row would otherwise keep
            // the position captured for an earlier row.
            holder.viewBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mInstalling) {
                        Toast.makeText(getActivity(), mInstallname + " " + getString(R.string.installing),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The space value is reset to -1 before a new size is requested, so
                        // showInfo can treat -1 as "no size received since this tap".
                        PhoneCommon.available_space = -1L;
                        mSender = MessageSender.getInstance(getActivity());
                        mSender.getWatchAvailSize();
                        MyFile file = mApkList.get(itemposition);
                        Log.i("ApkManageFragment", "onClick:"
                                + file.mPackageName);
                        showInfo(itemposition, file.mApkFilePath);
                    }
                }
            });
            return convertView;
        }

    }

    public final class ViewHolder {
        public ImageView img;

        public TextView title;

        public TextView version;

        public TextView size;

        public Button viewBtn;
    }

    /**
     * A null map is ignored; otherwise the empty-state text is hidden and the adapter is pointed
     * at a fresh list built from the map.
     */
    protected void notifyChange(Map<String, MyFile> map) {
        if (null == map)
            return;

        if (mEmpty.isShown()) {
            mEmpty.setVisibility(View.GONE);
        }

        mMap = map;
        mMyAdapter.setMap(getApkList(map));
        mMyAdapter.notifyDataSetChanged();
    }

    NotificationCompat.Builder mBuilder = null;

    NotificationManager mNm;

    /**
     * The builder and NotificationManager are created on the first call and reused; every notify
     * uses the same id, so each post replaces the previous notification.
     */
    void showNoti(String filename) {
        if (null == mBuilder) {
            mBuilder = new NotificationCompat.Builder(getActivity());
            mBuilder.setContentTitle(filename)
                    .setContentText(getString(2131296371))
                    .setSmallIcon(R.drawable.syncservice_ic_notify);
            mNm = (NotificationManager) getActivity().getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }

        mNm.notify(997, mBuilder.build());
    }

    /**
     * For s = 40, the bar shows 40 of 100 and the text reads "40 %"; at 100 it posts once more
     * with "send finished" and no bar. While mBuilder is still null, updates are dropped.
     */
    void updateProcess(int s, String filename) {
        Log.i("njb", "++++++++++++updateProcess: " + s + "%");
        if (null != mBuilder) {
            mBuilder.setContentTitle(filename);
            mBuilder.setProgress(100, s, false).setContentText(s + " %");
            mNm.notify(997, mBuilder.build());
            if (s == 100) {
                mBuilder.setContentText("send finished").setProgress(0, 0,
                        false);
                mNm.notify(997, mBuilder.build());
            }
        }
    }

    /**
     * The OK action is on the dialog's negative button, and dismissing the dialog sends nothing.
     */
    public void showInfo(final int postion, final String path) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.app_install))
                .setMessage(getString(R.string.app_install) + "\n" + path)
                .setNegativeButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DefaultSyncManager manager = DefaultSyncManager.getDefault();
                                File apkfile = new File(path);
                                // -1 means no size has arrived since the button reset it, so the
                                // send is refused with the not-connected message.
                                if (PhoneCommon.available_space == -1) {
                                    Toast.makeText(getActivity(), getString(R.string.watch_not_connect),
                                            Toast.LENGTH_LONG).show();
                                } else if (PhoneCommon.available_space > ((apkfile.length()) * 2)) {
                                    try {
                                        // If the file can't be opened, the exception is thrown
                                        // before mInstalling is set, so no send is marked as in
                                        // progress.
                                        final FileInputStream fis = new FileInputStream(apkfile);
                                        // The flag is raised before sendFile, so a tap on any row
                                        // while the transfer runs shows the installing toast.
                                        mInstalling = true;
                                        mInstallname = apkfile.getName();
                                        Log.i("njb",
                                                "++++++++++++start install "
                                                        + mInstallname
                                                        + " set mInstalling = true");
                                        manager.sendFile("app_manager",
                                                apkfile.getName(),
                                                (int) apkfile.length(), fis,
                                                new FileInputSyncSerializable.FileSendProcess() {

                                                    @Override
                                                    public void onProcess(int pro) {
                                                        updateProcess(pro,
                                                                mInstallname);
                                                        // Only a progress value of exactly 100 clears the
                                                        // flag and name; any lower final value leaves
                                                        // further sends blocked.
                                                        if (pro == 100) {
                                                            Log.i("njb",
                                                                    "++++++++++++install "
                                                                            + mInstallname
                                                                            + " finished set mInstalling = false");
                                                            mInstalling = false;
                                                            mInstallname = null;
                                                        }
                                                    }

                                                });

                                        // The notification is created after sendFile returns,
                                        // which is what makes mBuilder non-null for updateProcess.
                                        showNoti(apkfile.getName());
                                    } catch (FileNotFoundException e) {

                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.watch_no_mem),
                                            Toast.LENGTH_LONG).show();
                                }

                            }
                        }).show();
    }
}
