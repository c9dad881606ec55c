// Stands in for org.ffmpeg.android.FfmpegController of the Android ffmpeg wrapper, which ran an
// ffmpeg binary shipped with the app. Here Debian's ffmpeg (found on the PATH) does the work.
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class FfmpegController {

	public FfmpegController(Context context, File fileDir) {
	}

	/**
	 * Puts the AAC stream of in into an MP4 container at out (stream copy, so sampleRate and
	 * channels are kept as they are). Each output line of ffmpeg goes to shellOut, then its exit
	 * code to processComplete.
	 */
	public void convertToM4AAudio(String in, String out, int sampleRate, int channels, ShellUtils.ShellCallback sc)
			throws IOException, InterruptedException {
		Process process = new ProcessBuilder("ffmpeg", "-y", "-nostdin", "-i", in, "-c", "copy", out)
				.redirectErrorStream(true)
				.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null)
			sc.shellOut(line);
		sc.processComplete(process.waitFor());
	}
}
