package ly.warp.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Runs stubs/loyalty_stub.py on the port of the test app's BaseUrl, with a copy of its data files
 * that a test may change, and keeps every line it prints.
 */
public class StubServer {

    /**
     * The reader thread adds lines while tests read them, so the list is synchronized, and
     * iteration locks it.
     */
    private final List<String> mLines = Collections.synchronizedList(new ArrayList<String>());
    private final File mDataDir;
    private final int mPort;
    private Process mProcess;

    public StubServer(Context context) throws IOException {
        Properties properties = new Properties();
        properties.load(context.getAssets().open("warply.properties"));
        // The port comes from the app's BaseUrl, so the SDK reaches the stub without other
        // configuration.
        mPort = URI.create(properties.getProperty("BaseUrl")).getPort();
        // Each instance gets its own copy of the data, so setAppData never touches stubs/data and
        // every test starts from the same files.
        mDataDir = Files.createTempDirectory("stub-data").toFile();
        // The path is relative to the working directory, so tests must run from the module root.
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(mDataDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public StubServer start() throws Exception {
        // Lines already seen are counted first, so a second start waits for its own "listening"
        // line.
        int started = lines("listening").size();
        // stderr is merged into stdout, so a crash's output lands in the lines and in the
        // exception below.
        mProcess = new ProcessBuilder("python3", "stubs/loyalty_stub.py", "--port", String.valueOf(mPort),
                "--data", mDataDir.getPath()).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8));
        Thread readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        mLines.add(line);
                    }
                } catch (IOException ignored) {
                }
            }
        });
        // A daemon thread doesn't keep the JVM alive once the tests end.
        readerThread.setDaemon(true);
        readerThread.start();
        // Fails after 10 s, or as soon as the process exits without listening.
        long deadline = System.currentTimeMillis() + 10000;
        while (lines("listening").size() == started) {
            if (System.currentTimeMillis() > deadline || !mProcess.isAlive()) {
                throw new IllegalStateException("stub did not start: " + mLines);
            }
            Thread.sleep(20);
        }
        return this;
    }

    public void stop() throws InterruptedException {
        if (mProcess != null) {
            mProcess.destroy();
            // Waits for the exit so the port is free before the next test's stub starts.
            mProcess.waitFor();
        }
    }

    /**
     * @return the printed lines that start with the prefix, e.g. "post device_info"
     */
    public List<String> lines(String prefix) {
        List<String> result = new ArrayList<>();
        synchronized (mLines) {
            for (String line : mLines) {
                if (line.startsWith(prefix)) {
                    result.add(line);
                }
            }
        }
        return result;
    }

    /**
     * @return the JSON that ends a printed line such as "post offers {...}"
     */
    public static JSONObject json(String line) throws Exception {
        // The JSON runs from the first '{' to the end of the line.
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    /**
     * Changes one value of the application_data the stub serves.
     */
    public void setAppData(String key, Object value) throws Exception {
        File file = new File(mDataDir, "app_data.json");
        JSONObject appData = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        appData.put(key, value);
        // written beside and moved in, so the stub never reads half a file
        File written = new File(mDataDir, "app_data.json.new");
        Files.write(written.toPath(), appData.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(written.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
}
