// Stands in for org.ffmpeg.android.ShellUtils of the Android ffmpeg wrapper: only the callback
// through which FfmpegController reports the output lines and exit code of ffmpeg.
package org.ffmpeg.android;

public class ShellUtils {

	public interface ShellCallback {
		void shellOut(String shellLine);

		void processComplete(int exitValue);
	}
}
