package com.talrivel.android.fbreader.api;

import android.os.Binder;

/**
 * The binder that ApiService hands to each client binding the reader's API action. It answers the
 * binder's own calls (ping, descriptor) and nothing more: no caller in the project sends it a
 * transaction.
 */
public class ApiServerImplementation extends Binder {
}
