/*
 * Runs Launcher.main in a separate java process for each start and judges it by exit code,
 * captured stdout and stderr, and files left in temporary folders. setUp gives every test fresh
 * work and tmp folders. run builds the command from fixed headless and tmpdir options, then the
 * test's jvm list, the Launcher class name and the arguments, and waits for the process to end.
 * The tests cover naming the start class, handing arguments to a running instance, logging
 * failures to launcher_error.log and installing update jars.
 */
package com.eldefen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Launcher.main ends in System.exit and opens dialogs, so each start runs in a child JVM, headless,
 * in a working folder and java.io.tmpdir of its own.
 */
public class LauncherTest {
	/**
	 * Absolute, because the child runs in the work folder, where paths relative to the project
	 * would not resolve.
	 */
	private static final String CP = new File("target/classes").getAbsolutePath() + File.pathSeparator
			+ new File("target/test-classes").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Follows the default -cp in the command, so a -cp added here replaces it, since java uses the
	 * last -cp given.
	 */
	private final List<String> jvm = new ArrayList<>();
	private File work, tmpdir;
	private String out, err;

	@Before
	public void setUp() throws Exception {
		work = tmp.newFolder("work");
		tmpdir = tmp.newFolder("tmp");
	}

	/** Runs Launcher.main with the options in jvm and the given arguments; returns its exit code. */
	private int run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-Djava.io.tmpdir=" + tmpdir, "-cp", CP));
		cmd.addAll(jvm);
		cmd.add(Launcher.class.getName());
		cmd.addAll(List.of(args));
		// Output goes to files rather than pipes, so a child that writes a lot cannot stall on a
		// full pipe while waitFor blocks.
		File outFile = tmp.newFile(), errFile = tmp.newFile();
		int exit = new ProcessBuilder(cmd).directory(work).redirectOutput(outFile).redirectError(errFile).start().waitFor();
		out = read(outFile);
		err = read(errFile);
		return exit;
	}

	private static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	/** Writes updates/name into the working folder, from pairs of entry name and contents. */
	private File updateJar(String name, String... entries) throws Exception {
		File f = new File(work, "updates/" + name);
		f.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			// entries alternate name and contents. With no pairs, as for junk.txt, the file holds
			// no entries.
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes());
			}
		}
		return f;
	}

	// --- the three ways of naming the class to start

	@Test
	public void commandLineStartsClassWithItsArguments() throws Exception {
		assertEquals(0, run("startclass=DemoApp", "name=Demo", "a.txt", "b.txt"));
		assertTrue(out, out.contains("Starting Demo (DemoApp)"));
		assertTrue(out, out.contains("DemoApp started with [a.txt, b.txt]"));
	}

	@Test
	public void launchPropertiesOnClasspathNamesTheClass() throws Exception {
		// The arguments give only x.txt, so the class and the name Demo must come from what the
		// stubs folder adds to the classpath.
		jvm.addAll(List.of("-cp", CP + File.pathSeparator + new File("stubs").getAbsolutePath()));
		assertEquals(0, run("x.txt"));
		assertTrue(out, out.contains("Starting Demo (DemoApp)"));
		assertTrue(out, out.contains("DemoApp started with [x.txt]"));
	}

	@Test
	public void systemPropertyStartWithoutNameIsEldefen() throws Exception {
		jvm.add("-Dcom.eldefen.launcher.startclass=DemoApp");
		assertEquals(0, run());
		assertTrue(out, out.contains("Starting Eldefen (DemoApp)"));
		assertTrue(out, out.contains("DemoApp started with []"));
	}

	@Test
	public void missingParametersAreReportedWithEachArgument() throws Exception {
		// Two arguments without startclass and name give a nonzero exit, with each argument echoed
		// on stderr.
		assertNotEquals(0, run("only", "one"));
		assertTrue(err, err.contains("ERROR: Missing Launcher parameters!"));
		assertTrue(err, err.contains("args[0]: only") && err.contains("args[1]: one"));
		assertFalse(out, out.contains("Starting"));
	}

	// --- hand-off to a running instance

	@Test
	public void runningInstanceGetsTheArgumentsInOpenFiles() throws Exception {
		// tmpdir/Demo is created before the run, named after the name argument. Each argument is
		// then expected as its own open*.tmp file there, and DemoApp must not start.
		File dir = new File(tmpdir, "Demo");
		dir.mkdir();
		assertEquals(0, run("startclass=DemoApp", "name=Demo", "a.txt", "b.txt"));
		Set<String> handed = new TreeSet<>();
		for (File f : dir.listFiles()) {
			assertTrue(f.getName(), f.getName().startsWith("open") && f.getName().endsWith(".tmp"));
			handed.add(read(f));
		}
		assertEquals(Set.of("a.txt", "b.txt"), handed);
		assertFalse(out, out.contains("DemoApp started"));
	}

	// --- failures go to launcher_error.log

	@Test
	public void missingClassIsLogged() throws Exception {
		run("startclass=NoSuchClass", "name=Demo");
		assertTrue(read(new File(work, "launcher_error.log")).contains("java.lang.ClassNotFoundException: NoSuchClass"));
	}

	/** A started class whose main throws. */
	public static class Boom {
		public static void main(String[] args) {
			throw new IllegalStateException("boom from main");
		}
	}

	@Test
	public void throwingMainIsLoggedOnceAndNotCalledAnUpdate() throws Exception {
		run("startclass=" + Boom.class.getName(), "name=Boomer");
		String log = read(new File(work, "launcher_error.log"));
		// split with limit -1 keeps trailing empty strings, so pieces minus one counts matches
		// exactly. One match at the very end gives two pieces, a count of 1.
		assertEquals(log, 1, log.split("boom from main", -1).length - 1);
		// The throwing main must not lead to the restart dialog path on stderr.
		assertFalse(err, err.contains("showRestartDialog"));
	}

	// --- updates

	@Test
	public void updateKeepsOldCopiesAndALaterUpdateIsInstalled() throws Exception {
		Files.writeString(new File(work, "top.txt").toPath(), "old top");
		new File(work, "lib").mkdir();
		Files.writeString(new File(work, "lib/a.txt").toPath(), "old a");
		File u1 = updateJar("u1.jar", "top.txt", "top 1", "lib/a.txt", "a 1");
		// u1 is dated a minute back and u2, later, a minute ahead. The second run checks that u2's
		// top.txt then replaces u1's.
		u1.setLastModified(System.currentTimeMillis() - 60000);
		File junk = updateJar("junk.txt");
		assertEquals(0, run("startclass=DemoApp", "name=Demo"));
		assertEquals("top 1", read(new File(work, "top.txt")));
		assertEquals("a 1", read(new File(work, "lib/a.txt")));
		// Old copies keep their relative path under updates/undo.
		assertEquals("old top", read(new File(work, "updates/undo/top.txt")));
		assertEquals("old a", read(new File(work, "updates/undo/lib/a.txt")));
		// Both the installed jar and the entry-less junk.txt are gone from updates.
		assertFalse(junk.exists() || u1.exists());
		// After an update the arguments print as null, not as the [] of a plain run.
		assertTrue(out, out.contains("DemoApp started with null"));

		File u2 = updateJar("u2.jar", "top.txt", "top 2");
		u2.setLastModified(System.currentTimeMillis() + 60000);
		assertEquals(0, run("startclass=DemoApp", "name=Demo"));
		assertEquals("top 2", read(new File(work, "top.txt")));
	}

	@Test
	public void updateEntryOutsideTheWorkingFolderWritesNothing() throws Exception {
		// ../outside.txt would land in the temporary root beside work. Only that file's absence is
		// checked.
		updateJar("evil.jar", "../outside.txt", "x");
		run("startclass=DemoApp", "name=Demo");
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
	}
}
