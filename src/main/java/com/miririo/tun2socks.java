/*
 * Runs a native tun2socks loop through JNI on its own thread and stops it on request, with a
 * shared volatile flag keeping more than one loop from running at once.
 */
package com.miririo;

import android.util.Log;

public class tun2socks {
	static {
		System.loadLibrary("tun2socks");
	}

	static volatile boolean started = false;

	static synchronized public int tun2socks_init(final int fd,final int mtu,final String[] otherArgs,final String logFilePath)
	{
		if( started) {
			return -1;  //already started
		}

		started = true;

		new Thread(){
			public void run(){
				Log.i("JNItun2socks","start tun2sock.");
				JNIinitTun2Sock(fd,mtu,otherArgs,logFilePath);
				// The flag is cleared only after the native call returns, which is what the wait
				// loop in tun2socks_stop watches for.
				started = false;
				Log.i("JNItun2socks","tun2sock stopped.");
			}
		}.start();

		return 0;
	}

	static synchronized public void tun2socks_stop() {
		if( !started) {
			return;
		}

		JNIStopTun2Sock();
		// Waits for the native loop to end, so that tun2socks_init can start it again.
		while (started) {
			Thread.yield();
		}
		Log.i("JNItun2socks","stop tun2sock.");
	}

	private native static int JNIinitTun2Sock(int fd,int mtu,String[] otherArgs,String logFilePath);

	private native static void JNIStopTun2Sock();
}
