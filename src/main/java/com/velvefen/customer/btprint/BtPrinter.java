/*
 * Singleton worker thread that owns the printer connection and handles requests on its own Looper,
 * so connecting, printing and disconnecting run one at a time off the caller's thread. Callers
 * post Messages through sendMessage; those posted before run() has built the handler wait in
 * pendingMessages and are replayed. Connection state is the static connected flag plus the
 * instance's deviceName and address. Outcomes of connect requests with codes 8 and 16 go to every
 * registered listener Handler, with what 5 for success and 6 or 16 for failure. shutdown posts
 * code 10, which disconnects and quits the loop, and clears the singleton so the next getInstance
 * starts a fresh thread.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class BtPrinter extends Thread {

    private String deviceName = null;
    private String address = null;
    private Looper looper;
    /**
     * Holds the messages sent before run() has built the handler, in the order they came.
     */
    private final ArrayList<Message> pendingMessages = new ArrayList<Message>();
    /**
     * Null until run() builds it on the worker thread; sendMessage checks it under the instance
     * lock to choose between posting and queuing.
     */
    private Handler handler = null;
    private PrinterConnection printer = null;

    /**
     * Static, so it is shared across instances; the handler reads it directly while writes go
     * through the class-locked setter.
     */
    private static volatile boolean connected;
    /**
     * 单例模式
     */
    private static volatile BtPrinter instance;
    /**
     * Handlers told about connect outcomes; every access is under the class lock.
     */
    private static ArrayList<Handler> listeners = new ArrayList<Handler>();

    private BtPrinter() {
        this.printer = new PrinterConnection();

        // The thread starts before getInstance() returns, so callers can race the handler's
        // creation; sendMessage covers that gap.
        this.start();
    }

    /**
     * Creates the worker lazily; the class lock ensures one thread per singleton.
     */
    public static synchronized BtPrinter getInstance() {
        if (instance == null) {
            instance = new BtPrinter();
        }

        return instance;
    }

    public static synchronized void shutdown() {
        if (instance != null) {
            instance.stopLooper();
        }
    }

    public static synchronized boolean isConnected() {
        return BtPrinter.connected;
    }

    private static synchronized void setConnected(boolean connected) {
        BtPrinter.connected = connected;
    }

    @Override
    public void run() {
        BluetoothUtils.enableBluetooth(false);

        // The no-argument Handler below binds to the current thread's Looper, so prepare must run
        // first, and every request then executes on this thread.
        Looper.prepare();
        this.looper = Looper.myLooper();

        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                switch (what) {
                    // Power-cycles the adapter (off, 3 s pause, on with the bounded wait) before
                    // connecting; when already connected it returns without notifying listeners.
                    case 16:
                        //if not connected, open bluetooth , reconnect
                        if (BtPrinter.connected) return;
                        BluetoothUtils.disableBluetooth();
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {}
                        BluetoothUtils.enableBluetooth(true);

                        Bundle requestData = msg.getData();
                        String reconnectAddress = requestData.getString("address");
                        String reconnectName = requestData.getString("name");

                        int reconnectResult = connect(reconnectName, reconnectAddress);

                        //报告处理结果
                        Message m = Message.obtain();
                        // Success reports 5 with name and address; failure reports 6 with no data.
                        if (5 == reconnectResult) {
                            m.what = 5;
                            Bundle connectedInfo = new Bundle();
                            connectedInfo.putString("name", reconnectName);
                            connectedInfo.putString("address", reconnectAddress);
                            m.setData(connectedInfo);
                        }else{
                            m.what = 6;
                        }
                        notifyListeners(m);
                        break;
                    case 6:
                        // 打印内容
                        String content = msg.getData().getString("data") + "\n";
                        // arg1 carries the caller's job number through to the printer's result
                        // message.
                        printer.printHtml(content, msg.arg1);
                        break;
                    case 10:
                        // 断开连接后退出消息循环
                        disconnect();
                        // Looper.quit ends the loop without handling messages still queued behind
                        // this one.
                        if (looper != null) looper.quit();

                        break;
                    case 9:
                        // 断开连接
                        disconnect();

                        break;
                    case 7:
                        // 按地址连接，未连接时先确保蓝牙已开启
                        boolean ret = false;

                        // A connect is attempted only when not connected and Bluetooth is on or
                        // turns on within the wait; unlike code 8, nothing is reported to
                        // listeners.
                        if (!BtPrinter.connected) {
                            if (BluetoothUtils.isBluetoothEnabled()) {
                                ret = true;
                            } else {
                                int result = BluetoothUtils.enableBluetooth(true);
                                if (1 == result) {
                                    ret = true;
                                }
                            }
                        }

                        if (ret) {
                            String addr = (String) msg.obj;
                            connectToAddress(addr);
                        }
                        break;
                    case 8:
                        // 按名称和地址连接
                        Bundle b = msg.getData();
                        String addr = b.getString("address");
                        String n = b.getString("name");

                        boolean isConn = true;
                        Message mesg = Message.obtain();
                        if (BtPrinter.connected) {
                            // The link is kept only when the address equals the connected one.
                            // Any other request, including a null address, drops the current link
                            // first.
                            if (addr == null || !addr.equals(getAddress())) {
                                disconnect();
                            } else {
                                isConn = false;
                            }
                        }
                        // Reports 5 both for a fresh connect and for an existing link to the same
                        // address, 16 on failure; name and address are attached in every case.
                        if (isConn) {
                            int isConnect = connect(n, addr);
                            if (5 == isConnect) {
                                mesg.what = 5;
                            } else {
                                mesg.what = 16;
                            }
                        } else {
                            mesg.what = 5;
                        }
                        Bundle printerInfo = new Bundle();
                        printerInfo.putString("name", n);
                        printerInfo.putString("address", addr);
                        mesg.setData(printerInfo);

                        notifyListeners(mesg);

                        break;
                    default:
                        break;
                }
            }
        };

        synchronized (this) {
            // Holding the same lock as sendMessage keeps it from appending to the list while the
            // list is drained.
            for (Message m : pendingMessages) {
                handler.sendMessage(m);
            }
            pendingMessages.clear();
        }

        // Blocks here handling requests until code 10 quits the looper.
        Looper.loop();
    }

    /**
     * Called only from shutdown under the class lock; clearing instance lets the next getInstance
     * start a new worker while this one handles its quit message.
     */
    private void stopLooper() {
        if (handler != null) {
            handler.sendEmptyMessage(10);
        }

        instance = null;
    }

    /**
     * Looks up the device name for the address and connects; the result is not reported to
     * listeners.
     */
    private void connectToAddress(String addr) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return;
        }

        if (addr != null) {
            BluetoothDevice device = btAdapter.getRemoteDevice(addr);
            String name = device.getName();

            this.connect(name, addr);
        }
    }

    // 返回 5: 连接成功, 6: 连接失败
    public int connect(String connectedDeviceName, String address) {

        // Success also records the connected flag, name and address, which disconnect clears.
        int retCode = 6;

        boolean ret = this.printer.connect(address);

        if (ret) {
            retCode = 5;
            setConnected(true);
            // A null name becomes a fixed placeholder without checking the address; a given name
            // is replaced by a fixed label when the address starts with one of two prefixes, e.g.
            // name "P" with address "8C:DE:52:..." gets the second label.
            if (null == connectedDeviceName) {
                connectedDeviceName = "未知设备";
            } else {
                if (address.startsWith("00:02:0A")
                        || address.startsWith("8C:DE:52")) {
                    if (address.startsWith("00:02:0A")) {
                        connectedDeviceName = "MPT蓝牙打印机";
                    } else {
                        connectedDeviceName = "佳博蓝牙打印机";
                    }
                }
            }
            this.deviceName = connectedDeviceName;
            this.setAddress(address);
        }

        return retCode;
    }

    /**
     * Clears the shared flag and the identity before closing the shared socket streams.
     */
    private void disconnect() {
        setConnected(false);
        this.deviceName = null;
        this.setAddress(null);

        this.printer.close();
    }

    private static synchronized void notifyListeners(Message m) {
        if (BtPrinter.listeners != null) {
            for (int i = 0; i < BtPrinter.listeners.size(); i++) {
                // Each listener gets its own copy because a Message can be queued only once; the
                // passed message itself is never sent.
                Message copy = Message.obtain(m);
                Handler h = BtPrinter.listeners.get(i);
                h.sendMessage(copy);
            }
        }
    }

    public static synchronized void addListener(Handler h) {
        // A handler already present is not added twice.
        if (BtPrinter.listeners != null && !BtPrinter.listeners.contains(h)) {
            BtPrinter.listeners.add(h);
        }
    }

    public static synchronized void removeListener(Handler h) {
        if (BtPrinter.listeners != null && BtPrinter.listeners.contains(h)) {
            BtPrinter.listeners.remove(h);
        }
    }

    /**
     * Before run() has built the handler, messages go to pendingMessages instead of being dropped.
     */
    public synchronized void sendMessage(Message m) {
        if (this.handler != null) {
            this.handler.sendMessage(m);
        } else {
            this.pendingMessages.add(m);
        }
    }

    /**
     * Null after a disconnect or before the first successful connect.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /* 同步地读取对象的地址 */
    public synchronized String getAddress() {
        return this.address;
    }

    private synchronized void setAddress(String address) {
        this.address = address;
    }
}
