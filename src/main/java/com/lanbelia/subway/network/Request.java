/*
 * Carries one queued job's id, type, result data and status, and tells its observers when they are
 * to be notified.
 */
package com.lanbelia.subway.network;

import java.util.Observable;

/**
 * A request queued on SubwayService. RequestEventHandler runs it by its type and hands the result
 * to the observers, with the status (0 = ok, -1 = no data, -2 = network failure).
 */
public class Request extends Observable
{
	private int id;
	private int type;
	private Object data;
	/**
	 * Stays 0 until setStatus is called, which reads the same as the ok status.
	 */
	private int status;
	
	public Request(int id, int type)
	{
		this.id = id;
		this.type = type;
	}
	
	public int getType()
	{
		return type;
	}
	
	public Object getData()
	{
		return data;
	}
	
	public void setData(Object data)
	{
		this.data = data;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	@Override
	public void notifyObservers(Object data)
	{
		// Observable only notifies once it is marked changed.
		setChanged();
		super.notifyObservers(data);
	}
}
