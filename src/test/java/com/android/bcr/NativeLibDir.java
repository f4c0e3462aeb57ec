package com.android.bcr;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Under Robolectric the application's native-library folder is the build's target/native, which
 * holds the stand-in libscr-bcr.so. Points the folder there and hands it to BCREngine as the
 * application does.
 */
public class NativeLibDir {

	public static void use() {
		Context app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
		BCREngine.setLibPath(app.getApplicationInfo().nativeLibraryDir);
		BCREngine.BCREngineInit2(app);
	}
}
