package com.talrivel.zlibrary.core.image;

/**
 * An image whose data has to be made ready (read, extracted or downloaded) before it is shown.
 */
public abstract class ZLLoadableImage implements ZLImage {
	private volatile boolean myIsSynchronized;

	public final boolean isSynchronized() {
		return myIsSynchronized;
	}

	protected final void setSynchronized() {
		myIsSynchronized = true;
	}

	/** Makes the image ready on the calling thread. */
	public abstract void synchronize();

	/** Makes the image ready in the background, then runs postSynchronizationAction. */
	public void startSynchronization(Runnable postSynchronizationAction) {
		ZLImageManager.Instance().startImageLoading(this, postSynchronizationAction);
	}
}
