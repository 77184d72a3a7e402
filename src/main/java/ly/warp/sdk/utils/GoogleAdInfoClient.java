/*
 * Reads the advertising id without the Play services client library. It binds to Play services'
 * advertising-id service, waits on a latch for the binder, then makes two raw binder transactions,
 * one for the id and one for the limit-ad-tracking flag, and wraps both in GoogleAdInfo. The
 * failures it checks for or catches all log and give null, and the connection is unbound on the
 * way out.
 */
package ly.warp.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's advertising id, from Google Play services where they are present.
 */
public class GoogleAdInfoClient {

    private static final String ACTION_ADVERTISING_ID_SERVICE = "com.google.android.gms.ads.identifier.service.START";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String ADVERTISING_ID_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final int TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED = 2;
    private static final long BIND_TIMEOUT_SECONDS = 10;

    /**
     * Binds to Play services' advertising-id service and reads the id and the limit-ad-tracking
     * flag over its binder. Waits for the binder, so it must not run on the main thread.
     *
     * @return the device's advertising info, or null where Play services are absent or do not answer
     */
    public static GoogleAdInfo getGoogleAdvertisingInfo(Context context) {
        // A one-slot array lets the anonymous connection hand the binder back to this method.
        final IBinder[] binder = new IBinder[1];
        // Counted down once the connection arrives; that callback comes on the main thread, which
        // is why awaiting it there would block until the timeout.
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION_ADVERTISING_ID_SERVICE).setPackage(PLAY_SERVICES_PACKAGE);
        // Checking that the service resolves first skips a bind that could not succeed.
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            WarpUtils.log("[WARP Trace] No advertising id service");
            return null;
        }
        try {
            // Any of three outcomes gives null: the bind is refused, no connection arrives within
            // BIND_TIMEOUT_SECONDS (10 s), or the connection brings a null binder.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                    || !connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS) || binder[0] == null) {
                WarpUtils.log("[WARP Trace] No advertising id service");
                return null;
            }
            return new GoogleAdInfo(readId(binder[0]), readLimitAdTrackingEnabled(binder[0]));
        } catch (SecurityException | InterruptedException | RemoteException e) {
            WarpUtils.warn("[WARP Trace] Advertising id not read", e);
            return null;
        } finally {
            try {
                // Unbinds on every path past the resolve check; unbindService throws
                // IllegalArgumentException for a connection that was never registered, and that is
                // ignored.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // never bound
            }
        }
    }

    private static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token must come first for the remote side to accept the call;
            // readException rethrows any exception the service reported before the result is read.
            data.writeInterfaceToken(ADVERTISING_ID_INTERFACE);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool on every path, even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The service's call takes one boolean argument, true.
     */
    private static boolean readLimitAdTrackingEnabled(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ADVERTISING_ID_INTERFACE);
            data.writeInt(1);
            binder.transact(TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED, data, reply, 0);
            reply.readException();
            // The flag comes back as an int, any non-zero value meaning true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The advertising id and the user's limit-ad-tracking choice.
     */
    public static class GoogleAdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public GoogleAdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }
}
