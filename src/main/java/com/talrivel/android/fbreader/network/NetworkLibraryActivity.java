package com.talrivel.android.fbreader.network;

import android.app.Activity;

/**
 * The screen of the network catalogues that the catalogue actions (network.action.CatalogAction)
 * belong to. Nothing in the app opens it yet.
 */
public class NetworkLibraryActivity extends Activity {
}
