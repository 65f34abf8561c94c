/*
 * Adds up wall-clock milliseconds over repeated start/stop pairs; getTime returns the running
 * total until clear resets it.
 */
package com.talrivel.android.util;

public class ResumeTime {
	long runningtime = 0;
	long startime = 0;
	
	public ResumeTime() {
	}
	
	public void start() {
		startime = System.currentTimeMillis();
	}
	
	public void stop() {
		runningtime += System.currentTimeMillis() - startime;
	}
	
	public long getTime() {
		return runningtime;
	}
	
	public void clear() {
		runningtime = 0;
	}
}
