// Stands in for com.dropbox.client2.ProgressListener of the Dropbox Android SDK (upload progress
// callbacks); the stand-in reports no progress.
package com.dropbox.client2;

public abstract class ProgressListener {
}
