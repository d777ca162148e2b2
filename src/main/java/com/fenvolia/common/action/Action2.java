package com.fenvolia.common.action;

/**
 * A callback that receives two results.
 */
public interface Action2<T1, T2> {
	void run(T1 result1, T2 result2);
}
