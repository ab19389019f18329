package com.cydebex.spot.http;

import java.util.Vector;

public class Queue<T> {

	private Vector<T> queueVector;
	private int queueSize;

	public Queue(int size) {
		queueVector = new Vector<T>();
		queueSize = size;
	}

	/**
	 * Enqueues the item to the vector. Should not exceed the size of the queue.
	 * 
	 * @param t
	 * @return false if the queue is full, else true
	 */
	public synchronized boolean enqueue(T t) {
		if (queueVector.size() >= queueSize) {
			return false;
		} else {
			queueVector.addElement(t);
			return true;
		}
	}

	/**
	 * 
	 * @return returns the next item in the queue, returns null if empty.
	 */
	public synchronized T deQueue() {
		T t = null;
		if (!queueVector.isEmpty()) {
			t = queueVector.elementAt(0);
			queueVector.removeElementAt(0);
		}
		return t;
	}

	public boolean isEmpty() {
		return queueVector.isEmpty();
	}

	public void emptyQueue() {
		if (queueVector != null)
			queueVector.removeAllElements();
	}

	public int size() {
		if (queueVector != null)
			return queueVector.size();
		else
			return 0;

	}

	public void setQueue(Vector<T> list) {
		queueVector = list;
	}
}
