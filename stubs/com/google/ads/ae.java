package com.google.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdMob SDK's internal click task (com.google.ads.ae) that com.google.ads.r runs
 * on a new thread: instead of pinging the click URL, run() records it in opened.
 */
public class ae implements Runnable {

	public static final List<String> opened = new ArrayList<String>();

	private final String url;

	public ae(String url, Context context) {
		this.url = url;
	}

	@Override
	public void run() {
		synchronized (opened) {
			opened.add(url);
			opened.notifyAll();
		}
	}
}
