/*
 * Holds the SDK's single state: the bound application, the Volley request queue, and the
 * registration and sending flags. getInitializer binds the context and gives the initializer a
 * callback into init. init reads the app's settings, builds the queue, asks for a push id, and
 * then either registers the device or, once registered, fetches the server's data; a successful
 * registration leads into that same fetch. Each request goes through isReadyToSend first, so
 * nothing leaves before the queue exists and the device has a registration. Requests queued in
 * SQLite leave as one batch from the main thread, one batch at a time under mPostLock.
 */
package ly.warp.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.CampaignsHook;
import ly.warp.sdk.io.callbacks.PostHook;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.callbacks.VolleyTransformer;
import ly.warp.sdk.io.callbacks.WarplyReadyCallback;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.io.request.WarplyJsonArrayRequest;
import ly.warp.sdk.io.request.WarplyJsonObjectRequest;
import ly.warp.sdk.io.volley.toolbox.Volley;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.services.UpdateUserLocationService;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyInitializer;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyLocationManager;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: initialisation and registration of the device, and every request to the
 * server. One instance serves one application; binding to another application starts over.
 */
public enum Warply {
    /**
     * The one instance, which every static method acts on.
     */
    INSTANCE;

    private static final String KEY_CONTEXT = "context";
    private static final String KEY_WEB_ID = "web_id";
    private static final String KEY_API_KEY = "api_key";

    private static final String ACTION_GCM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String GCM_PACKAGE = "com.google.android.gms";

    /**
     * The application context the SDK is bound to.
     */
    public WeakReference<Context> mContext = new WeakReference<>(null);

    /**
     * Null until init, and isReadyToSend refuses while it is.
     */
    private RequestQueue mRequestQueue;
    private Handler mMainHandler;
    private volatile boolean mInitialized;
    /**
     * Set by requestServerData, so init fetches the server's data only once per binding.
     */
    private volatile boolean mServerDataRequested;
    /**
     * True while a registration is in flight. Its answer, good or bad, clears it, so a later init
     * can try again.
     */
    private final AtomicBoolean mRegistering = new AtomicBoolean(false);
    /**
     * True from the moment a batch is read until the queue proves empty or releasePostLock is
     * called; while true, sendQueuedRequests posts nothing.
     */
    private final AtomicBoolean mPostLock = new AtomicBoolean(false);
    /**
     * Weak keys, so this set does not keep alive an activity that is never stopped.
     */
    private final Set<Activity> mStartedActivities =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private CampaignList mLastReceivedCampaigns;

    /**
     * Posts what the queue holds as one batch; runs on the main thread, so what is logged within
     * one pass of it leaves together.
     */
    private final Runnable mSendingTask = new Runnable() {
        @Override
        public void run() {
            sendQueuedRequests();
        }
    };

