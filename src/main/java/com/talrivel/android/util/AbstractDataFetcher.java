/*
 * Loads list data on a background thread, optionally page by page, and merges each result into a
 * shared list on the handler's thread. fetch starts a FetchThread that calls the subclass's
 * fetchSync with a fresh list and posts it; the static handler drops stale results, appends the
 * rest through a reflected addAll, and updates paging state and itemCount before sendOnChanged.
 * itemCount may be one more than the data size, leaving a trailing row that asks for more.
 */
package com.talrivel.android.util;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

public abstract class AbstractDataFetcher<T> {
	private int lastFetchCount;
	private Throwable lastError = null;
	private List<T> datas;
	private int itemCount;
	private boolean hasFetched;
	private int fetchPage;
	AbstractDataFetcher<T>.FetchThread fetchThread = null;
	private boolean fetching;
	/**
	 * Set when the last page came back short; the next result first removes those lastFetchCount
	 * items, so a refetched page replaces them instead of repeating them.
	 */
	private boolean needRemoveLast = false;
	private final static int FETCH_PAGE_SIZE = 20;
	private Method methodAddAll;

	protected final Throwable getLastThrowable() {
		return lastError;
	}

	//获取数据完成后调用
	protected void fetchSyncProcessed() {
		
	}
 
	protected final boolean hasFetched() {
		return hasFetched;
	}
	
	protected void requeryInternal() {
		
	}

	public final void requery() {
		itemCount = 1;
		fetchPage = 1;
		needRemoveLast = false;
		lastFetchCount = 0;
		fetching = false;
		datas.clear();
		requeryInternal();
		sendOnChanged();
	}
	
	//获取数据的开始处理与线程的创建
	protected final void fetch() {
		// Only one fetch runs at a time; joining the previous thread blocks the caller until it
		// ends, so at most one FetchThread is alive.
		if (!fetching) {
			fetching = true;
			if (fetchThread != null)
				try {
					fetchThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			fetchThread = new FetchThread();
			fetchThread.start();
		}
	}
	
	protected abstract int fetchSync(List<T> datas) throws Exception;
	
	public final void requeryLastPage() {
		if (!fetching) {
			if (isPaged()) {
				// For example, after a short page left itemCount equal to the data size, this
				// restores the trailing row, whose display fetches the same page number again.
				itemCount = datas.size() + 1;
				sendOnChanged();
			}
			else
				requery();
		}
	}
	
	public final void clear() {
		itemCount = 0;
		needRemoveLast = false;
		lastFetchCount = 0;
		datas.clear();
		sendOnChanged();
	}
	
	protected int getPageSize(){
		return FETCH_PAGE_SIZE;
	}
	
	protected final int getFetchPage() {
		return fetchPage;
	}
	
	protected final int getItemCount() {
		return itemCount;
	}

	protected final List<T> getDatas() {
		return datas;
	}

	protected abstract boolean isPaged();

	protected abstract void sendOnChanged(); 

	//构造函数 并查找addAll方法
	protected AbstractDataFetcher() {
		datas = new Vector<T>();
		itemCount = 1;
		hasFetched = false;
		fetching = false;
		fetchPage = 1;
		// Vector's one-argument addAll is addAll(Collection), which the handler invokes to append
		// a fetched batch.
		Method[] methods = datas.getClass().getMethods();
		for (Method m : methods) {
			if ("addAll".equals(m.getName())
					&& m.getParameterTypes().length == 1) {
				methodAddAll = m;
				break;
			}
		}
	}

	//静态内部类，向主线程发送数据加载信息
	private static class HandlerData {
		final AbstractDataFetcher<?> fetcher;
		final List<?> tempDatas;
		private int ret;
		private Throwable e;
		private long threadId;
		private Method methodAddAll;

		public HandlerData(AbstractDataFetcher<?> adapter, List<?> tempDatas,
				int ret, long threadId) {
			this.fetcher = adapter;
			this.tempDatas = tempDatas;
			this.ret = ret;
			this.threadId = threadId;
		}
	}

	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HandlerData data = (HandlerData) msg.obj;
				// Results are dropped when no fetch is marked as running, or when they come from
				// a thread other than the current fetch thread.
				if (!data.fetcher.fetching
						|| data.threadId != data.fetcher.fetchThread.getId()) {
					break;
				}
				int lastFetchCount2 = data.fetcher.lastFetchCount;
				List<?> datas2 = data.fetcher.datas;
				// With page size 20, a page of 7 left needRemoveLast set, so those 7 items are
				// removed here before the refetched page is appended.
				if (data.fetcher.isPaged() && lastFetchCount2 > 0
						&& data.fetcher.needRemoveLast) {
					for (int i = 0; i < lastFetchCount2; i++) {
						datas2.remove(datas2.size() - 1);
					}
				}
				try {
					data.methodAddAll.invoke(datas2, data.tempDatas);
				} catch (Exception e) {
					e.printStackTrace();
					data.fetcher.fetching = false;
					data.fetcher.needRemoveLast = false;
					data.fetcher.lastFetchCount = 0;
					if (data.fetcher.isPaged()) {
						data.fetcher.itemCount = data.fetcher.datas.size() + 1;
					}
					break;
				}
				data.fetcher.lastFetchCount = data.ret;
				data.fetcher.needRemoveLast = false;
				data.fetcher.hasFetched = true;
				if (data.fetcher.isPaged()) {
					// A full page advances the page number; a short one keeps it and marks its
					// items for removal on the next fetch.
					if (data.ret >= data.fetcher.getPageSize()) {
						data.fetcher.fetchPage++;
					} else {
						data.fetcher.needRemoveLast = true;
					}
				}
				data.fetcher.lastError = data.e;
				// The hook runs after data and lastError are updated but before itemCount is
				// recomputed.
				data.fetcher.fetchSyncProcessed();
				if (data.fetcher.isPaged() && !data.fetcher.needRemoveLast) {
					data.fetcher.itemCount = datas2.size() + 1;
				} else {
					data.fetcher.itemCount = datas2.size();
				}
				data.fetcher.fetching = false;
				data.fetcher.sendOnChanged();
				break;
			}
		}
	};
	
	//获取数据Fetching线程
	private final class FetchThread extends Thread {
		public void run() {
			List<T> tempDatas = new Vector<T>();
			Throwable e = null;		
			int ret = 0;
			try {
				// A thrown error is posted along with whatever the subclass put into tempDatas,
				// with ret left at 0 so a paged fetcher treats it as a short page.
				ret = fetchSync(tempDatas);
			} catch (Throwable e2) {
				e = e2;
			}		
			HandlerData handlerData = new HandlerData(AbstractDataFetcher.this,
					tempDatas, ret, Thread.currentThread().getId());
			handlerData.methodAddAll = methodAddAll;
			handlerData.e = e;
			Message msg = Message.obtain(handler, 0, handlerData);
			msg.sendToTarget();		
		}
	}
}
