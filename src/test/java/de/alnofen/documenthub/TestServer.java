/*
 * Starts stubs/DocServer.java as a child Java process on a fresh temporary folder and reads its
 * port from the first line it prints. Tests fill the folder with put or putImage, store and select
 * the server in the app with addServer and select, and end the process with close. The static
 * helpers read and tap list rows by name, collect local broadcasts, and idle Robolectric's main
 * looper in waitUntil until a condition holds. hold suspends and resumes the process so a transfer
 * can be caught midway, and freshDatabase drops the cached database helper between tests.
 */
package de.alnofen.documenthub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.xml.Server;

/**
 * Runs the replacement server (stubs/DocServer.java) as users start it, as a process on a free
 * port, serving the sub-folders of a temporary folder as shares; and the bounded wait the tests
 * use for the app's background executors.
 */
public final class TestServer implements Closeable {
    /**
     * Both credentials are given to the server on its command line and stored by addServer, so the
     * app's login matches.
     */
    public static final String USER = "tester";
    public static final String PASSWORD = "pa55word";

    public final File root;
    public final int port;
    private final Process process;

    /**
     * Only start creates instances, once the port is known.
     */
    private TestServer(File root, int port, Process process) {
        this.root = root;
        this.port = port;
        this.process = process;
    }

    /** Starts the server on a fresh folder; extra arguments follow port, user and password. */
    public static TestServer start(String... extraArgs) throws IOException {
        File root = Files.createTempDirectory("docserver").toFile();
        // The server runs on the same Java runtime as the tests, started straight from its source
        // file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = new String[6 + extraArgs.length];
        cmd[0] = java;
        cmd[1] = "stubs/DocServer.java";
        cmd[2] = root.getPath();
        // The real port is read back from the server's first output line below.
        cmd[3] = "0";
        cmd[4] = USER;
        cmd[5] = PASSWORD;
        System.arraycopy(extraArgs, 0, cmd, 6, extraArgs.length);
        // stderr is inherited so server errors appear in the test output; stdout is kept for the
        // port line.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
        // The child's locale is fixed so that it does not depend on the host's settings.
        pb.environment().put("LC_ALL", "C.UTF-8");
        Process process = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // This blocks until the server prints a line; null means its output ended before any line
        // was printed.
        String line = out.readLine();
        if (line == null) {
            process.destroy();
            throw new IOException("replacement server did not start");
        }
        // The port is whatever follows the last colon: a line ending in ":43817" gives 43817. A
        // line without a colon is parsed whole, and a line that is not a number throws
        // NumberFormatException.
        int port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
        return new TestServer(root, port, process);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Writes a file below the server's folder, e.g. put("Docs/a.txt", bytes) in share Docs. */
    public File put(String path, byte[] content) throws IOException {
        // The path is relative to the root and its first segment is the share folder; missing
        // folders are created and an existing file is overwritten.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Stores a server entry for this server with the given id, as the server list saves it. */
    public Server addServer(Context context, int id, String name, String password) {
        // The id comes from the caller; each test here passes its own, so their server databases
        // do not mix.
        Server server = new Server(context);
        server.id = id;
        server.name = name;
        server.webServer = url();
        server.fileServer = "localhost";
        server.user = USER;
        // The password is a parameter, so a test can store one other than PASSWORD.
        server.setPassword(password.toCharArray());
        DocHubDBHelper.insertServer(DocHubDBHelper.getInstance(context).getWritableDatabase(), server);
        return server;
    }

    /** Selects the server as the app remembers it, before MainActivity starts. */
    public static void select(Context context, Server server) {
        // commit writes synchronously, so the values are in place when MainActivity reads them.
        context.getSharedPreferences("preferences", 0).edit()
                .putInt("SERVER_ID", server.id)
                .putString("SERVER_NAME", server.name)
                .putBoolean("PWD_REQ", server.pwdRequired)
                .commit();
    }

    /** Collects the app's local broadcasts of an action from now on. */
    public static List<Intent> broadcasts(Context context, String action) {
        // A copy-on-write list lets a test read the intents while the receiver is still adding to
        // them.
        List<Intent> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Each round idles the main looper first, so results that background executors posted are
        // delivered before the condition is checked. fail throws and so ends the loop at the
        // deadline.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption is turned into an AssertionError so the test fails instead of
                // waiting on.
                throw new AssertionError(e);
            }
        }
    }

    /** Writes a PNG image of the given size below the server's folder. */
    public File putImage(String path, int width, int height) throws IOException {
        // The image is encoded as PNG in memory and then stored through put.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        return put(path, png.toByteArray());
    }

    /** The rows of a list or grid: a cursor row's name column, else the item, each followed by '|'. */
    public static String names(android.widget.AbsListView list) {
        // Every name is enclosed in bars, so rows a.txt and sub give "|a.txt|sub|", and
        // contains("|Docs|") matches whole names only. A list without an adapter gives "|".
        StringBuilder names = new StringBuilder("|");
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // A cursor item is read from its name column; any other item is appended through its
            // string form.
            names.append(item instanceof android.database.Cursor
                    ? ((android.database.Cursor) item).getString(((android.database.Cursor) item).getColumnIndexOrThrow("name"))
                    : item).append('|');
        }
        return names.toString();
    }

    /** Taps the row of a list or grid whose name (as names() gives it) is the given one. */
    public static void click(android.widget.AbsListView list, String name) {
        // The limit -1 keeps the trailing empty field, and field 0 is the empty text before the
        // first bar, so field i is row i-1. For example, "|a.txt|sub|" finds sub at field 2, which
        // is position 1. When names repeat, the first match wins.
        String[] names = names(list).split("\\|", -1);
        for (int i = 1; i < names.length; i++) {
            if (names[i].equals(name)) {
                list.performItemClick(null, i - 1, list.getAdapter().getItemId(i - 1));
                return;
            }
        }
        fail("no row " + name + " in " + names(list));
    }

    /**
     * Drops the app's database helper, which outlives a Robolectric test and keeps the files
     * folder of the test that made it, so the received files folder is this test's again.
     */
    public static void freshDatabase() throws ReflectiveOperationException {
        // This must run before the app first asks for the helper in a test, and the field name
        // must match DocHubDBHelper's.
        java.lang.reflect.Field helper = DocHubDBHelper.class.getDeclaredField("mDocHubDBHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @Override
    public void close() {
        // Only the process is ended here.
        process.destroy();
    }

    /** Stops (SIGSTOP) or continues (SIGCONT) the server process, to hold a transfer midway. */
    public void hold(boolean stop) throws Exception {
        // the shell's own kill: no procps needed
        new ProcessBuilder("sh", "-c", "kill -" + (stop ? "STOP " : "CONT ") + process.pid()).start().waitFor();
    }
}
