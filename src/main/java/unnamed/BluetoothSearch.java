package unnamed;

import app.MapMidlet;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import multime.MultiME;

/**
 * JSR-82 search for the GPS: an inquiry lists the devices by friendly name (searchDone when it
 * ends), connectTo(i) looks for a serial port service on device i. When that service search ends,
 * getLastError() turns non-empty: the "ok" text with targetFound set and deviceUrl holding the
 * connection URL, or the error text, which is also shown to the user.
 */
public final class BluetoothSearch implements DiscoveryListener, Runnable {
    private static final UUID SERIAL_PORT = new UUID(0x1101);

    public static String deviceUrl = "";
    private static String lastError = "";
    // the search started last; a new one cancels it, since the stack runs one inquiry at a time
    private static BluetoothSearch active;

    public String[] deviceNames = new String[0];
    public int deviceCount;
    public boolean searchDone;
    public boolean targetFound;
    private RemoteDevice[] devices = new RemoteDevice[0];
    private DiscoveryAgent agent;
    private DeviceSearchCanvas canvas;
    private int transId;
    private int picked = -1;
    // the listener of the running inquiry
    private Inquiry inquiry;

    static {
        MultiME.classLoaded("BluetoothSearch");
    }

    public BluetoothSearch(DeviceSearchCanvas c) {
        canvas = c;
        clearResults();
    }

    /** Drops the results and starts a new inquiry. */
    public synchronized void clearResults() {
        cancel();
        deviceNames = new String[0];
        devices = new RemoteDevice[0];
        deviceCount = 0;
        searchDone = false;
        targetFound = false;
        picked = -1;
        lastError = "";
        deviceUrl = "";
        new Thread(this).start();
    }

    public final void run() {
        try {
            if (active != null && active != this) {
                active.cancel();
            }
            active = this;
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            // a cancelled inquiry may take a moment to end
            for (int i = 0; ; i++) {
                synchronized (this) {
                    if (inquiry != null) {
                        return;
                    }
                    try {
                        inquiry = new Inquiry();
                        agent.startInquiry(DiscoveryAgent.GIAC, inquiry);
                        return;
                    } catch (BluetoothStateException e) {
                        inquiry = null;
                        if (i == 10) {
                            throw e;
                        }
                    }
                }
                Thread.sleep(300);
            }
        } catch (Throwable e) {
            searchDone = true;
            fail(e.toString(), false);
        }
    }

    private synchronized void cancel() {
        if (inquiry != null) {
            agent.cancelInquiry(inquiry);
            inquiry = null;
        }
        if (transId > 0) {
            agent.cancelServiceSearch(transId);
        }
    }

    /**
     * The listener of one inquiry, so that the end of a cancelled one is not taken for the end of
     * the next.
     */
    private final class Inquiry implements DiscoveryListener {
        public void deviceDiscovered(RemoteDevice d, DeviceClass cod) {
            synchronized (BluetoothSearch.this) {
                if (inquiry == this) {
                    addDevice(d);
                }
            }
        }

        public void inquiryCompleted(int discType) {
            synchronized (BluetoothSearch.this) {
                if (inquiry == this) {
                    inquiry = null;
                    // a search that waits for the last receiver looks again until a device answers
                    searchDone = deviceCount > 0 || canvas == null || !canvas.waitingForGps || canvas.stopRequested;
                    if (!searchDone) {
                        new Thread(BluetoothSearch.this).start();
                    }
                }
            }
        }

        public void servicesDiscovered(int id, ServiceRecord[] records) {
        }

        public void serviceSearchCompleted(int id, int respCode) {
        }
    }

    /** Ends the inquiry and looks for a serial port service on device i. */
    public synchronized void connectTo(int i) {
        if (agent == null || i < 0 || i >= deviceCount) {
            return;
        }
        cancel();
        searchDone = true;
        picked = i;
        targetFound = false;
        lastError = "";
        deviceUrl = "";
        try {
            transId = agent.searchServices(null, new UUID[]{SERIAL_PORT}, devices[i], this);
        } catch (BluetoothStateException e) {
            fail(e.toString(), true);
        }
    }

    /** True once the inquiry has ended with at least one device. */
    public boolean hasDevices() {
        return searchDone && deviceCount > 0;
    }

    public static String getLastError() {
        return lastError;
    }

    /** The name of the device picked by connectTo, "" before. */
    public String getDeviceName() {
        return picked < 0 ? "" : deviceNames[picked];
    }

    // this object listens to the service search; each inquiry has its own Inquiry
    public void deviceDiscovered(RemoteDevice d, DeviceClass cod) {
    }

    private void addDevice(RemoteDevice d) {
        for (int i = 0; i < deviceCount; i++) {
            if (devices[i].equals(d)) {
                return;
            }
        }
        String name;
        try {
            name = d.getFriendlyName(false);
        } catch (Exception e) {
            name = null;
        }
        if (name == null || name.length() == 0) {
            name = d.getBluetoothAddress();
        }
        if (deviceCount == devices.length) {
            RemoteDevice[] grownDevices = new RemoteDevice[deviceCount + 4];
            String[] grownNames = new String[deviceCount + 4];
            System.arraycopy(devices, 0, grownDevices, 0, deviceCount);
            System.arraycopy(deviceNames, 0, grownNames, 0, deviceCount);
            devices = grownDevices;
            deviceNames = grownNames;
        }
        devices[deviceCount] = d;
        deviceNames[deviceCount] = name;
        deviceCount++;
    }

    public void inquiryCompleted(int discType) {
    }

    public synchronized void servicesDiscovered(int id, ServiceRecord[] records) {
        for (int i = 0; i < records.length && deviceUrl.length() == 0; i++) {
            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url != null) {
                deviceUrl = url;
            }
        }
    }

    public synchronized void serviceSearchCompleted(int id, int respCode) {
        // the end of a search that a later connectTo cancelled
        if (id != transId) {
            return;
        }
        transId = 0;
        if (deviceUrl.length() > 0) {
            targetFound = true;
            lastError = Localizer.getString("ok");
        } else if (respCode != SERVICE_SEARCH_TERMINATED) {
            fail(Localizer.getString("errorcon") + ": " + getDeviceName(), true);
        }
    }

    /**
     * Sets the error text and shows it. On a shown search screen the search then starts again,
     * so another device can be picked.
     */
    private void fail(String text, boolean restart) {
        lastError = text;
        Display d = MapMidlet.display;
        if (d == null) {
            return;
        }
        boolean shown = canvas != null && canvas.isShown();
        Alert a = new Alert(Localizer.getString("error"), text, null, AlertType.ERROR);
        a.setTimeout(4000);
        if (shown) {
            d.setCurrent(a, canvas);
        } else {
            d.setCurrent(a);
        }
        if (shown && restart) {
            canvas.reset();
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("BluetoothSearch");
        deviceUrl = "";
        lastError = "";
        active = null;
    }

    public static void staticSuperCleaningRoutine() {
        deviceUrl = null;
        lastError = null;
        active = null;
    }
}
