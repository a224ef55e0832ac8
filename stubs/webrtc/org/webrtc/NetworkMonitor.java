// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide network monitor. startMonitoring reads the connection type once and tells the observers then
 * added; observers added later hear of changes only.
 */
public class NetworkMonitor {
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private static final NetworkMonitor instance = new NetworkMonitor();
    private final List<NetworkObserver> observers = new CopyOnWriteArrayList<>();

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public void startMonitoring(Context context) {
        NetworkMonitorAutoDetect.ConnectionType type = NetworkMonitorAutoDetect.connectionType(context);
        Logging.log(Logging.Severity.LS_INFO, "NetworkMonitor", "connection type " + type);
        for (NetworkObserver observer : observers) {
            observer.onConnectionTypeChanged(type);
        }
    }

    public void stopMonitoring() {
    }

    public void addObserver(NetworkObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(NetworkObserver observer) {
        observers.remove(observer);
    }
}
