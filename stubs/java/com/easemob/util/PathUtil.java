/* Stand-in for the chat SDK's PathUtil (the SDK is not served): the app's folders for images and
 * voice recordings, "image" and "voice" under the app's external files folder (the internal files
 * folder when there is no external storage). EMChat.init makes them. */
package com.easemob.util;

import android.content.Context;

import java.io.File;

public class PathUtil {
	private static final PathUtil INSTANCE = new PathUtil();

	private volatile File imagePath;
	private volatile File voicePath;

	private PathUtil() {
	}

	public static PathUtil getInstance() {
		return INSTANCE;
	}

	/** Called by EMChat.init: finds the base folder and makes the image and voice folders. */
	public void initDirs(Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		imagePath = makeDir(new File(base, "image"));
		voicePath = makeDir(new File(base, "voice"));
	}

	/** The image folder, or null before EMChat.init. */
	public File getImagePath() {
		return makeDir(imagePath);
	}

	/** The voice folder, or null before EMChat.init. */
	public File getVoicePath() {
		return makeDir(voicePath);
	}

	private static File makeDir(File dir) {
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}
}
