/*
 * Checks that once Launcher.launch has started DemoApp, the about and open-file handlers reach
 * DemoApp's static methods, by capturing standard output and looking for the lines those methods
 * print.
 */
package com.eldefen.launcher;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** The desktop's handlers reach the started class; launch returns here, as nothing fails. */
public class LauncherHandlersTest {
	@Test
	public void handlersReachTheStartedClass() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Launcher.launch("DemoApp", "LauncherHandlersTest", new String[0]);
			Launcher.handleAbout();
			Launcher.handleOpenFile(new File("x.txt"));
		} finally {
			// Restored in finally so that a failing launch leaves no later test writing into the
			// buffer.
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("DemoApp.handleAbout()"));
		assertTrue(out.toString(), out.toString().contains("DemoApp.handleOpenFile(x.txt)"));
	}
}
