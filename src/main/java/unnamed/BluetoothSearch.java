package unnamed;

public final class BluetoothSearch {
    public static String deviceUrl = "";
    public String[] deviceNames = new String[0];
    public int deviceCount;
    public boolean searchDone;
    public boolean targetFound;
    public BluetoothSearch(DeviceSearchCanvas c) {}
    public void clearResults() {}
    public void connectTo(int i) {}
    public boolean hasDevices() { return false; }
    public static String getLastError() { return ""; }
    public String getDeviceName() { return ""; }
}
