/*
 * A LinkedBlockingDeque whose offer, add and put methods insert at the head, so poll and take,
 * which remove from the head, return the newest element first.
 */
package de.alnofen.documenthub.util;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class LifoBlockingQueue<E> extends LinkedBlockingDeque<E> {

	private static final long serialVersionUID = 20160527115100L;

	@Override
	public boolean offer(E e) {
		return super.offerFirst(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit)
			throws InterruptedException {
		return super.offerFirst(e, timeout, unit);
	}

	@Override
	public boolean add(E e) {
		return super.offerFirst(e);
	}

	@Override
	public void put(E e) throws InterruptedException {
		super.putFirst(e);
	}
}
