/*
 * Runs the packaged jars as separate JVMs, each started through bash under a file-size limit, then
 * checks the jar files, the update files and the log that appears in the temporary root. Before
 * each test, copyDist puts a fresh copy of target/dist in its own folder. Tests place ".update"
 * files beside the jars with update, then call start or run. The test of the about dialog instead
 * loads the loader and util jars in this JVM through a class loader of its own and reads the
 * dialog's title and message.
 */
package de.calverel.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the packaged jars of target/dist, copied to a folder of their own, as a user does:
 * java -jar CalveRelLoader.jar. The working directory and java.io.tmpdir lie elsewhere.
 */
public class CalveRelLoaderTest {

    /**
     * Time given to update files, so a test can check that a replaced jar took over the update's
     * time.
     */
    private static final long TIME = 1000000000000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private File log;
    /**
     * Read only when start builds the command, so a test must set it before starting.
     */
    private String fileSizeLimit = "unlimited"; // in KB, for the started JVM

    @Before
    public void copyDist() throws Exception {
        dir = tmp.newFolder("dist");
        // target/dist must exist below the working directory, so the jars are packaged before
        // these tests run.
        for (File f : new File("target/dist").listFiles())
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        log = new File(tmp.getRoot(), "CalveRelLoader.log");
    }

    private Process start(String option) throws Exception {
        // The java path becomes $0 and the rest "$@"; exec replaces the shell, so the ulimit
        // applies to the JVM and the process that is waited on or destroyed is the JVM itself. The
        // working directory is the temporary root, not dir, so the jars must be found from their
        // own location.
        return new ProcessBuilder("bash", "-c", "ulimit -f " + fileSizeLimit + " && exec \"$0\" \"$@\"",
                System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + tmp.getRoot(),
                option, "-jar", new File(dir, "CalveRelLoader.jar").getPath(), "arg").directory(tmp.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
    }

    private void run(String option) throws Exception {
        // For runs that end by themselves; the headless runs end when the dialog throws.
        assertTrue(start(option).waitFor(60, TimeUnit.SECONDS));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static File update(File f, String content, long time) throws Exception {
        // The name the starter looks for beside a jar.
        File update = new File(f.getPath() + ".update");
        Files.write(update.toPath(), content.getBytes("UTF-8"));
        // Set after writing, since writing sets the time to now.
        update.setLastModified(time);
        return update;
    }

    @Test
    public void startPassesInstrumentationAndCheckLoaderWhichReplacesTheLoader() throws Exception {
        File loader = new File(dir, "CalveRelLoader.jar");
        File update = update(loader, "new loader", TIME);
        Process p = start("-DDebug=on");
        try {
            // Polls for up to 300 × 100 ms = 30 s. Deleting the update is the last step of the
            // replacement, and the shown dialog keeps the JVM alive, so it is destroyed
            // afterwards.
            for (int i = 0; i < 300 && update.exists(); i++)
                Thread.sleep(100);
        } finally {
            p.destroy();
            p.waitFor();
        }
        assertFalse(update.exists());
        assertEquals("new loader", read(loader));
        assertEquals(TIME, loader.lastModified());
        String text = read(log);
        assertTrue(text, text.contains("startDir=" + dir + "/"));
        assertTrue(text, text.contains("Instrumentation: sun.instrument.InstrumentationImpl"));
        assertTrue(text, text.contains("add checkloader"));
        assertFalse(text, text.contains("Exception"));
    }

    @Test
    public void checkLoaderSkipsAnUpdateWithTheLoadersTime() throws Exception {
        File loader = new File(dir, "CalveRelLoader.jar");
        String before = read(loader);
        // Same time as the loader, so the times are equal and the update is not applied.
        File update = update(loader, "same time", loader.lastModified());
        run("-Djava.awt.headless=true"); // ends at the dialog
        assertTrue(read(log).contains("HeadlessException"));
        assertTrue(update.exists());
        assertEquals(before, read(loader));
    }

    @Test
    public void appStartUpdateIsAppliedOnceThenSkipped() throws Exception {
        File run = new File(dir, "CalveRelAppStart.jar");
        File update = update(run, "v2", TIME);
        run("-DDebug=off");
        assertEquals("v2", read(run));
        assertEquals(TIME, run.lastModified());
        assertFalse(update.exists());

        // The replaced jar now has TIME, so an update with TIME is skipped and stays.
        update = update(run, "v3", TIME);
        run("-DDebug=off");
        assertEquals("v2", read(run));
        assertTrue(update.exists());
    }

    @Test
    public void updatesThatFailPartwayLeaveTheJarsAsTheyWere() throws Exception {
        File run = new File(dir, "CalveRelAppStart.jar");
        File loader = new File(dir, "CalveRelLoader.jar");
        String appStart = read(run), before = read(loader);
        // 100000 NUL chars are 100000 bytes in UTF-8, about 98 KB. That is above the 50 KB limit
        // set below, which binds only the started JVM, so the writes here still succeed.
        String big = new String(new char[100000]); // over the file size limit below, as on a full disk
        update(run, big, TIME);
        update(loader, big, TIME);
        fileSizeLimit = "50";
        run("-Djava.awt.headless=true");
        assertEquals(appStart, read(run));
        assertEquals(before, read(loader));
        assertTrue(read(log).contains("HeadlessException")); // the start went on to the dialog
    }

    @Test
    public void startWithoutAppStartJarIsLogged() throws Exception {
        assertTrue(new File(dir, "CalveRelAppStart.jar").delete());
        run("-DDebug=off");
        assertTrue(read(log).contains("ClassNotFoundException: de.calverel.starter.CalveRelAppStart"));
    }

    @Test
    public void aboutDialogShowsTitleAndVersionOfTheLoadersManifest() throws Exception {
        File loader = new File(dir, "CalveRelLoader.jar");
        Attributes atts;
        try (JarFile jar = new JarFile(loader)) {
            atts = jar.getManifest().getMainAttributes();
        }
        // the class path of a start: the loader's jar first, then the util jar
        URLClassLoader program = new URLClassLoader(new URL[] { loader.toURI().toURL(),
                new File(dir, "CalveRelUtil.jar").toURI().toURL() }, ClassLoader.getSystemClassLoader().getParent());
        Method show = program.loadClass("de.calverel.util.AboutDialog").getMethod("showAboutDialog", Component.class);
        // Run on another thread, since the call blocks while the dialog is shown.
        Thread t = new Thread(() -> {
            try {
                show.invoke(null, (Object) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
        JDialog dialog = null;
        for (int i = 0; i < 300 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    dialog = (JDialog) w;
        }
        assertNotNull(dialog);
        // The content pane's first component holds the message, an HTML string.
        String message = (String) ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
        // Closing the dialog lets the call return, so the thread can be joined.
        dialog.dispose();
        t.join(10000);
        assertEquals("Über " + atts.getValue("Implementation-Title"), dialog.getTitle());
        assertTrue(message, message.startsWith("<html><h1>" + atts.getValue("Implementation-Title") + "</h1><p>Version "
                + atts.getValue("Implementation-Version") + "</p>"));
    }
}