    /**
     * Keeps the app's foreground/background status: foreground while any of its activities is
     * started.
     */
    private final Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            onAppActivityStarted(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The status turns to background only when the last started activity stops. With two
            // activities started, stopping one leaves it foreground.
            mStartedActivities.remove(activity);
            if (mStartedActivities.isEmpty()) {
                new WarplyPreferences(activity).saveAppStatus(WarplyPreferences.APP_STATUS_BACKGROUND);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    // Initialisation

    public static WarplyInitializer getInitializer(Context context) {
        return getInitializer(context, null);
    }

    /**
     * @param readyCallback told when the device is registered or registration timed out (on the
     *                      main thread), or when initWithPermissions was denied; may be null
     */
    public static WarplyInitializer getInitializer(Context context, WarplyReadyCallback readyCallback) {
        // Bound before the initializer exists, so getWarplyContext works from here on.
        INSTANCE.bind(context);
        return new WarplyInitializer(context, readyCallback, new WarplyInitializer.WarplyInitCallback() {
            @Override
            public void onInit(Context context) {
                // The initializer's route back into init.
                INSTANCE.init();
            }
        });
    }

    public static Context getWarplyContext() {
        return INSTANCE.mContext.get();
    }

    public static boolean isInitialized() {
        return INSTANCE.mInitialized;
    }

    private synchronized void bind(Context context) {
        // A context that returns no application context is used as it is.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Binding the same application again keeps all state, so calling getInitializer from each
        // activity does not restart the SDK.
        if (appContext == mContext.get()) {
            return;
        }
        // For a different application, every field goes back to its initial value, and the next
        // init rebuilds the queue.
        mContext = new WeakReference<>(appContext);
        mMainHandler = new Handler(Looper.getMainLooper());
        mRequestQueue = null;
        mInitialized = false;
        mServerDataRequested = false;
        mRegistering.set(false);
        mPostLock.set(false);
        mStartedActivities.clear();
        mLastReceivedCampaigns = null;

        // The status stays background until an activity is seen started.
        new WarplyPreferences(appContext).saveAppStatus(WarplyPreferences.APP_STATUS_BACKGROUND);
        // Started and stopped activities are tracked only through an Application context.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        // Bound from an activity: the app is on screen already
        if (context instanceof Activity) {
            onAppActivityStarted((Activity) context);
        }
    }

    private void onAppActivityStarted(Activity activity) {
        // The set holds each activity once, so the same activity started twice counts once.
        mStartedActivities.add(activity);
        new WarplyPreferences(activity).saveAppStatus(WarplyPreferences.APP_STATUS_FOREGROUND);
        // The app itself runs the location manager; a process woken by a broadcast leaves it unset
        WarplyLocationManager.waprplyContext = mContext.get();
        WarplyLocationManager.instantiateLocationManager();
    }

    /**
     * The initializer's callback: reads the app's settings, builds the request queue, and
     * registers the device or, once registered, fetches the server's data.
     */
    private synchronized void init() {
        // init is synchronized, so two initializers racing do not build two queues.
        Context context = mContext.get();
        // Runs once per binding; later calls go straight to the registration check.
        if (!mInitialized) {
            WarpConstants.DEBUG = WarplyProperty.isDebugMode(context);
            mRequestQueue = Volley.newRequestQueue(context);
            mInitialized = true;
            WarpUtils.log("[WARP Trace] Warply initialised for app " + WarplyProperty.getAppUuid(context));
            requestGCMRegistration(context);
        }
        // Example: on a first run the device is not registered, so registerWarply runs and its
        // success leads to requestServerData. On later runs the stored registration sends init
        // straight to requestServerData, unless that already ran.
        if (!WarpUtils.isRegisteredWarply(context)) {
            registerWarply(context);
        } else if (!mServerDataRequested) {
            requestServerData(context);
        }
    }

    private void registerWarply(final Context context) {
        // Without a uuid the register URL cannot be built.
        if (TextUtils.isEmpty(WarplyProperty.getAppUuid(context))) {
            WarpUtils.log("[WARP Trace] No Uuid in " + WarplyProperty.PROPERTIES_FILE + ": cannot register");
            return;
        }
        // A second call while one is in flight returns at once.
        if (!mRegistering.compareAndSet(false, true)) {
            return;
        }
        // The registration parameters are gathered asynchronously, and the POST goes out from
        // their callback.
        new WarplyDeviceInfoCollector(context).getRegistrationParams(new SimpleCallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject registrationParams) {
                VolleyTransformer transformer = new VolleyTransformer(new CallbackReceiver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The web id and api key sit in the answer's context object, and a missing
                        // one is saved as an empty string.
                        JSONObject registration = WarpJSONParser.getJObjectFromJSON(response, KEY_CONTEXT);
                        WarplyPreferences preferences = new WarplyPreferences(context);
                        preferences.saveWebId(WarpJSONParser.getStringFromJSON(registration, KEY_WEB_ID, ""));
                        preferences.saveApiKey(WarpJSONParser.getStringFromJSON(registration, KEY_API_KEY, ""));
                        mRegistering.set(false);
                        WarpUtils.log("[WARP Trace] Registered with web id " + WarpUtils.getWebId(context));
                        // Only a stored registration moves on to fetching the server's data.
                        if (WarpUtils.isRegisteredWarply(context)) {
                            requestServerData(context);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        mRegistering.set(false);
                        WarpUtils.log("[WARP Trace] Registration failed with error: " + errorCode);
                    }
                });
                // mRequestQueue is set by now, since init builds it before it calls
                // registerWarply.
                mRequestQueue.add(new WarplyJsonObjectRequest(Request.Method.POST,
                        getApiUrl(WarpConstants.PATH_REGISTER), registrationParams, transformer, transformer));
            }
        });
    }

    /**
     * Once registered: the server's application_data, the device info, the first round of
     * location reporting and what the sending queue kept from earlier.
     */
    private void requestServerData(Context context) {
        // Set first, so a repeated init during these steps does not fetch again.
        mServerDataRequested = true;
        // No receiver, because only the stored application_data is wanted.
        getContext(null);
        postDeviceInfoData();
        // Marks the location service as on before it is started.
        new WarplyPreferences(context).saveUpdateLocationServiceStatus("on");
        LocationChangedReceiver.wClient = INSTANCE;
        context.startService(new Intent(context, UpdateUserLocationService.class));
        // Sends anything queued while the device was not yet registered.
        tryWakingSendingTask();
    }

    /**
     * Asks the push service for a registration id with the standard REGISTER intent, when the app
     * set a sender id and has no id yet; the answer comes as a REGISTRATION broadcast.
     */
    private void requestGCMRegistration(Context context) {
        // Nothing to do when push is off for the app or an id is already stored.
        if (!WarpUtils.isGCMEnabled(context) || !TextUtils.isEmpty(WarpUtils.getRegistrationGCM(context))) {
            return;
        }
        Intent registration = new Intent(ACTION_GCM_REGISTER);
        registration.setPackage(GCM_PACKAGE);
        // The pending intent identifies the app to the push service.
        registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registration.putExtra("sender", WarpConstants.GCM_SENDER_ID);
        // startService throws when the push service is absent or refuses, and that is only logged.
        try {
            context.startService(registration);
        } catch (RuntimeException e) {
            WarpUtils.warn("[WARP Trace] Push service not reachable", e);
        }
    }

    // Requests

    private static String getApiUrl(String path) {
        Context context = getWarplyContext();
        // Example: with server url S, uuid U and path P, the URL is S + U + "/" + P + "/".
        return WarplyProperty.getServerUrl(context, WarpConstants.BASE_URL)
                + WarplyProperty.getAppUuid(context) + "/" + path + "/";
    }

    /**
     * @return true when requests can go out; else the receiver hears RESULT_CODE_NOT_REGISTERED
     */
    private boolean isReadyToSend(CallbackReceiver<?> receiver) {
        // Both are needed: the queue exists only after init, and the registration only after a
        // successful register.
        if (mRequestQueue != null && WarpUtils.isRegisteredWarply(mContext.get())) {
            return true;
        }
        WarpUtils.log("[WARP Trace] Not registered to Warply yet");
        if (receiver != null) {
            receiver.onFailure(WarpConstants.RESULT_CODE_NOT_REGISTERED);
        }
        return false;
    }

    /**
     * Fetches the server's context; its application_data is kept on the device on the way.
     */
    public static void getContext(final CallbackReceiver<JSONObject> receiver) {
        // A receiver, if there is one, has already heard the failure.
        if (!INSTANCE.isReadyToSend(receiver)) {
            return;
        }
        VolleyTransformer transformer = new VolleyTransformer(new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // Only the application_data part of the context is stored, while the whole answer
                // still goes to the receiver.
                JSONObject context = WarpJSONParser.getJObjectFromJSON(response, KEY_CONTEXT);
                WarplyServerPreferencesManager.saveApplicationData(getWarplyContext(),
                        WarpJSONParser.getJObjectFromJSON(context, WarpConstants.MICROAPP_APPLICATION_DATA));
                if (receiver != null) {
                    receiver.onSuccess(response);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (receiver != null) {
                    receiver.onFailure(errorCode);
                }
            }
        });
        INSTANCE.mRequestQueue.add(new WarplyJsonObjectRequest(Request.Method.GET,
                getApiUrl(WarpConstants.PATH_CONTEXT), null, transformer, transformer));
    }

    /**
     * Sends {microapp: data} to the server at once.
     */
    public static void postReceiveMicroappData(String microapp, JSONObject data, CallbackReceiver<JSONObject> receiver) {
        if (!INSTANCE.isReadyToSend(receiver)) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // Example: microapp "m" with data {"a":1} gives {"m":{"a":1}}, and a null data leaves
            // the body as {}.
            body.putOpt(microapp, data);
        } catch (JSONException e) {
            // The failure is logged, and the body is sent as it stands.
            WarpUtils.warn("[WARP Trace] Failed creating the request for " + microapp, e);
        }
        VolleyTransformer transformer = new VolleyTransformer(receiver);
        INSTANCE.mRequestQueue.add(new WarplyJsonObjectRequest(Request.Method.POST,
                getApiUrl(WarpConstants.PATH_CONTEXT), body, transformer, transformer));
    }

    /**
     * Fetches the campaigns that match the request. With the request's cache on, an answer kept
     * less than its interval ago is given without asking the server.
     */
    public static void getInbox(final WarplyInboxRequest request, final CallbackReceiver<CampaignList> receiver) {
        // The signature keys both the cache and the hook, so different requests keep separate
        // answers.
        final String signature = request.getSignature();
        final WarplyPreferences preferences = new WarplyPreferences(getWarplyContext());
        final CampaignsHook hook = new CampaignsHook(new CallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList campaigns) {
                // Updated whether the answer came from the cache or from the server.
                INSTANCE.mLastReceivedCampaigns = campaigns;
                if (receiver != null) {
                    receiver.onSuccess(campaigns);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (receiver != null) {
                    receiver.onFailure(errorCode);
                }
            }
        }, signature);

        // The cache is read before any readiness check, so a fresh cached answer is given even
        // before registration.
        if (request.isUseCache()) {
            String cached = preferences.getInboxCachedResponse(signature);
            long age = System.currentTimeMillis() - preferences.getInboxLastCachedTimeStamp(signature);
            // Example: an answer cached 10 s ago, with an interval of 60000 ms, has an age of
            // 10000, below the interval, so it is served without a request.
            if (cached != null && age < request.getCacheUpdateInterval()) {
                WarpUtils.log("[WARP Trace] Inbox served from the cache");
                // Served on the caller's thread, before getInbox returns.
                hook.onSuccess(WarpJSONParser.getJSONFromString(cached));
                return;
            }
        }

        postReceiveMicroappData(WarpConstants.MICROAPP_CAMPAIGNS, request.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // Only a successful answer is cached; a failure leaves the old entry in place.
                if (request.isUseCache()) {
                    preferences.saveInboxCache(signature, response.toString());
                }
                hook.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode) {
                // This also carries RESULT_CODE_NOT_REGISTERED when isReadyToSend refuses.
                hook.onFailure(errorCode);
            }
        });
    }

    /**
     * @return the campaigns of the last inbox answer, or null before any
     */
    public CampaignList getLastReceivedCampaigns() {
        return mLastReceivedCampaigns;
    }

    /**
     * Forgets the web id the server no longer knows, so the device registers again.
     */
    public static void resetWarplyWebId() {
        new WarplyPreferences(getWarplyContext()).saveWebId("");
        WarpUtils.log("[WARP Trace] Web id reset");
    }

    /**
     * Sends the device info, and the installed packages when the app's SendPackages is true.
     */
    public void postDeviceInfoData() {
        Context context = mContext.get();
        // The device info is collected asynchronously and posted from its callback, so it may
        // leave after the packages.
        new WarplyDeviceInfoCollector(context).collectToJson(new SimpleCallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject deviceInfo) {
                // No receiver, so a failed post goes unreported.
                postReceiveMicroappData(WarpConstants.MICROAPP_DEVICE_INFO, deviceInfo, null);
            }
        });
        if (WarplyProperty.isSendPackages(context)) {
            postReceiveMicroappData(WarpConstants.MICROAPP_USER_PACKAGES,
                    new WarplyDeviceInfoCollector(context).getInstalledPackages(false), null);
        }
    }

    // Push registration results

    public void onGCMRegistrationSuccess() {
        WarpUtils.log("[WARP Trace] Push registration id: " + WarpUtils.getRegistrationGCM(mContext.get()));
        // Device info goes out again now that a push id is stored.
        postDeviceInfoData();
    }

    public void onGCMUnregistrationSuccess() {
        WarpUtils.log("[WARP Trace] Unregistered from push");
    }

    public void onGCMRegistrationFail(int errorCode) {
        WarpUtils.warn("[WARP Trace] Push registration failed with error: " + errorCode, null);
    }

    // The sending queue

    public static void releasePostLock() {
        // Until this is called after a batch, sendQueuedRequests posts nothing more.
        INSTANCE.mPostLock.set(false);
    }

    /**
     * Lets the sending task post what the queue holds, unless a batch is on its way.
     */
    public static void tryWakingSendingTask() {
        // Null before any bind, in which case waking does nothing.
        Handler handler = INSTANCE.mMainHandler;
        if (handler != null) {
            // Removing the task first collapses several wakes before it runs into one pass.
            handler.removeCallbacks(INSTANCE.mSendingTask);
            handler.post(INSTANCE.mSendingTask);
        }
    }

    private void sendQueuedRequests() {
        Context context = mContext.get();
        // The lock is taken only when sending is possible, and compareAndSet lets only one batch
        // be built at a time.
        if (!isReadyToSend(null) || !mPostLock.compareAndSet(false, true)) {
            return;
        }
        ArrayList<Long> ids = new ArrayList<>();
        JSONArray batch = new JSONArray();
        Cursor cursor = WarplyDBHelper.getInstance(context).getAllRequests();
        try {
            while (cursor.moveToNext()) {
                JSONObject request = new JSONObject();
                try {
                    // The columns follow getAllRequests: 0 is id, 1 is microapp, 2 is entity.
                    // Example: rows (3, "a", {"x":1}) and (4, "b", {"y":2}) give the batch
                    // [{"a":{"x":1}},{"b":{"y":2}}] and the ids [3, 4].
                    request.put(cursor.getString(1), new JSONObject(cursor.getString(2)));
                } catch (JSONException e) {
                    WarpUtils.warn("[WARP Trace] Stored request is not JSON", e);
                }
                // An entity that does not parse goes as an empty object, but its id still goes
                // with the batch.
                ids.add(cursor.getLong(0));
                batch.put(request);
            }
        } finally {
            cursor.close();
        }
        // An empty queue frees the lock here, since no answer will.
        if (ids.isEmpty()) {
            mPostLock.set(false);
            return;
        }
        WarpUtils.log("[WARP Trace] Posting " + ids.size() + " queued requests");
        // PostHook receives the ids of this batch.
        VolleyTransformer transformer = new VolleyTransformer(new PostHook(context, ids));
        mRequestQueue.add(new WarplyJsonArrayRequest(Request.Method.POST,
                getApiUrl(WarpConstants.PATH_CONTEXT), batch, transformer, transformer));
    }
}
