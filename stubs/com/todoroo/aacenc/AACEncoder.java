// Stands in for com.todoroo.aacenc.AACEncoder, a native AAC encoder for Android. Here Debian's
// ffmpeg (found on the PATH) is fed the 16-bit PCM on stdin and writes raw AAC (ADTS) to the path.
package com.todoroo.aacenc;

import java.io.IOException;
import java.io.OutputStream;

public class AACEncoder {

	private Process ffmpeg;
	private OutputStream pcmIn;

	public void init(int bitRate, int channels, int sampleRate, int bitsPerSample, String path) throws IOException {
		// -y: the caller has already created the file at path
		ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
				"-f", "s16le", "-ar", String.valueOf(sampleRate), "-ac", String.valueOf(channels), "-i", "-",
				"-c:a", "aac", "-b:a", (bitRate / 1000) + "k", "-f", "adts", path)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
		pcmIn = ffmpeg.getOutputStream();
	}

	public void encode(byte[] pcm) throws IOException {
		pcmIn.write(pcm);
	}

	/**
	 * Ends the input and waits until ffmpeg has written the whole file.
	 */
	public void uninit() {
		try {
			pcmIn.close();
			ffmpeg.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
