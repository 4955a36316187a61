/*
 * Lets the user find, connect and disconnect a Bluetooth printer. The screen shows either the
 * connected printer with a disconnect button, or search and paired buttons that fill a ListView
 * through a SimpleAdapter over deviceList. Tapping a row sends code 8 with the name and address to
 * the BtPrinter singleton. BtPrinter answers through the Handler built in initHandler, which shows
 * the connected state and saves the address, passes a pairing result back, or shows a failure
 * dialog. DeviceDiscoveryReceiver fills the list during a scan and skips repeats through a static
 * address list.
 */
package com.velvefen.customer.btprint;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velvefen.customer.R;
import com.velvefen.customer.util.PrinterMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LingDianBTPrinterManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * This list is static, so it outlives the activity. It is cleared each time a discovery
     * starts, and markAddressSeen both checks it and appends to it.
     */
    private static ArrayList<String> discoveredAddresses = new ArrayList<String>();

    /**
     * This is a field because registerReceivers and the receiver's pairing branch both test
     * against this same action string.
     */
    private String pairingRequestAction = BluetoothDevice.ACTION_PAIRING_REQUEST;

    /**
     * ARGB colors for the search and paired buttons. Clicking one button gives it selectedColor
     * and gives the other normalColor, which marks the list being shown.
     */
    private int normalColor = 0xffdce0de;
    private int selectedColor = 0xfff5d9c7;
    private ProgressBar progressBar = null;

    private ProgressDialog progressDialog = null;
    private ListView deviceListView = null;
    /**
     * Each map holds the keys ICON, PRINTERNAME, PRINTERMAC and BTTEXTVIEW, which the adapter
     * binds to the row views. onDestroy sets the list to null, which is why the scan methods and
     * the receiver check it for null.
     */
    private List<Map<String, Object>> deviceList = null;
    private BroadcastReceiver discoveryReceiver = null;
    private TextView connectedTextView = null;
    private SimpleAdapter deviceAdapter = null;
    private Button pairedButton = null;
    private Button searchButton = null;
    private Button disconnectButton = null;

    /**
     * Added to BtPrinter in initHandler and removed in onDestroy, so the two calls must stay
     * paired.
     */
    private Handler messageHandler = null;
    private Button backButton = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题

        // The list has to exist before initViews runs, because the adapter built there is bound to
        // this same list object.
        deviceList = new ArrayList<Map<String, Object>>();
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            progressDialog = new ProgressDialog(this);
        } else {
            progressDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
        }

        // initViews creates the buttons the listeners below attach to, so it must run first.
        // initHandler registers with BtPrinter before any connect request can be sent.
        initViews();
        initHandler();
        registerReceivers();

        searchButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                pairedButton.setBackgroundColor(normalColor);
                searchButton.setBackgroundColor(selectedColor);
                // The 1 ms post moves the scan to a later pass of the main looper, after this
                // click's color change.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        deviceListView.setVisibility(View.VISIBLE);
                        startDiscovery();
                    }
                }, 1);
            }
        });

        pairedButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                pairedButton.setBackgroundColor(selectedColor);
                searchButton.setBackgroundColor(normalColor);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceListView.setVisibility(View.VISIBLE);
                        showPairedDevices();
                    }
                }, 1);
            }
        });

        disconnectButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Removes the saved address, sends code 9 to BtPrinter and resets the screen to
                // the disconnected layout at once, without waiting for a reply.
                Message message = Message.obtain();
                message.what = 9;
                SharedPreferences settings = getSharedPreferences("lingdiansettingfile", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = settings.edit();
                preferencesEditor.remove("lingdianbtprinteraddress");
                preferencesEditor.commit();
                BtPrinter conn = BtPrinter.getInstance();
                conn.sendMessage(message);
                searchButton.setVisibility(View.VISIBLE);
                pairedButton.setVisibility(View.VISIBLE);
                searchButton.setBackgroundColor(normalColor);
                pairedButton.setBackgroundColor(normalColor);
                disconnectButton.setVisibility(View.GONE);
                connectedTextView.setVisibility(View.GONE);
            }
        });
        backButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this);

        // On some device, there is no bluetooth module, so the bluetooth state is an error state.
        if (!BluetoothUtils.isBluetoothEnabled() && 2 == BluetoothUtils.enableBluetooth(false))
        {
            Toast.makeText(this, "设备没有蓝牙模块，不能使用蓝牙打印", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the layout and builds the adapter over deviceList. Every control starts hidden, and
     * then BtPrinter.isConnected() decides which set to show: the label and disconnect button, or
     * the search and paired buttons.
     */
    public void initViews(){
        this.setContentView(R.layout.activity_lingdian_btprinter_manager);
        connectedTextView = findViewById(R.id.lingdianBTPrinterConnectedTextView);
        deviceListView = findViewById(R.id.lingdianBTDeviceListView);
        progressBar = findViewById(R.id.lingdianProgressBar);
        searchButton = findViewById(R.id.lingdianSearchButton);
        pairedButton = findViewById(R.id.lingdianPariedButton);
        disconnectButton = findViewById(R.id.lingdianBTPrinterDisconnectButton);
        backButton = findViewById(R.id.lingdianprint_back_button);

        deviceAdapter = new SimpleAdapter(
                this,
                deviceList,
                R.layout.lingdian_list_printernameandmac,
                //实际的数据，与控件对应的关系
                new String[] { "ICON", "PRINTERNAME","PRINTERMAC","BTTEXTVIEW" },
                new int[] { R.id.lingdianBTPrinterIcon, R.id.lingdianBTPrinterName ,R.id.lingdianBTPrinterMac,R.id.lingdianBTConnectTextView}
        );

        disconnectButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        pairedButton.setVisibility(View.GONE);
        searchButton.setBackgroundColor(normalColor);
        pairedButton.setBackgroundColor(normalColor);
        disconnectButton.setBackgroundColor(normalColor);
        progressBar.setVisibility(View.GONE);

        connectedTextView.setVisibility(View.GONE);
        if (BtPrinter.isConnected()) {
            BtPrinter conn = BtPrinter.getInstance();
            String name = null;
            String address = null;
            if (conn != null)
            {
                name = conn.getDeviceName();
                address = conn.getAddress();
                // The label text is set only when an address is known, but the label is shown in
                // either case.
                if (address != null) {
                    connectedTextView.setText("已连接"+name+"("+address+")");
                }
            }
            connectedTextView.setVisibility(View.VISIBLE);
            disconnectButton.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisibility(View.VISIBLE);
            pairedButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Runs on the thread that calls initHandler, which is the main thread from onCreate, so the
     * cases can touch views directly.
     */
    @SuppressLint("NewApi")
    public void initHandler(){
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Codes other than 5, 16 and 6 fall through the switch with no effect.
                switch (msg.what) {
                    // Switches to the connected layout and saves the address under the key that
                    // the disconnect button removes.
                    case 5:
                        connectedTextView.setVisibility(View.VISIBLE);
                        disconnectButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.GONE);
                        pairedButton.setVisibility(View.GONE);
                        deviceListView.setVisibility(View.GONE);
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                        Bundle connectedInfo = msg.getData();
                        String name = connectedInfo.getString("name");
                        String address = connectedInfo.getString("address");
                        // A null name falls back to a generic printer label. The address is shown
                        // in both cases.
                        if (name != null) {
                            connectedTextView.setText("已连接"+name+"("+address+")");
                        } else {
                            connectedTextView.setText("已连接蓝牙打印机"+"("+address+")");
                        }

                        SharedPreferences settings = getSharedPreferences("lingdiansettingfile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor preferencesEditor = settings.edit();
                        preferencesEditor.putString("lingdianbtprinteraddress", address);
                        preferencesEditor.commit();
                        Toast.makeText(LingDianBTPrinterManagerActivity.this, PrinterMessages.connectSuccessMsg, Toast.LENGTH_LONG).show();
                        break;
                    case 16:
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }

                        // The name and address are copied into a new Message, because msg is still
                        // being dispatched and the looper recycles it once handleMessage returns.
                        Bundle pairedInfo = msg.getData();
                        String pairedName = pairedInfo.getString("name");
                        String pairedAddress = pairedInfo.getString("address");

                        Bundle bundle = new Bundle();
                        bundle.putString("name", pairedName);
                        bundle.putString("address", pairedAddress);
                        Message reconnectMessage = Message.obtain();
                        reconnectMessage.what = 16;
                        reconnectMessage.setData(bundle);
                        BtPrinter conn = BtPrinter.getInstance();
                        conn.sendMessage(reconnectMessage);
                        Toast.makeText(LingDianBTPrinterManagerActivity.this, PrinterMessages.pairSuccessMsg, Toast.LENGTH_LONG).show();
                        break;
                    case 6:
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }

                        AlertDialog.Builder alert = null;
                        // Below Honeycomb the builder takes no theme argument, so the light theme
                        // is applied only on newer versions.
                        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
                            alert = new AlertDialog.Builder(LingDianBTPrinterManagerActivity.this);
                        } else {
                            alert = new AlertDialog.Builder(LingDianBTPrinterManagerActivity.this,AlertDialog.THEME_HOLO_LIGHT);
                        }

                        alert.setTitle("提示")
                                .setMessage(PrinterMessages.connectFailMsg)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }

                                })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(
                                                    DialogInterface arg0) {
                                                arg0.dismiss();
                                            }
                                        }).show();
                        break;
                }
            }
        };
        BtPrinter.addListener(messageHandler);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver first. Setting the adapter and list to null then makes any
        // later showPairedDevices or startDiscovery call return early.
        unregisterReceivers();
        deviceAdapter = null;
        this.progressDialog = null;
        deviceList.clear();
        deviceList = null;
        BtPrinter.removeListener(messageHandler);
        super.onDestroy();
    }


    /**
     * Stops any running scan before connecting. It reads the name and address from deviceList at
     * the tapped position, which is the same index the adapter shows. If there is no default
     * adapter, the tap is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return;
        adapter.cancelDiscovery();
        String mac = (String) deviceList.get(position).get("PRINTERMAC");
        String name = (String) deviceList.get(position).get("PRINTERNAME");
        this.connectToPrinter(name, mac);
    }

    /**
     * Shows a spinner that cannot be cancelled. It is dismissed only in the handler's cases 5, 16
     * and 6, so a reply from BtPrinter is what closes it.
     */
    private void connectToPrinter(String name, String address) {
        progressDialog.setMessage("正在连接： " + name);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        BtPrinter conn = BtPrinter.getInstance();
        if (conn != null)
        {
            Message message = Message.obtain();

            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("address", address);

            message.what = 8;
            message.setData(bundle);

            conn.sendMessage(message);
        }
    }

    /**
     * Searches the list in order using equals, so two addresses that differ only in case count as
     * different. For example, the first ACTION_FOUND for an address returns false and stores it,
     * and a repeat returns true, so the receiver drops it.
     */
    private boolean markAddressSeen(String address) {
        // returns true if seen, false otherwise
        int count = discoveredAddresses.size();
        for (int i=0; i < count; i++) {
            String addr = discoveredAddresses.get(i);
            if (addr.equals(address)) return true;
        }
        discoveredAddresses.add(address);
        return false;
    }

    // BEGIN: bluetooth scan'n'pairing

    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    private void showPairedDevices() {
        // Lists only bonded devices whose address starts with one of three fixed prefixes. Two of
        // those prefixes also get a fixed display name instead of device.getName(). Other bonded
        // devices are skipped, so the list can be empty even when the "no bonded devices" toast is
        // not shown.
        if (!BluetoothUtils.isBluetoothEnabled()) {
            Toast.makeText(this,"请打开蓝牙", Toast.LENGTH_LONG).show();
            return;
        }
        progressBar.setVisibility(View.GONE);

        if (deviceList == null || deviceAdapter == null) {
            return;
        }

        // Clearing before filling keeps repeated taps from stacking duplicate rows.
        deviceList.clear();
        deviceAdapter.notifyDataSetChanged();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Stops any scan started by the search button, so its ACTION_FOUND rows are not added into
        // this list.
        adapter.cancelDiscovery();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices.size() > 0) {
            for (BluetoothDevice device: devices) {
                Map<String, Object> item = new HashMap<String, Object> ();
                item.put("ICON", android.R.drawable.stat_sys_data_bluetooth);
                boolean printerFlag = false;
                String nameString = device.getName();
                String addressString= device.getAddress();
                if(addressString.startsWith("00:02:0A")||addressString.startsWith("8C:DE:52")){ //针对MPT和佳博打印机的地址做区分
                    if(addressString.startsWith("00:02:0A")){
                        nameString = "MPT蓝牙打印机";
                    }else{
                        nameString = "佳博蓝牙打印机";
                    }
                    printerFlag = true;
                }else if(addressString.startsWith("98:D3:31")){
                    printerFlag = true;
                }
                item.put("PRINTERNAME", nameString);
                item.put("PRINTERMAC", device.getAddress());
                item.put("BTTEXTVIEW", "连接");

                if(printerFlag){
                    deviceList.add(item);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }else{
            Toast.makeText(this,"没有已配对的蓝牙打印机，请点击   搜索并连接蓝牙打印机  按钮", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    private void startDiscovery() {
        // Results arrive later through DeviceDiscoveryReceiver. The progress bar shown here is
        // hidden again by ACTION_DISCOVERY_FINISHED.
        if (!BluetoothUtils.isBluetoothEnabled()) {
            Toast.makeText(this,"请打开蓝牙", Toast.LENGTH_LONG).show();
            return;
        }

        if (deviceList == null || deviceAdapter == null) {
            return;
        }

        deviceList.clear();
        deviceAdapter.notifyDataSetChanged();

        progressBar.setVisibility(View.VISIBLE);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Cancelling first stops a scan that is already running before the new one starts.
        adapter.cancelDiscovery();
        adapter.startDiscovery();
    }
    /**
     * One receiver handles found devices, pairing requests and discovery start and finish. It is
     * registered in onCreate and removed in onDestroy.
     */
    private void registerReceivers() {
        this.discoveryReceiver = new DeviceDiscoveryReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(pairingRequestAction);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);
    }
    private void unregisterReceivers() {
        if (discoveryReceiver != null) {
            unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
    }
    /**
     * An inner class, so it can reach deviceList, deviceAdapter, progressBar and markAddressSeen
     * of the enclosing activity.
     */
    @SuppressLint("NotifyDataSetChanged")
    class DeviceDiscoveryReceiver extends BroadcastReceiver {
        /**
         * The PIN applied automatically to every pairing request this receiver sees.
         */
        private String pairingPin = "0000";
        /**
         * Zero means no ACTION_DISCOVERY_STARTED has been seen yet. The finished branch needs a
         * non-zero value before it times the scan.
         */
        private long discoveryStartTime = 0;

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {

            // Once onDestroy has set these to null, any broadcast still delivered is dropped.
            if (deviceList == null || deviceAdapter == null) {
                return;
            }
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (device == null) {
                    return;
                }
                String address = device.getAddress();
                // The address is recorded on its first sighting, so a device reported several
                // times during one scan gets only one row.
                if (markAddressSeen(address)) {
                    return;
                }
                String name = device.getName();
                // Unlike the paired list, discovery shows any non-phone device, renaming only the
                // two known prefixes; a device with no class is kept.
                if(address.startsWith("00:02:0A")||address.startsWith("8C:DE:52")){ //MPT和佳博打印机的BT地址
                    if(address.startsWith("00:02:0A")){
                        name = "MPT蓝牙打印机";
                    }else{
                        name = "佳博蓝牙打印机";
                    }
                } else {
                    // 过滤掉手机
                    if (device.getBluetoothClass() != null && device.getBluetoothClass().getMajorDeviceClass()
                            == BluetoothClass.Device.Major.PHONE) {
                        return;
                    }
                }
                // An unnamed device gets a placeholder label, so no row is left without a name.
                if (name == null) {
                    name = "未知设备";
                }

                Map<String, Object> item = new HashMap<String, Object> ();
                item.put("ICON", android.R.drawable.stat_sys_data_bluetooth);
                item.put("PRINTERNAME", name);
                item.put("PRINTERMAC", address);
                item.put("BTTEXTVIEW", "连接");

                deviceList.add(item);
                deviceAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals(pairingRequestAction)) {
                //绑定时自动设置配对码
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Any exception from setDevicePin is swallowed, including the one thrown when the
                // broadcast carries no device.
                try {
                    BluetoothUtils.setDevicePin(btDevice.getClass(), btDevice, pairingPin);
                } catch (Exception e) {
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Clearing the static seen-list here makes each scan start fresh, so a printer
                // found in an earlier scan is listed again.
                discoveryStartTime = System.currentTimeMillis();
                discoveredAddresses.clear();
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                Toast.makeText(LingDianBTPrinterManagerActivity.this,"正在搜索蓝牙打印机，请稍等...", Toast.LENGTH_SHORT).show();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.GONE);
                // Example: a scan started at 1000 ms that finishes at 13000 ms with an empty list
                // has 12000 ms elapsed, which is more than 11000, so the toast shows. If it
                // finishes at 9000 ms, only 8000 ms have elapsed and no toast shows. A finish
                // without a recorded start leaves the time at 0 and never shows the toast.
                if (deviceList.size() == 0
                        && discoveryStartTime != 0
                        && (System.currentTimeMillis() - discoveryStartTime > 11000)) {	//搜索超过11秒仍未发现打印机
                    Toast.makeText(LingDianBTPrinterManagerActivity.this,"未搜索到蓝牙打印机", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
