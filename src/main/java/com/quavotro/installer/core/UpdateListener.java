package com.quavotro.installer.core;

/**
 * Events of UpdateTask (check, feedback, install) and of its SimpleHttp (requests and the
 * download). Error codes are those of UpdateErrors, or the server's "error" value.
 */
public interface UpdateListener {

    void onSimpleHttpStarted();

    void onSimpleHttpDownloadProgress(int percent);

    void onSimpleHttpResponse(String response);

    void onSimpleHttpDownloaded(String filePath);

    void onSimpleHttpDownloadCancelled();

    void onSimpleHttpError(int errorCode, String note);

    void onUpdateError(int errorCode, String note);

    void onUpdateFeedbackSuccess(String note);

    void onUpdateNewVersionAvailable(boolean forceUpdate, long version, String url, String[] loginPassword);

    void onUpdateUpToDate();
}
