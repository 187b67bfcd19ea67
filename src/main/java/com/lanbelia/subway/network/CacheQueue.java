/*
 * A FIFO of pending requests shared between threads, in which every method locks the queue object.
 * pushRequest appends an item and wakes one waiting thread, and popRequest blocks until an item
 * exists and then removes the oldest.
 */
package com.lanbelia.subway.network;

import java.util.LinkedList;

public class CacheQueue
{
	private LinkedList<Object> queue = new LinkedList<Object>();
	
	public synchronized boolean isEmpty()
	{
		return (queue.size() == 0);
	}
	
	public synchronized int countPending()
	{
		return queue.size();
	}
	
	public synchronized void clearPendingRequest()
	{
		queue.clear();
	}
	
	public synchronized void pushRequest(Object message)
	{
		queue.addLast(message);
		notify();
	}
	
	public synchronized Object popRequest(long timeOut)throws InterruptedException
	{
		// A loop rather than an if, because wait can return before an item has arrived.
		while(queue.size() <= 0)
		{
			try 
			{
				wait();
			} 
			catch (InterruptedException e)
			{
				throw e;
			}
		}
		
		return queue.removeFirst();
	}
	
	public synchronized Object peekFirstRequest()
	{
		return (queue.size() > 0)? queue.getFirst(): null;
	}	
}
