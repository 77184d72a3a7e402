package ly.warp.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.List;

import ly.warp.sdk.Warply;
import ly.warp.sdk.dexter.Dexter;
import ly.warp.sdk.dexter.DexterBuilder;
import ly.warp.sdk.dexter.MultiplePermissionsReport;
import ly.warp.sdk.dexter.PermissionToken;
import ly.warp.sdk.dexter.listener.DexterError;
import ly.warp.sdk.dexter.listener.PermissionDeniedResponse;
import ly.warp.sdk.dexter.listener.PermissionRequest;
import ly.warp.sdk.dexter.listener.PermissionRequestErrorListener;
import ly.warp.sdk.dexter.listener.multi.MultiplePermissionsListener;

/**
 * This is a util class which is responsible the managing the Dangerous Android Permissions.
 * It's used the methods from the {@link ly.warp.sdk.dexter.Dexter}
 * By default it will manage :
 * 1. {@link Manifest.permission#ACCESS_FINE_LOCATION}
 * 2. {@link Manifest.permission#ACCESS_COARSE_LOCATION}
 * 3. {@link Manifest.permission#READ_PHONE_STATE}
 */
public class PermissionsUtil {

    /**
     * Default set used whenever the constructor receives a null varargs array; callers must pass
     * (String[]) null to reach it.
     */
    private static final String[] DANGEROUS_PERMISSIONS = {

            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    public static final String PERMISSION_LOCATION_FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String PERMISSION_LOCATION_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String PERMISSION_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    public static final String SAFE_PERMISSION_BLUETOOTH = Manifest.permission.BLUETOOTH;

    /**
     * Held weakly so a pending request does not keep the Activity alive; get() may return null
     * once it is collected.
     */
    private WeakReference<Context> context;
    private PermissionCallback callback;
    private String[] requestedPerms;
    private Handler handler;
    private final static int SLEEP_TIME = 5000;
    private WarplyPreferences prefs;


    /**
     * @param context The Android {@link android.app.Activity} to ask for the permissions.
     * @param callback The Callback that will receive when the permissions are granted or denied.
     * @param requestedPerms The specific Android Permissions to ask for (i.e {@link Manifest.permission}
     */

    public PermissionsUtil(@NonNull Context context, @Nullable PermissionCallback callback,
                           @Nullable String... requestedPerms){
        // Preferences come from the SDK context, not the passed context, so the foreground check
        // works even if the Activity reference is cleared.
        this.prefs =new WarplyPreferences(Warply.getWarplyContext());
        this.context = new WeakReference<>(context);
        this.callback = callback;
        this.requestedPerms = requestedPerms;
        // An explicit empty array is kept as is, so requestNeeded then returns false.
        if(this.requestedPerms == null){
            this.requestedPerms = DANGEROUS_PERMISSIONS;
        }

        //init the Thread Handler.
        HandlerThread handlerThread = new HandlerThread("PermissionsUtil");
        // Each instance starts its own looper thread, and nothing here quits it, so the thread
        // stays alive after the request finishes.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }


    /**
     * Check if there are any of the defined permissions did not assign yet.
     *
     * @return true if a request is needed, else false.
     */
    public boolean requestNeeded(){
        for(String permission : requestedPerms){
            // Returns true on the first permission not granted; order in requestedPerms does not
            // change the result.
            if(!hasPermission(this.context.get(),permission)){
                return true;
            }
        }
        return false;
    }

    public static boolean hasPermission(Context context, String permission){
        return ContextCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request the permissions from the list of defined permissions.
     * it's also take advantage of the {@link WarplyPreferences#isForeground()}
     * in order to delay the permissions in case the app in the background when we want to ask for
     * permissions.
     */
    public void requestPermissions(){
        // Built on the calling thread but only checked later on the handler thread, after the app
        // is in the foreground.
        final DexterBuilder builder = Dexter.withContext(context.get())
                .withPermissions(requestedPerms)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if(callback != null){
                            if(report.areAllPermissionsGranted()){
                                callback.onPermissionsGranted();
                            }else{
                                callback.onPermissionDenied(report.getDeniedPermissionResponses());
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        // No rationale UI is shown; the system dialog is requested again right
                        // away.
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError dexterError) {
                        if(callback != null){
                            callback.onError(dexterError);
                        }

                    }
                })
                .onSameThread();

        // Runs on the background looper so the polling loop below never blocks the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // wait for the app to be in the foreground
                while(!prefs.isForeground()){
                    try{
                        // Foreground state is polled every 5 seconds, so a request can start up to
                        // 5 s after the app returns; an interrupt only shortens one wait.
                        Thread.sleep(SLEEP_TIME);
                    }catch(InterruptedException exc){
                        /// ignore
                    }
                }
                builder.check();
            }
        });
    }


    public interface PermissionCallback{
        void onPermissionsGranted();
        void onPermissionDenied(List<PermissionDeniedResponse> deniedResponses);
        void onError(DexterError dexterError);
    }


}
