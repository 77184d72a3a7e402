/*
 * Drives the example activity under Robolectric on a 360 by 640 dp xhdpi screen with native
 * graphics, so drawing yields real pixels. The run builds and sets up the activity and waits until
 * every inbox row is laid out. It prints each row's title and draws the window's decor view into a
 * PNG file. It then clicks the first row, idles the main looper and prints that campaign's title
 * with the URL the opened page last loaded.
 */
package ly.warp.sdk.example;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ly.warp.sdk.fragments.WarpViewFragment;
import ly.warp.sdk.views.WarpView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app in Robolectric against the stub server: prints the rows it shows, saves a
 * screenshot of them, taps the first and prints the campaign it opened. Not a test of the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleRun {

    /**
     * The path is relative to the working directory.
     */
    private static final File SCREENSHOT = new File("target/example-screen.png");

    /**
     * Runs the app until the list shows a row for each campaign of the inbox.
     */
    private static void runUntilRowsShow(ListView list) throws InterruptedException {
        // Thirty seconds of wall time, after which the run fails instead of waiting forever.
        long deadline = System.currentTimeMillis() + 30000;
        // Waits for an adapter, at least one campaign and one child view per campaign. ListView
        // creates children only for visible rows, so with more campaigns than fit on screen the
        // child count stays below the adapter's count until the deadline.
        while (list.getAdapter() == null || list.getAdapter().isEmpty()
                || list.getChildCount() < list.getAdapter().getCount()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no rows within 30 s: is the stub running?");
            }
            // Robolectric's paused main looper runs only when idled, and the real sleep leaves
            // time for work off the main thread, such as the network answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what the app's own manifest would declare: its launcher icon
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.icon = android.R.drawable.sym_def_app_icon;

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        runUntilRowsShow(activity.mListView);
        for (int i = 0; i < activity.mListView.getChildCount(); i++) {
            // Each row's tag is taken as its TitleHolder.
            ExampleActivity.TitleHolder row = (ExampleActivity.TitleHolder) activity.mListView.getChildAt(i).getTag();
            System.out.println("row " + i + ": " + row.mTitle.getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + SCREENSHOT.getAbsolutePath());

        // Kept before the click so its campaign can be printed after the page opens.
        ExampleActivity.TitleHolder first = (ExampleActivity.TitleHolder) activity.mListView.getChildAt(0).getTag();
        activity.mListView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WarpViewFragment fragment = (WarpViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(WarpViewFragment.class.getSimpleName());
        // The page is taken as the fragment's second child view.
        WarpView page = (WarpView) ((ViewGroup) fragment.getView()).getChildAt(1);
        System.out.println("opened: " + first.getCampaign().getTitle() + " at " + shadowOf(page).getLastLoadedUrl());
    }
}
