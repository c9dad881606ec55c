// Stands in for com.dropbox.client2.DropboxAPI of the Dropbox Android SDK. There is no Dropbox
// server here: a put stores the bytes under a local folder that stands for the user's Dropbox,
// named by the system property "dropbox.stub.folder" (default: "dropbox-stub" in java.io.tmpdir).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T> {

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * Stores length bytes of the stream at path, replacing what is there.
	 */
	public void putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		File folder = new File(System.getProperty("dropbox.stub.folder",
				new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()));
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long left = length;
				while (left > 0) {
					int read = is.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (read < 0) {
						throw new IOException("Stream ended " + left + " bytes early");
					}
					os.write(buffer, 0, read);
					left -= read;
				}
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}
}
