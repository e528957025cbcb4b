/*
 * Gives empty bodies for the UpdateListener download and update callbacks, so a subclass overrides
 * only the events it cares about. Each method ignores its arguments.
 */
package com.quavotro.installer.core;

public class UpdateListenerAdapter implements UpdateListener {
    @Override
    public void onSimpleHttpDownloadCancelled() {
    }

    @Override
    public void onSimpleHttpDownloadProgress(int percent) {
    }

    @Override
    public void onSimpleHttpDownloaded(String filePath) {
    }

    @Override
    public void onSimpleHttpError(int errorCode, String note) {
    }

    @Override
    public void onSimpleHttpResponse(String response) {
    }

    @Override
    public void onSimpleHttpStarted() {
    }

    /**
     * Update errors are dropped silently unless a subclass overrides this.
     */
    @Override
    public void onUpdateError(int errorCode, String note) {
    }

    @Override
    public void onUpdateFeedbackSuccess(String note) {
    }

    @Override
    public void onUpdateNewVersionAvailable(boolean forceUpdate, long version, String url, String[] loginPassword) {
    }

    @Override
    public void onUpdateUpToDate() {
    }
}
