package com.fenvolia.common;

import android.content.Context;
import android.util.Log;

import com.fenvolia.common.action.Action;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Gets something that arrives later, such as a connected client. Getters that share a semaphore
 * get one at a time: run() waits for the permit, the subclass then gets its result and hands it to
 * finishGetting, which lets the next getter in. Every waiter of a getter receives its result,
 * null when the getting failed.
 */
public abstract class AsyncGetter<T> {
	private static final String TAG = "AsyncGetter";
	protected Context context;
	private final ArrayList<Action<T>> waiters = new ArrayList<Action<T>>();
	private boolean started = false;
	private boolean finished = false;
	private T result;

	public AsyncGetter(Context context) {
		this.context = context;
	}

	protected abstract int increaseCount();

	protected abstract int decreaseCount();

	protected abstract Semaphore getSemaphore();

	protected abstract String getGetterName();

	/**
	 * The waiter receives the result on the thread that finishes the getting, or at once when it
	 * is already finished. The first waiter starts run() on a new thread, since run() may wait for
	 * other getters.
	 */
	public void get(Action<T> waiter) {
		boolean start;
		boolean alreadyFinished;
		synchronized (this) {
			alreadyFinished = finished;
			if (!finished)
				waiters.add(waiter);
			start = !started;
			started = true;
		}
		if (alreadyFinished) {
			waiter.run(result);
		} else if (start) {
			new Thread() {
				@Override
				public void run() {
					AsyncGetter.this.run();
				}
			}.start();
		}
	}

	/**
	 * Waits until no other getter sharing the semaphore is getting. Subclasses call it first, then
	 * get, and end with finishGetting.
	 */
	public void run() {
		synchronized (this) {
			started = true;
		}
		int count = increaseCount();
		Log.d(TAG, getGetterName() + ": " + count + " getter(s) running or waiting");
		getSemaphore().acquireUninterruptibly();
	}

	/**
	 * Only the first call counts: it hands the result to every waiter and lets the next getter in.
	 */
	protected void finishGetting(T result) {
		ArrayList<Action<T>> toNotify;
		synchronized (this) {
			if (finished) return;
			finished = true;
			this.result = result;
			toNotify = new ArrayList<Action<T>>(waiters);
			waiters.clear();
		}
		decreaseCount();
		getSemaphore().release();
		Log.d(TAG, getGetterName() + (result == null ? ": failed" : ": got it"));
		for (Action<T> waiter : toNotify)
			waiter.run(result);
	}
}
