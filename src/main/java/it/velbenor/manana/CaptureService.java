package it.velbenor.manana;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * Holds the ConnectionsRegister while it runs. The packet capture engine (VPN, packet parsing,
 * geolocation, traceroute) is not part of this code: it hands each connection to
 * ConnectionsRegister.newConnections.
 */
public class CaptureService extends Service {
    private static final String TAG = "CaptureService";

    public enum ServiceStatus {
        STOPPED,
        STARTED
    }

    /**
     * Static, so activities can observe before the service exists. It starts STOPPED, so observers
     * see STOPPED until onCreate runs.
     */
    private static final MutableLiveData<ServiceStatus> mStatus = new MutableLiveData<>(ServiceStatus.STOPPED);
    private static CaptureService mInstance;
    private ConnectionsRegister mConnsRegister;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mConnsRegister = new ConnectionsRegister(this);
        // The register is built before the instance is published, so a running service is never
        // seen without one.
        mInstance = this;
        mStatus.setValue(ServiceStatus.STARTED);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Cleared before STOPPED is posted, so observers of STOPPED find no register.
        mInstance = null;
        mStatus.setValue(ServiceStatus.STOPPED);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service accepts no binding; clients reach it through the static accessors.
        return null;
    }

    /**
     * The running service's register, or null while it is not running.
     */
    public static ConnectionsRegister getConnsRegister() {
        // Read once into a local, so a concurrent onDestroy cannot null it between the check and
        // the use.
        CaptureService service = mInstance;
        return (service != null) ? service.mConnsRegister : null;
    }

    public static void observeStatus(LifecycleOwner owner, Observer<ServiceStatus> observer) {
        mStatus.observe(owner, observer);
    }
}
