/*
 * Maps the integer codec ids 0 to 3 to a file extension and a readable format name through two
 * static lookups, and any other id yields an empty string from both.
 */
package com.dornefen.audiofield;

public class AudioCodecs {
	public final static int AMR = 0;
	public final static int MP3 = 1;
	public final static int AAC = 2;
	public final static int PCM = 3;
	
	public static final String FILE_EXT_3GP = "3gp";
	public static final String FILE_EXT_MP3 = "mp3";
	public static final String FILE_EXT_M4A = "m4a";
	public static final String FILE_EXT_AAC = "aac";
	public static final String FILE_EXT_WAV = "wav";
	public static final String FILE_EXT_MP4 = "mp4";
	
	private AudioCodecs() {}
	
	public static String getExtension(int codec) {
		String ext = "";
		switch (codec) {
			case AMR:
				ext = FILE_EXT_3GP;
				break;
			case MP3:
				ext = FILE_EXT_MP3;
				break;
			case AAC:
				// AAC gets the m4a extension, not aac.
				ext = FILE_EXT_M4A;
				break;
			case PCM:
				ext = FILE_EXT_WAV;
				break;
		}
		return ext;
	}
	
	public static String getTypeAsString(int codec, int bitDepth) {
		String type = "";
		switch (codec) {
			case AMR:
				type = "AMR Narrow Band";
				break;
			case MP3:
				type = "MPEG Audio Layer 3";
				break;
			case AAC:
				type = "MPEG AAC Audio";
				break;
			case PCM:
				// Only a bitDepth of exactly 8 reports unsigned 8-bit; any other value, such as 16
				// or 24, reports signed 16-bit little-endian.
				type = (bitDepth == 8 ? "PCM U8" : "PCM S16 LE");
				break;
		}
		return type;
	}
	
}
