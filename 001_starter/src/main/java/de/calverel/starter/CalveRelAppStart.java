package de.calverel.starter;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import de.calverel.util.AboutDialog;

/**
 * Started by CalveRelLoader from CalveRelAppStart.jar.
 * 
 * <p>
 * With <i>"-checkLoader"</i> as first argument a <i>"CalveRelLoader.jar.update"</i>
 * beside this jar replaces CalveRelLoader.jar when its last modified time differs,
 * and the <i>"update"</i> file is deleted.
 * <p>
 * Then the about dialog is shown.
 */
public class CalveRelAppStart {

	private static Instrumentation inst=null;

	public static void agentmain(String agentArgs, Instrumentation inst) {
		if( inst != null ) CalveRelAppStart.inst = inst;
	}

	public static void main(String[] args) {
		if( args.length>0 && args[0].equals("-checkLoader")) {
			try {
				File dir = new File(CalveRelAppStart.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
				File fUpdate = new File(dir, "CalveRelLoader.jar.update");
				File fRun = new File(dir, "CalveRelLoader.jar");
				if( fUpdate.exists() && fUpdate.lastModified()!=fRun.lastModified()) {
					// the loader jar is open in this JVM: replace the file, don't write into it; copied
					// beside it first, so a copy that fails partway leaves the loader jar as it was
					File fTmp = new File(dir, "CalveRelLoader.jar.tmp");
					Files.copy(fUpdate.toPath(), fTmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
					Files.move(fTmp.toPath(), fRun.toPath(), StandardCopyOption.REPLACE_EXISTING);
					fRun.setLastModified(fUpdate.lastModified()); // set same date as the update file
					fUpdate.delete();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		AboutDialog.showAboutDialog(null);
	}
}
