/*
 * Holds one Wi-Fi list row: an image number, SSID, status text and the ScanResult it came from.
 * Items order by SSID, so sorting a list of them arranges networks by name.
 */
package kr.co.pelvatix.mod;

import android.net.wifi.ScanResult;

public class ItemWifi implements Comparable {
    private int ImageNum;
    private String SSID;
    private String StateText;

    private ScanResult scanResult;

    public ItemWifi(int ImageNum, String SSID, String StateText, ScanResult scanResult) {
        this.ImageNum = ImageNum;
        this.SSID = SSID;
        this.StateText = StateText;
        this.scanResult = scanResult;
    }

    /**
     * The cast throws ClassCastException for any other type, and a null SSID throws
     * NullPointerException. String.compareTo orders by UTF-16 code, so "Zeta" sorts before
     * "alpha".
     */
    @Override
    public int compareTo(Object o) {
        String str1 = SSID;
        String str2 = ((ItemWifi)o).SSID;
        return str1.compareTo(str2);
    }

    public int getImageNum() {
        return ImageNum;
    }

    public void setImageNum(int imageNum) {
        ImageNum = imageNum;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getStateText() {
        return StateText;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }
    public void setStateText(String stateText) {
        StateText = stateText;
    }
}
