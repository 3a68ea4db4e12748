package de.calverel.starter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;

/**
 * Start CalveRelAppStart.jar from local directory.
 * 
 * <p>
 * If a <i>"update"</i> version (check for "<i>CalveRelAppStart.jar.update</i>")
 * exists and its last modified time differs from the existing file,
 * the file is updated and the local <i>"update"</i> file is deleted.
 * <p>
 * After the file has been updated, CalveRelAppStart.jar is started with
 * an <i>URLClassloader</i>.
 * <p>
 * The CalveRelAppStart main() is called.
 */
public class CalveRelLoader {

	private static Instrumentation inst=null;

	public static void agentmain(String agentArgs, Instrumentation inst) {
		if( inst != null ) CalveRelLoader.inst = inst;
	}

	public static void premain(String agentArgs, Instrumentation inst) {
		if( inst != null ) CalveRelLoader.inst = inst;	
	}
	
    /**
     * Start CalveRelAppStart.jar from the directory of this class.
     * 
     * <p>
     * @param args arguments passed on to CalveRelAppStart main()
     * <p>
     * @see CalveRelAppStart
     */
	public static void main(String[] args){
		String path = CalveRelLoader.class.getResource("CalveRelLoader.class").toString();
		if( System.getProperty("Debug","off").equalsIgnoreCase("on")) {
			System.out.println("Directory: "+FileSystems.getDefault().getPath("").toAbsolutePath().toString());
			System.out.println("Log to: "+System.getProperty("java.io.tmpdir")+"/CalveRelLoader.log");
		}
		// Only spaces and German umlauts are decoded here; any other percent escape stays in the
		// path.
		path = replaceAll(path,
				"%20", " ",  
				"%c3%a4","\u00e4",
				"%c3%b6","\u00f6",
				"%c3%bc","\u00fc",
				"%c3%84","\u00c4",
				"%c3%96","\u00d6",
				"%c3%9c","\u00dc");
		
		try {
			int indbang = path.lastIndexOf("!");
			if(indbang!=-1) path = path.substring(0, indbang);
	        int ins=path.indexOf("file:/");
			// For "jar:file:/C:/app/x.jar" this keeps "/C:/app/x.jar". On Windows one more
			// character is skipped to drop the slash before the drive letter, giving
			// "C:/app/x.jar".
			if(ins!=-1) path = path.substring(ins+5+(System.getProperty("os.name").startsWith("Windows")?1:0));

			int ix=path.lastIndexOf("/"); 
			// Keeps the trailing slash, so file names can be appended directly; "C:/app/x.jar"
			// becomes "C:/app/".
			path=path.substring(0,ix+1);
			debug("startDir="+path);
	        
	        File fUpdate = new File(path + "CalveRelAppStart.jar.update");
	        File fRun = new File(path + "CalveRelAppStart.jar");
			if( fUpdate.exists()) {
				// update request
				debug("CalveRelAppStart.jar.update found");
			}
			
			if( fUpdate.exists() && fUpdate.lastModified()!=fRun.lastModified()) {
				debug("copy 'CalveRelAppStart.jar.update' to 'CalveRelAppStart.jar'");
				// copied beside the jar first, so a copy that fails partway leaves the jar as it was
				File fTmp = new File(path + "CalveRelAppStart.jar.tmp");
				try(FileInputStream in=new FileInputStream(fUpdate);
					FileOutputStream out=new FileOutputStream(fTmp)) {
					byte buf[]=new byte[1024];
					while(true) {
						int i=in.read(buf);
						if(i<=0) break;
						out.write(buf,0,i);
					}
					in.close();
					out.close();
					Files.move(fTmp.toPath(), fRun.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// Giving the target the update's timestamp means equal times mark the update
					// as applied, so a later start skips the copy even if the delete below fails.
					fRun.setLastModified(fUpdate.lastModified()); // set same date as the update file
					fUpdate.delete();
				}catch(Exception e) {
					fTmp.delete();
					debug(e);
				}
			}
	
	        URI uri = new File(path + "CalveRelAppStart.jar").toURI();
			URLClassLoader classLoader = new URLClassLoader(new URL[]{ uri.toURL() }, ClassLoader.getSystemClassLoader());
			Class<?> mainclass = classLoader.loadClass("de.calverel.starter.CalveRelAppStart");
			
			
			// on java 9+ pass the instrumentation on to CalveRelAppStart.agentmain
			if( inst!=null && Double.parseDouble(System.getProperty("java.specification.version"))>8.) {
				debug("Instrumentation: "+inst.getClass().getName());
				Method agentmain = mainclass.getMethod("agentmain",String.class,Instrumentation.class);
				// The method is static, so the receiver is ignored; agent arguments are passed as
				// null.
				agentmain.invoke(mainclass,new Object[] {null,inst});
			} else {
				debug("Instrumentation: "+inst);				
			}
			
			Method main = mainclass.getMethod("main",String[].class);
			
			int modifiers = main.getModifiers();
			if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)) {
			     throw new NoSuchMethodException();
			}
			
			String largs[];	
			// "-checkLoader" is prepended only when the started jar can be rewritten.
			if( Files.isWritable(Paths.get(uri))) {
				largs=new String[args.length+1];
				System.arraycopy(args,0,largs,1,args.length);
				largs[0]="-checkLoader";
				debug("CalveRelAppStart writeable -- add checkloader");
			} else {
				debug("CalveRelAppStart not writeable");
				largs=args;
			}
			main.invoke(mainclass,new Object[] { largs });
			
		} catch (Throwable e) {
			debug(e);
		}	
	}
	
	private static String replaceAll(String text,String ...data) {
		try {
			for( int i=0;i<data.length;i+=2) {
				int ind=text.indexOf(data[i]);
				if(ind==-1) continue;
				// A null replacement removes the match.
				if( data[i+1]==null) data[i+1]="";
				StringBuilder sb=new StringBuilder(text);
				do {
					sb.replace(ind,ind+data[i].length(), data[i+1]);
				} while ((ind=sb.indexOf(data[i],ind+data[i+1].length()))!=-1);

				text=sb.toString();
			}	
		}catch(NullPointerException e) {}
		return text;
	}
	
	/**
	 * Shows Debug info depending on Property 'Debug' = "on".
	 * Log information are writen to <i>System.getProperty("java.io.tmpdir")/CalveRelLoader.log</i>
	 * @param text
	 */
	private static void debug(String text) {
		if( System.getProperty("Debug","off").equalsIgnoreCase("on")) {
			System.out.println(text);
			try {
		    	StringBuilder sb=new StringBuilder();
		    	sb.append(new Timestamp(System.currentTimeMillis()).toString());
		    	while(sb.length()<23) sb.append("0");
		    	sb.append(": ");
		    	sb.append(text);
				PrintWriter w=new PrintWriter(new FileWriter(System.getProperty("java.io.tmpdir")+"/CalveRelLoader.log",true));
				w.println(sb.toString());
				w.close();
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Logs to the file whether or not Debug is on.
	 */
	private static void debug(Throwable e) {
		e.printStackTrace();
		try {
			PrintWriter w=new PrintWriter(new FileWriter(System.getProperty("java.io.tmpdir")+"/CalveRelLoader.log",true));
			w.println("Exception at "+new Timestamp(System.currentTimeMillis()).toString());
			e.printStackTrace(w);
			w.close();
		} catch(Throwable e1) {}
	}
}
