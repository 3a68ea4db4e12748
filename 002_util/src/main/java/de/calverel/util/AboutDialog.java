package de.calverel.util;

import java.awt.Component;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

public class AboutDialog {

    /**
     * Returns only after the user closes the dialog, because showMessageDialog is modal.
     */
    public static void showAboutDialog(Component parentComponent) {
        // std values
        String programName = "Unbekanntes Programm";
        String version = "";
        String cp = "";

        // Any exception while reading or parsing the manifest is only printed; whatever values
        // were set before it stay, and the dialog still opens.
        // The leading slash makes this the first manifest the class loader finds, which need not
        // be the one in this class's jar.
        try (InputStream mfis = AboutDialog.class.getResourceAsStream("/META-INF/MANIFEST.MF");) {
            if (mfis != null) {
                Manifest manifest = new Manifest(mfis);
                Attributes atts = manifest.getMainAttributes();
                // The name tries Implementation-Title, then Application-Name, then the German
                // default, so it never ends up null.
                programName =  atts.getValue("Implementation-Title");
                if (programName == null)
                    programName = atts.getValue("Application-Name");
                if (programName == null)
                    programName = "Unbekanntes Programm";
                cp = atts.getValue("Copyright");
                if (cp == null) {
                    cp = atts.getValue("Implementation-Vendor");
                    if (cp != null)
                        cp = "© by " + cp;
                }
                // Missing values become empty strings so the length checks below can decide
                // whether their paragraphs appear.
                if (cp == null)
                    cp = "";
                version = atts.getValue("Implementation-Version");
                if (version == null)
                    version = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<html><h1>");
        sb.append(programName);
        sb.append("</h1>");
        if (version.length() > 0) {
            sb.append("<p>Version ");
            sb.append(version);
            sb.append("</p>");
        }
        if (cp.length() > 0) {
            sb.append("<p>");
            sb.append(cp);
            sb.append("</p>");
        }
        sb.append("<br>");

        // pairs of system property key and display label
        String [] sysinfo = {
                "java.vm.name", "Java-Name",
                "java.version", "Java-Version",
                "java.runtime.name", "Runtime",
                "java.runtime.version", "Runtime-Version",
                "java.class.version", "Java-Klassen",
                "user.name", "Benutzername",
                "user.home", "Benutzerverzeichnis",
                "java.io.tmpdir", "Temporäres Verzeichnis",
                "user.language", "Benutzersprache",
                "os.name", "Betriebsystem",
                "os.version", "Betriebsystemversion",
                "os.arch", "Betriebsystemarchitketur",
                "user.country", "Land",
                "user.timezone", "Zeitzone",
        };
        // Stepping by two reads the key at i and the label at i + 1, so the array must keep an
        // even length; its 28 entries give 14 lines.
        for (int i = 0; i < sysinfo.length; i += 2) {
            String key = sysinfo[i];
            String value = System.getProperty(key);
            sb.append("<p>");
            sb.append(sysinfo[i + 1]);
            sb.append(": ");
            // A property that is not set appends the text null.
            sb.append(value);
            sb.append("</p>");
        }

        sb.append("</html>");

        // The leading html tag makes the option pane render the text as HTML.
        JOptionPane.showMessageDialog(parentComponent, sb.toString(), "Über " + programName, JOptionPane.INFORMATION_MESSAGE);
    }

}
