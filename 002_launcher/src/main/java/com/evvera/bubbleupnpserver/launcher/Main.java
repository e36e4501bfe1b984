/*
 * Downloads the server jar if it is missing, loads it in a fresh URLClassLoader, calls its
 * mainLauncher by reflection, and loops on the code that call returns. When the code asks for an
 * update, files staged in the update directory replace files in the working directory before the
 * next pass. While a server runs, its reflected shutdown method sits in a static field, so the JVM
 * shutdown hook, Windows service stop requests and the test timer can stop it. serviceMain sets
 * the service flag before calling main, so no shutdown hook is added under the service.
 */
package com.evvera.bubbleupnpserver.launcher;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

public class Main extends AbstractService {
	final private static Logger log = Logger.getLogger(Main.class.getName());
	private static boolean isRunAsWindowsService = false;

	/**
	 * These are mainLauncher's return codes: NO_RESTART ends the loop, any other value starts
	 * another pass, and RESTART_AND_UPDATE applies staged files first.
	 */
	public static final int NO_RESTART = 0,
	RESTART = 1, RESTART_AND_UPDATE = 2;

	/**
	 * This field is non-null only while a loaded server's mainLauncher is running, and the finally
	 * block in main clears it.
	 */
	private static Method shutdownMethod;
	private static File dataDir;

