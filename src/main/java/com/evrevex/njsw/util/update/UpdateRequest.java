/*
 * Declares a network request for a given address; handleStream has an empty body, so the response
 * is never read or stored, and the protected constructor limits creation to subclasses and this
 * package.
 */
package com.evrevex.njsw.util.update;

import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkRequest;

import java.io.IOException;
import java.io.InputStream;

public class UpdateRequest extends ZLNetworkRequest {
    /**
     * <p>Constructor UpdateRequest.</p>
     *
     * @param url a {@link java.lang.String} object.
     */
    protected UpdateRequest(String url) {
        super(url);
    }

    /** {@inheritDoc} */
    @Override
    public void handleStream(InputStream inputStream, int contentLength) throws IOException, ZLNetworkException {
    }
}
