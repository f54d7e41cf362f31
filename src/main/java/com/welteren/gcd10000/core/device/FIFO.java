package com.welteren.gcd10000.core.device;

import java.util.LinkedList;

/**
 * 线程安全的数据队列: each element is a copy of exactly the given number of bytes.
 */
public class FIFO {
    private final LinkedList<byte[]> list = new LinkedList<byte[]>();

    public synchronized void addLast(byte[] data, int size) {
        byte[] copy = new byte[size];
        System.arraycopy(data, 0, copy, 0, size);
        list.addLast(copy);
    }

    public synchronized byte[] removeHead() {
        return list.isEmpty() ? null : list.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    public synchronized void removeAll() {
        list.clear();
    }
}