	/**
	 * Calls shutdown once, 15 seconds after scheduling, on its own thread, and only logs a
	 * failure.
	 */
	private static void scheduleShutdownTest() {
		    Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
		    	@Override
				public void run() {
		    	    try {
		    	    	shutdown();
		    	    } catch(Exception e) {
		    	    	log.warning("invoke failed: " + e);
		    	    }
		    	}
		    }, 15, TimeUnit.SECONDS);   
	}

	/**
	 * Takes the value after the first "-dataDir". For example, "-dataDir /srv/x" gives /srv/x,
	 * while a trailing "-dataDir" with no value keeps user.dir.
	 */
	private static void initDataDir(String[] args) throws Exception {
		// default to current directory
		dataDir = new File(System.getProperty("user.dir"));

		for (int i = 0; i < args.length; i++) {

			if (args[i].equals("-dataDir")) {
				if (i != args.length - 1)
					dataDir = new File(args[i + 1]);
				break;
			}
		}
		
		
	}
	
	public static void main(String[] args) throws Exception {
	    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

		String baseUrl = "https://updates.example/bubbleupnpserver/";
		File mainJarFile = new File("BubbleUPnPServer.jar");

		int rc;
		// The hook is registered once before the loop, so it covers every restart.
		setShutdownHook();
		initDataDir(args);

		log.info("data dir: " + dataDir);

		do {
			if (!mainJarFile.exists()) {
				log.info("first time setup: downloading BubbleUPnPServer.jar, please wait...");
				if (!Utils.downloadFile(baseUrl + "core/BubbleUPnPServer.jar",
						mainJarFile))
					return;
				log.info("downloaded BubbleUPnPServer.jar successfully");
			}

			// Each pass builds a new loader, so a jar replaced by doUpdate is loaded fresh.
			URLClassLoader classLoader = new URLClassLoader(new URL[] { mainJarFile.toURI().toURL() } );
			Thread.currentThread().setContextClassLoader(classLoader);

			try {
				Class mainClass = classLoader.loadClass("com.evvera.bubbleupnpserver.server.Main");
				Method mainMethod = mainClass.getMethod("mainLauncher", args.getClass());
				shutdownMethod = mainClass.getMethod("shutdown");
	
				// This call blocks until the server finishes and then unboxes its integer result
				// code.
				rc = (Integer) mainMethod.invoke(null, new Object[] { args });
			} catch (Exception e) {
				throw e;
			} finally {
				// Cleared so that a shutdown request between passes only logs "no running
				// instance".
				shutdownMethod = null;
				Thread.currentThread().setContextClassLoader(originalClassLoader);	
				// Closing the loader releases its open jar before update files are moved over it.
				classLoader.close();
			}

			if (rc == RESTART_AND_UPDATE) {
				doUpdate();
			}
		} while (rc != NO_RESTART);

		log.info("launcher shutdown complete");
	}

	/**
	 * Resetting removes and closes every handler, which releases update.log.
	 */
	private static void closeLogging() {
	    LogManager.getLogManager().reset();            		
	}

	/**
	 * Used only during an update, it appends to update.log in dataDir. If the FileHandler cannot
	 * be created, the root logger is left with no handlers.
	 */
	private static void initLogging() {
		NiceFormatter formatter = new NiceFormatter();        	
		
        // initialize file logging
        FileHandler fileHandler = null;
		try {
			File logFile = new File(dataDir, "update.log");		
	        fileHandler = new FileHandler(logFile.getAbsolutePath(), true);
	        fileHandler.setFormatter(formatter);
	        System.err.println("logging to file enabled");
		} catch (Exception e) {
			System.err.println("failed to create FileHandler: " + e);
		}

        resetRootHandler(fileHandler);

		LogManager.getLogManager().getLogger("").setLevel(java.util.logging.Level.INFO);			
	}
	
	/**
	 * Null entries are skipped, so a failed FileHandler leaves the root logger silent rather than
	 * failing.
	 */
	private static void resetRootHandler(Handler  ...newHandlers) { 
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        for(Handler handler : handlers) {
            rootLogger.removeHandler(handler);
        }
        
        for (Handler newHandler: newHandlers) {
        	if (newHandler != null)
        		LogManager.getLogManager().getLogger("").addHandler(newHandler);
        }
	}
	
	/**
	 * Each file in update moves onto the same-named file in the working directory. The old file is
	 * deleted first, and the rename is still tried if that delete fails.
	 */
	private static void doUpdate() {
		File updateDir = new File("update");
		
		try {
			
			initLogging();
			
			if (!updateDir.exists()) {
				log.warning("update directory does not exist");
				return;			
			}
		
			File []updateFiles = updateDir.listFiles();
			if (updateFiles == null) {
				log.warning("cannot enumerate files in update directory");
				return;
			}
			
			log.info("files to update: " + updateFiles.length);
			
			for (File updateFile: updateFiles) {
				File targetFile = new File(updateFile.getName());
				if (!targetFile.delete())
					log.warning(String.format("failed to delete: %s", targetFile));
							
				if (updateFile.renameTo(targetFile))
					log.info(String.format("updated %s", targetFile));
				else
					log.warning(String.format("update %s failed: failed to rename", targetFile));
			}
		
		} finally {
			closeLogging();
			// Anything not moved is removed along with the directory.
			FileUtils.deleteQuietly(updateDir);
		}
	}
	
	private static void setShutdownHook() {
		
		if (isRunAsWindowsService)
			return;
	
		// Captured so the hook can wait for the launcher loop to exit.
		final Thread mainThread = Thread.currentThread();
	
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				System.out.println("running shutdown hook...");
				try {
					if (mainThread.isAlive()) {
						shutdown();
	
						System.out.println("shutting down main thread...");
						mainThread.join();
						System.out.println("main thread shut down");
					}
				} catch (Exception e) {
					System.out.println("shutdown hook interrupted: " + e);
				}
			} 
		} );
	}

	@Override
	public int serviceRequest(int control) throws ServiceException {
        super.serviceRequest(control);
        // super.serviceRequest runs first, so the inherited shutdown flag reflects this control
        // code.
        if (shutdown) {
        	try {
                shutdown();
			} catch (Exception e) {
				log.warning("failed to shutdown: " + e);
				throw new ServiceException(e);
			}
        }
               
		return 0;
	}
	
	private static void shutdown() throws Exception {
		if (shutdownMethod == null) {
			log.warning("no running instance");
			return;
		}

		shutdownMethod.invoke(null);
	}
	
	@Override
	public int serviceMain(String[] args) throws ServiceException {
		try {
			log.info("starting service...");
			// main saves this loader as the original and restores it after each pass.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			isRunAsWindowsService = true;
			main(args);
		} catch (Throwable e) {
			log.warning("Exception starting service:" + e);
			throw new ServiceException(e);
		}
		log.info("exiting service...");
		
		// This ends the JVM once main returns, so the return after it is never reached.
		System.exit(0);
		return 0;
	}	
}
