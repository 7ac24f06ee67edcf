/*
 * Starts a Java application whose class and product name come from arguments, a launch.properties
 * resource or system properties, after first applying any pending update. A later start with
 * arguments hands them to an already running instance as files in a temp directory named after the
 * product, then exits. installUpdate unpacks the oldest file in the updates directory if it is a
 * jar, moving replaced files under updates/undo, and deletes that file either way. The start class
 * is then kept in mainClass, desktop About, Preferences, Open File and Quit events are forwarded
 * by reflection to its static methods of the same names, and its main is invoked.
 */
package com.eldefen.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class Launcher
{
	public static void main(String args[]) throws Exception {
		if (args.length >= 2 && args[0].startsWith("startclass=")
						     && args[1].startsWith("name=")) {
			if (args.length == 2) {
				// The offsets are the prefix lengths, so "startclass=com.x.Main" gives
				// "com.x.Main" and "name=Foo" gives "Foo"; with exactly two arguments the
				// application's main receives null.
				launch(args[0].substring(11), args[1].substring(5), null);

			} else {
				// Everything after the two prefixed arguments is passed on, e.g. four arguments
				// give an array of two.
				String applArgs[] = new String[args.length - 2];
				for (int i=0; i<applArgs.length; i++) {
					applArgs[i] = args[i+2];
				}
				launch(args[0].substring(11), args[1].substring(5), applArgs);
			}

		} else {
			String resPath = "" + ClassLoader.getSystemResource("launch.properties");
			if (resPath != null) {
				// When the resource cannot be loaded the exception is swallowed and control falls
				// through to the system property lookup below.
				try {
				    Properties p = new Properties();
					p.load(ClassLoader.getSystemResourceAsStream("launch.properties"));
					String startClassName = p.getProperty("startclass");
					String productName = p.getProperty("name");
					launch(startClassName, productName, args);
					return;
				} catch (Exception ex) {
					// ignore...
				}
			}

			String startClassName = System.getProperty("com.eldefen.launcher.startclass");
			if (startClassName != null) {
				String productName = System.getProperty("com.eldefen.launcher.name");
				if (productName == null) {
					// The product name falls back first to this property and then to the fixed
					// default below.
					productName = System.getProperty("com.apple.mrj.application.apple.menu.about.name");
				}
				if (productName == null) {
					productName = "Eldefen";
				}
				launch(startClassName, productName, args);
	
			} else {
				String errMsg = "ERROR: Missing Launcher parameters!";
				System.err.println(errMsg);
				if (args != null) {
					for (int i=0; i<args.length; i++) {
						System.err.println("  args[" + i + "]: " + args[i]);
					}
				}
				JOptionPane.showMessageDialog(null, errMsg, "Critical ERROR", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}
	}


	public static void launch(String startClassName, String productName, String[] args) throws Exception {
		// If an instance is already running (its temp dir exists), hand the arguments over and exit
		if (args != null && args.length > 0) {
			// The directory is not created here; only its existence is tested.
			File dir = new File(System.getProperty("java.io.tmpdir"), productName);
			if (dir.exists()) {
				// Write files into dir, then exit
				for (int i=0; i<args.length; i++) {
					// Each argument goes into its own "open*.tmp" file, so two arguments produce
					// two files.
					Writer w = new FileWriter(File.createTempFile("open", ".tmp", dir));
					w.write(args[i]);
					w.close();
				}
				// The exit comes before any update or class loading, so a hand-over never touches
				// the updates directory.
				System.exit(0);
			}
		}

		System.out.println("Starting " + productName + " (" + startClassName + ")");

		// First check for update
		boolean unpackedUpdate = installUpdate(productName);

		// mainClass is static, so a repeated call to launch reuses the class loaded by the first
		// one.
		if (mainClass == null) {
			try {
				// Loading happens only after installUpdate, so files from an update are already in
				// place in the working directory.
				mainClass = Class.forName(startClassName);
			} catch (ClassNotFoundException ex) {
				String errMsg = "ERROR: Launcher cannot find class " + startClassName + "!";
				printThrowableToFile(ex);

				// After an unpacked update a missing class leads to the restart prompt rather than
				// an error message.
				if (unpackedUpdate) {
					showRestartDialog(productName);
				} else {
					JOptionPane.showMessageDialog(null, errMsg, "Critical ERROR (" + productName + ")", JOptionPane.ERROR_MESSAGE);
				}
				System.exit(0);
			} catch (Exception ex) {
				ex.printStackTrace();
				printThrowableToFile(ex);
				System.exit(1);
			}
		}

		// Forwards the desktop's About, Preferences, Open File and Quit to the handle* methods below;
		// handleQuit decides whether to exit, so the quit itself is cancelled.
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
				desktop.setAboutHandler(e -> handleAbout());
			}
			if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
				desktop.setPreferencesHandler(e -> handlePrefs());
			}
			if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
				desktop.setOpenFileHandler(e -> e.getFiles().forEach(Launcher::handleOpenFile));
			}
			if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
				desktop.setQuitHandler((e, response) -> {
					handleQuit();
					response.cancelQuit();
				});
			}
		}

		try {
			// Needs a public static main(String[]) on the start class; invoke is called with a
			// null target.
			Method m = mainClass.getMethod("main", new Class[] {String[].class});
			// The array is wrapped in Object[] so it is passed as the single String[] parameter
			// instead of being spread over the parameters.
			m.invoke(null, new Object[] {args});
		} catch (Exception ex) {
			// printThrowableToFile adds a pointer to the log file, or nothing if the log could not
			// be written.
			String errMsg = "Critical Error!\n" + ex + printThrowableToFile(ex);
			if (unpackedUpdate) {
				showRestartDialog(productName);
			} else {
				JOptionPane.showMessageDialog(null, errMsg, "Critical ERROR (" + productName + ")", JOptionPane.ERROR_MESSAGE);
			}
			System.exit(0);
		}
	}


	private static boolean installUpdate(final String productName) {
		// Becomes true only when a jar is unzipped without an exception; launch uses this to pick
		// the restart prompt.
		boolean unpacked = false;
		try {
			File dir = new File(UPDATE_DIR);
			if (dir.exists()) {
				// Only files take part: the undo dir is not an update
				File files[] = dir.listFiles(File::isFile);
				// Pruning runs only when there is more than one candidate file.
				if (files != null && files.length > 1) {
					// Files other than the first one are junk, remove 'em
					Comparator fileDateComparator = new Comparator() {
						public int compare(Object o1, Object o2) {
							try {
								return new Date(((File)o1).lastModified()).compareTo(new Date(((File)o2).lastModified()));
							} catch (Exception ex) {
								// Files whose dates cannot be read compare as equal and keep their
								// relative order.
								return 0;
							}
						}
					};
					// Sorted oldest first, so files[0] is kept and all newer files are deleted.
					Arrays.sort(files, fileDateComparator);
					for (int i=1; i<files.length; i++) {
						if (files[i] != null && files[i].isFile()) {
							files[i].delete();
						}
					}
				}
				// files[0] is the only file left, and after a sort it is the oldest one.
				if (files != null && files.length > 0) {
					if (files[0].getName().endsWith(".jar")) {
						// OK, we'll assume this is the update file
						// Shows "updating product" box for a while
						try {
							// The status frame runs on its own thread so it can show while unzip
							// runs on this one; it closes after 8 seconds whether or not unzipping
							// has finished.
							infoThread = new Thread(new Runnable() {
								public void run() {
									initStatusFrame(productName, "Updating " + productName + "...");
									updateStatusFrame.pack();
									updateStatusFrame.show();

									try {
										Thread.sleep(8000);
									} catch (InterruptedException ex) {
										// ignore
									}
									// dispose is skipped if the frame is no longer showing.
									if (updateStatusFrame.isShowing()) {
										updateStatusFrame.dispose();
									}
								}
							});
							infoThread.start();

							unzip(files[0]);
							unpacked = true;
						} catch (Exception ex) {
							// A failed unpack leaves unpacked false, and the update file is still
							// deleted below.
							JOptionPane.showMessageDialog(null, productName + ": Error! Unpacking update file failed: " + ex, "ERROR!", JOptionPane.ERROR_MESSAGE);
						}
					}
					// The file is removed whether or not it was a jar or unpacked, so each update
					// is applied at most once.
					files[0].delete();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			JOptionPane.showMessageDialog(null, productName + ": Error! Upate failed: " + t + printThrowableToFile(t), "ERROR!", JOptionPane.ERROR_MESSAGE);
		}
		return unpacked;
	}


	public static void handlePrefs() {
		try {
			// A null parameter list means a public method named handlePrefs with no parameters;
			// invoke with a null target requires it to be static.
			Method m = mainClass.getMethod("handlePrefs", null);
			if (m != null) {
				// mainClass has been set by launch before any desktop handler is registered.
				m.invoke(null, null);
			}
		} catch (NoSuchMethodException ex) {
			System.out.println("handlePrefs() not implemented.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public static void handleAbout() {
		try {
			Method m = mainClass.getMethod("handleAbout", null);
			if (m != null) {
				m.invoke(null, null);
			}
		} catch (NoSuchMethodException ex) {
			System.out.println("handleAbout() not implemented.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public static void handleQuit() {
		try {
			Method m = mainClass.getMethod("handleQuit", null);
			if (m != null) {
				m.invoke(null, null);
			}
		} catch (NoSuchMethodException ex) {
			System.out.println("handleQuit() not implemented.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public static void handleOpenFile(File f) {
		try {
			// Unlike the other handlers, this looks up a method that takes a single File.
			Method m = mainClass.getMethod("handleOpenFile", new Class[] {File.class} );
			if (m != null) {
				m.invoke(null, f);
			}
		} catch (NoSuchMethodException ex) {
			System.out.println("handleOpenFile() not implemented.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	private static void unzip(File file) throws Exception {
		// Replaced files are moved here under their relative paths, so an entry for lib/a.jar
		// keeps its old copy at updates/undo/lib/a.jar.
		File undoDir = new File(UNDO_DIR);
		if (!undoDir.exists()) {
			undoDir.mkdirs();
		}

		// Entries are written relative to the current working directory.
		File installDir = new File(".");
		ZipFile zipFile = new ZipFile(file);
		final int BUFFER = 16384;
		byte[] buf = new byte[BUFFER];

		// Closed however unzip ends, so that the update file can be deleted afterwards
		try {
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries() ; entries.hasMoreElements() ;) {
				ZipEntry e = entries.nextElement();
				String name = e.getName();

				// Both separators are mapped to the platform one, so "lib/a.jar" becomes
				// "lib\a.jar" on Windows and "lib\a.jar" becomes "lib/a.jar" elsewhere.
				if (File.separatorChar != '/') {
					name = name.replace('/', File.separatorChar);
				}
				if (File.separatorChar != '\\') {
					name = name.replace('\\', File.separatorChar);
				}

				// Now save the old file away for undo
				File f = new File(name);
				// An entry such as "../x" resolves outside the working directory and aborts the
				// whole unzip; entries extracted before it stay in place.
				if (!isInsideDir(installDir, f)) {
					throw new IOException("Invalid entry in update file: " + e.getName());
				}
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				if (f.getParentFile() != null) {
					f.getParentFile().mkdirs();
				}

				if (f.exists()) {
					File undoFile = new File(undoDir, f.getPath());
					undoFile.getParentFile().mkdirs();
					f.renameTo(undoFile);
				}

				// Data is copied in 16 KB chunks until read returns -1, and both streams are
				// closed in the finally block even on failure.
				InputStream in = zipFile.getInputStream(e);
				OutputStream out = new FileOutputStream(f);
				try {
					int numBytesRead;
					while ((numBytesRead = in.read(buf)) != -1) {
						out.write(buf, 0, numBytesRead);
					}
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}


	private static boolean isInsideDir(File dir, File f) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before the prefix test.
		String dirPath = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		// Adding the separator stops "/app" from matching "/appx"; a root such as "/" already ends
		// with one, so it is not doubled.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return path.equals(dirPath) || path.startsWith(prefix);
	}


	private static String printThrowableToFile(Throwable t) {
		try {
			File logFile = new File("launcher_error.log");
			// Opened in append mode, so each failure adds a timestamped stack trace followed by a
			// blank line.
			PrintWriter pw = new PrintWriter(new FileWriter(logFile, true));
			pw.println("[" + new Date() + "]");
			t.printStackTrace(pw);
			pw.println();
			pw.close();
			// The returned text is appended to dialog messages; an empty string is returned when
			// writing fails.
			return "\n\nSee " + logFile.getCanonicalPath() + " for details.";
		} catch (IOException ex) {
			System.err.println("\n(Can't write logfile: " + ex + ")");
		}
		return "";
	}


	private static void initStatusFrame(String title, String text) {
	    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
	    updateStatusLabel = new JLabel();
	    // StatusFrame centres itself on the given screen size in pack.
	    updateStatusFrame = new StatusFrame(screenDim, title);
	    updateStatusFrame.getContentPane().add(updateStatusLabel, BorderLayout.CENTER);
	    updateStatusLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	    updateStatusLabel.setOpaque(true);
	    updateStatusLabel.setBackground(new Color(150, 150, 255));
	    updateStatusLabel.setText(text);
	}


	private static void showRestartDialog(String productName) {
		// The only option is "Exit"; every caller ends the program once the dialog closes.
		JOptionPane.showOptionDialog(null, productName + " was successfully updated. Please restart the program.", productName,
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[] {"Exit"}, "Exit");
	}


	private static final String UPDATE_DIR = "updates";
	/**
	 * The undo directory sits inside the updates directory, which is why installUpdate considers
	 * only files there.
	 */
	private static final String UNDO_DIR = UPDATE_DIR + File.separator + "undo";
	/**
	 * Shared by launch and the handle methods, which all call static methods on it by reflection.
	 */
	private static Class mainClass = null;
	private static int launcherCode = 0;
	private static Thread infoThread = null;
	/**
	 * Set by the status thread in installUpdate through initStatusFrame.
	 */
	private static JFrame updateStatusFrame;
	private static JLabel updateStatusLabel;
}
