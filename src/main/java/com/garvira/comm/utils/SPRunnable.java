package com.garvira.comm.utils;

/**
 * 携带一个用户对象的 Runnable; 无参构造时由调用方在 run() 之前填入 mUserObject。
 */
public abstract class SPRunnable<T> implements Runnable {
    public T mUserObject;

    public SPRunnable() {
    }

    public SPRunnable(T obj) {
        mUserObject = obj;
    }
}
