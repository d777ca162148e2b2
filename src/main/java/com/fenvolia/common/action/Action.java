package com.fenvolia.common.action;

/**
 * A callback that receives one result.
 */
public interface Action<T> {
	void run(T result);
}
