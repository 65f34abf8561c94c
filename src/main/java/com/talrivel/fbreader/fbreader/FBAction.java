/*
 * An application action that keeps the FBReaderApp it acts on, as Reader.
 */
package com.talrivel.fbreader.fbreader;

import com.talrivel.zlibrary.core.application.ZLApplication;

public abstract class FBAction extends ZLApplication.ZLAction {
	protected final FBReaderApp Reader;

	public FBAction(FBReaderApp fbreader) {
		Reader = fbreader;
	}
}
