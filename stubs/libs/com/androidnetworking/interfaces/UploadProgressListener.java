// Stand-in for Fast Android Networking's UploadProgressListener, which no registry serves.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {

    void onProgress(long bytesUploaded, long totalBytes);
}
