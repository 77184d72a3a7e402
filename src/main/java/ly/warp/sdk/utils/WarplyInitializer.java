/*
 * Runs the SDK init callback, then waits on its own thread until the SDK reports registration, and
 * tells the ready callback, if one is given, on the main thread whether init succeeded or timed
 * out. start() goes through init(), which calls onInit once and then starts the thread. run()
 * polls registration in a tight loop, calls onInit again after every 20 s without success, and
 * reports a timeout after three such retries. initWithPermissions first asks for the default
 * permissions through PermissionsUtil and calls init() only once they are granted or no request is
 * needed.
 */
package ly.warp.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.dexter.listener.DexterError;
import ly.warp.sdk.dexter.listener.PermissionDeniedResponse;
import ly.warp.sdk.io.callbacks.WarplyReadyCallback;
import ly.warp.sdk.utils.constants.WarpConstants;

public class WarplyInitializer extends Thread {
	private final long INIT_TIME_OUT = 20000;
	private final long INIT_ATTEMPTS = 3;
	/**
	 * Static, so every instance shares it: a constructor or init() setting it true makes any
	 * running poll loop return without notifying.
	 */
	private static volatile AtomicBoolean stopThreadLock;
	private static volatile Handler mMainThreadHandler;
	private WarplyInitCallback mInitCallback;
	private WarplyReadyCallback mReadyCallback;
	private Context mContext;
	private boolean mPermissionsResultRequested;

	public WarplyInitializer(Context context, WarplyReadyCallback readyCallback, WarplyInitCallback initCallback) {
		super();
		mPermissionsResultRequested = false;
		mContext = context;
		mReadyCallback = readyCallback;
		mInitCallback = initCallback;

		if (mMainThreadHandler == null) mMainThreadHandler = new Handler(Looper.getMainLooper());
		if (stopThreadLock == null) stopThreadLock = new AtomicBoolean(true);
		stopThreadLock.set(true);
	}

	@Override
	public synchronized void start() {
		init();
	}

	@Override
	public void run() {
		stopThreadLock.set(false);
		long initTime = System.currentTimeMillis();
		long tries = 0;
		while (!WarpUtils.isRegisteredWarply(mContext.getApplicationContext())) {
			if (stopThreadLock.get()) return;
			if (System.currentTimeMillis() - initTime > INIT_TIME_OUT) {
				mInitCallback.onInit(mContext);
				initTime = System.currentTimeMillis();
				tries++;
			}
			// tries counts retries after the first onInit, so the timeout comes about 60 s after
			// run() starts.
			if (tries >= INIT_ATTEMPTS) {
				notifyListener(true);
				return;
			}
		}
		notifyListener(false);
	}

	private void notifyListener(final boolean timeOut) {
		if (mReadyCallback != null) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (timeOut) {
						mReadyCallback.onWarplyInitTimeOut();
					} else {
						mReadyCallback.onWarplyReady();
					}
				}
			});
		}
	}

	public synchronized void init() {
		stopThreadLock.set(true);
		mInitCallback.onInit(mContext);
		// A second start on the same instance throws IllegalThreadStateException, which is caught
		// here, so repeated init() calls only rerun onInit.
		try {
			super.start();
		} catch (IllegalThreadStateException ex) {
			if (WarpConstants.DEBUG) {
				ex.printStackTrace();
			}
		}
	}

	public synchronized void initWithPermissions(Activity activity) {
		PermissionsUtil permissionsUtil = new PermissionsUtil(activity, new PermissionsUtil.PermissionCallback() {
			@Override
			public void onPermissionsGranted() {
				mPermissionsResultRequested = true;
				init();
			}

			@Override
			public void onPermissionDenied(List<PermissionDeniedResponse> deniedResponses) {
				mPermissionsResultRequested = true;
				if (mReadyCallback != null) mReadyCallback.onWarplyPermissionsDenied();
			}

			@Override
			public void onError(DexterError dexterError) {
				// Errors take the denied path with a null list.
				onPermissionDenied(null);
			}
		}, (String[]) null);

		// Without a pending request init starts at once; after a grant the callback starts it.
		if (permissionsUtil.requestNeeded() && !mPermissionsResultRequested) {
			permissionsUtil.requestPermissions();
		} else {
			mPermissionsResultRequested = true;
			init();
		}
	}

	public interface WarplyInitCallback {
		void onInit(Context context);
	}
}
