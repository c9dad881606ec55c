// Stands in for com.dropbox.client2.exception.DropboxException of the Dropbox Android SDK: an
// upload that failed.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
