package ly.warp.sdk.io.volley.toolbox;

import android.content.Context;

import java.io.File;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Helper class that is used to provide references to initialized
 * RequestQueues.
 */
public class Volley {
    /** Default on-disk cache directory. */
    private static final String DEFAULT_CACHE_DIR = "volley";

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack    A {@link HttpStack} to use for the network, or null for default.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        if (stack == null) {
            // pooled connections: the queue's dispatchers send at the same time
            stack = new HttpClientStack(new DefaultHttpClient(new PoolingClientConnectionManager()));
        }

        // Network and cache are built before the queue because the queue takes both at
        // construction; a null stack always falls back to HttpClientStack, so callers never need
        // to supply one.
        BasicNetwork network = new BasicNetwork(stack);
        // The cache lives under the app's cache directory in a "volley" subfolder, so the system
        // may clear it when storage runs low.
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir),
                network);
        // The queue is returned already started; callers must not expect to configure it before
        // dispatch begins.
        queue.start();

        return queue;
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null);
    }
}
