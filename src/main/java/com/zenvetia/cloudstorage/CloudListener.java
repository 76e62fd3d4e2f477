/*
 * Asynchronous outcome channel for cloud operations: onReturn reports how a transaction ended, and
 * onProgress reports progress against a total for the same id.
 */
package com.zenvetia.cloudstorage;

/**
 * Receives the outcome of a cloud operation. id is the transaction id the caller passed; code 0 is
 * success, -1 failure, -3 unauthorized, -4 no space, -5 not found, -6 folder exists.
 */
public interface CloudListener {

    void onReturn(int id, int code, String message, Object data);

    void onProgress(int id, long progress, long total);
}
