// Stands in for com.uraroji.garage.android.lame.Encoder of the native LAME wrapper for Android.
// MP3 frames come from de.sciss:jump3r (pure-Java LAME). Mono only, as the caller records.
package com.uraroji.garage.android.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;

public class Encoder {

	private final LameEncoder lame;
	private final byte[] mp3Out;
	// Encoded bytes that did not fit into the caller's buffer, handed out on the next call
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public static class Builder {
		private final int inSampleRate;
		private final int outBitrate;

		public Builder(int inSampleRate, int outChannels, int outSampleRate, int outBitrate) {
			this.inSampleRate = inSampleRate;
			this.outBitrate = outBitrate;
		}

		public Encoder create() {
			return new Encoder(inSampleRate, outBitrate);
		}
	}

	private Encoder(int sampleRate, int bitrate) {
		lame = new LameEncoder(new AudioFormat(sampleRate, 16, 1, true, false), bitrate,
				LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		mp3Out = new byte[lame.getMP3BufferSize()];
	}

	/**
	 * Encodes the first samples of left (right is the same mono channel) and copies the MP3
	 * bytes ready so far into mp3buf, at most mp3buf.length of them.
	 * @return the number of bytes written into mp3buf
	 */
	public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			pcm[i * 2] = (byte) left[i];
			pcm[i * 2 + 1] = (byte) (left[i] >> 8);
		}
		int step = lame.getPCMBufferSize();
		for (int off = 0; off < pcm.length; off += step) {
			int n = lame.encodeBuffer(pcm, off, Math.min(step, pcm.length - off), mp3Out);
			pending.write(mp3Out, 0, n);
		}
		byte[] ready = pending.toByteArray();
		int count = Math.min(ready.length, mp3buf.length);
		System.arraycopy(ready, 0, mp3buf, 0, count);
		pending.reset();
		pending.write(ready, count, ready.length - count);
		return count;
	}

	/**
	 * Ends the stream and copies the frames still held in the encoder into mp3buf, at most
	 * mp3buf.length bytes.
	 * @return the number of bytes written into mp3buf
	 */
	public int flush(byte[] mp3buf) {
		pending.write(mp3Out, 0, lame.encodeFinish(mp3Out));
		byte[] ready = pending.toByteArray();
		int count = Math.min(ready.length, mp3buf.length);
		System.arraycopy(ready, 0, mp3buf, 0, count);
		pending.reset();
		return count;
	}

	/**
	 * Releases the encoder.
	 */
	public void close() {
		lame.close();
	}
}
