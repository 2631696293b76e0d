/*
 * Scans the local WiFi network for hosts that answer a reachability probe. start reads the
 * device's own IPv4 address and keeps its first three octets. It splits last-octet values 0 to 254
 * across ten ScanThreads, interleaved by a stride of 10, and skips the device's own host. Each
 * reachable address goes to ScanListener.onIpFound, and the tenth thread to complete its range
 * fires onScanFinished through a synchronized counter. stop interrupts the threads, and an
 * interrupted thread exits without counting as finished.
 */
package com.jalravex.cinebox.scene.remocon;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.jalravex.cinebox.net.NetworkMonitor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

import static com.jalravex.cinebox.util.DebugUtils.debugMode;

/**
 * LAN IP Search 와 관련한 동작수행
 */
public class IpScanner {

    private static final String LOG_SEARCH_IP = "SAFA_SearchIP";

    /**
     * Both callbacks run on scan threads, never on the caller's thread, and onIpFound can run on
     * several threads at once.
     */
    public interface ScanListener {
        void onIpFound(String ip);
        void onScanFinished();
    }

    private int finishedCount;
    private Thread[] scanThreads;
    private ScanListener listener;

    public IpScanner(ScanListener listener) {
        scanThreads = null;
        finishedCount = 0;
        this.listener = listener;
    }

    /**
     * Bytes are signed, so & 0xFF restores the range 0 to 255: byte -64 prints as 192. The array
     * belongs to the calling ScanThread, which reuses it only after this method returns.
     */
    private void reportReachable(byte[] address) {
        int[] values = new int[]{address[0] & 0xFF, address[1] & 0xFF, address[2] & 0xFF, address[3] & 0xFF};
        String ip = String.format(Locale.getDefault(), "%d.%d.%d.%d", values[0], values[1], values[2], values[3]);
        Log.i(LOG_SEARCH_IP, "Reachable IP found: " + ip);
        if (listener != null) {
            listener.onIpFound(ip);
        }
    }

    private synchronized void onThreadFinished() {
        ++finishedCount;
        // The 10 must match threadCount in start. The last of the ten threads to finish brings the
        // count to 10 and fires onScanFinished.
        if (finishedCount >= 10) {
            if (debugMode) {
                Log.v(LOG_SEARCH_IP, "IP search finished");
            }
            if (listener != null) {
                listener.onScanFinished();
            }
        }
    }

    // Main Thread 에서 접근하지 않도록 해야 한다. (작업시간 길면 응답 없음)
    private class ScanThread extends Thread {
        byte[] address;
        int excludedHost; // Own
        int startOffset, stepSize;

        /**
         * Takes six ints: the four octets of the local address, then the first host to probe and
         * the stride. The casts keep the low eight bits, so 192 is stored as -64.
         */
        private ScanThread(int... values) {
            address = new byte[]{(byte) values[0], (byte) values[1], (byte) values[2], (byte) values[3]};
            excludedHost = values[3];
            startOffset = values[4];
            stepSize = values[5];
        }

        @Override
        public void run() {
            // Thread i probes i, i+10, and so on up to 254. Thread 0 covers 0 to 250 (26 hosts)
            // and thread 9 covers 9 to 249 (25 hosts). Host 255 is never probed.
            for (int i = startOffset; i<255; i += stepSize) {
                // This is checked only between probes, so a probe already running still completes
                // and may still report its host after stop.
                if (isInterrupted()) {
                    if (debugMode) {
                        Log.v(LOG_SEARCH_IP, "Search thread interrupted");
                    }
                    return;
                }
                if (i == excludedHost) {
                    continue;
                }
                address[3] = (byte) i;
                try {
                    // Each probe waits up to 200 ms, so thread 0 needs about 5 s when none of its
                    // 26 hosts answers.
                    if (InetAddress.getByAddress(address).isReachable(200)) {
                        reportReachable(address);
                    }
                }
                catch(IOException ex) {
                    ex.printStackTrace();
                }
            }

            // Reached the end, unless stop() came during the last probe
            if (!isInterrupted()) {
                onThreadFinished();
            }
        }
    }

    /**
     * 스레드 작업을 걸고 있다면 모두 중단시킨다.
     */
    public void stop() {
        if (scanThreads == null) return;
        for (Thread thread : scanThreads) {
            thread.interrupt();
        }
        scanThreads = null;
    }

    private int[] getLocalAddress(Context context) {
        // 현재 WIFI 망에 붙어있는 경우에만 WiFi 망에서 접속자 찾기 가능
        context = context.getApplicationContext();
        int type = NetworkMonitor.detectNetworkType(context);
        if (type != NetworkMonitor.NETWORK_W_WIFI) { // WiFi 연결
            Log.w(LOG_SEARCH_IP, "Failed to get BSSID: no wifi connection");
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Log.w(LOG_SEARCH_IP, "Failed to get BSSID: no wifi service");
            return null;
        }
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            int ipAddress = info.getIpAddress();
            // The first octet sits in the lowest byte: 0x0A01A8C0 becomes {192, 168, 1, 10}. The
            // final & 0xFF after >> 24 drops the sign bits that the arithmetic shift copies in.
            int[] addressBuffer = new int[]{ipAddress & 0xFF,
                    (ipAddress & 0xFF00) >> 8 & 0xFF,
                    (ipAddress & 0xFF0000) >> 16 & 0xFF,
                    (ipAddress & 0xFF000000) >> 24 & 0xFF};
            if (debugMode) {
                Log.i(LOG_SEARCH_IP, "Local IP: " + addressBuffer[0] + "."
                        + addressBuffer[1] + "." + addressBuffer[2] + "." + addressBuffer[3]);
            }
            return addressBuffer;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * LAN 에 접속한 기기를 검색하는 작업을 시작한다.
     * 응답하는 기기를 찾을 때마다 Listener 의 onIpFound(String ip) 가 호출되고,
     * 모든 스레드가 검색을 끝마치면 Listener 의 onScanFinished() 가 호출된다.
     * @param context : WiFi 망에 대한 검사를 위한 컨텍스트
     */
    public void start(Context context) {
        // 접속한 WiFi 망에서 자기 IP 를 얻는다.
        stop();
        // stop has already run, so when WiFi is unavailable nothing is scanning and the listener
        // receives no call at all.
        int[] addressBuffer = getLocalAddress(context);
        if (addressBuffer == null) {
            return;
        }
        // 접속한 AP에 연결된 기기를 동시에 검색한다.(LAN 영역)
        final int threadCount = 10;
        scanThreads = new Thread[threadCount];
        finishedCount = 0;
        for (int i = 0; i<threadCount; ++i) {
            scanThreads[i] = new ScanThread(addressBuffer[0], addressBuffer[1], addressBuffer[2],
                    addressBuffer[3], i, threadCount);
            scanThreads[i].start();
        }
    }
}
