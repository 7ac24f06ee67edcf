// Stand-in for the product that the launcher starts: the user's own program, outside this project.
// It has only what Launcher calls on it, and prints each call.

import java.io.File;
import java.util.Arrays;

public class DemoApp {
	public static void main(String[] args) {
		System.out.println("DemoApp started with " + Arrays.toString(args));
	}

	public static void handleAbout() {
		System.out.println("DemoApp.handleAbout()");
	}

	public static void handlePrefs() {
		System.out.println("DemoApp.handlePrefs()");
	}

	public static void handleQuit() {
		System.out.println("DemoApp.handleQuit()");
	}

	public static void handleOpenFile(File f) {
		System.out.println("DemoApp.handleOpenFile(" + f + ")");
	}
}
