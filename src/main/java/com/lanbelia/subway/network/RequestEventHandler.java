/*
 * A worker thread that repeatedly takes a Request from the SubwayService queue selected by its
 * threadID and calls the matching SubwayServiceAgent method. It then sets the request's status and
 * passes the result to the request's observers. Type codes 1 to 7 select the call, and any other
 * type is dropped without a reply. The loop ends once running is false, which
 * SubwayService.destroy sets before interrupting the thread.
 */
package com.lanbelia.subway.network;

import com.lanbelia.subway.model.Comment;
import com.lanbelia.subway.model.Image;
import com.lanbelia.subway.model.OnlineNumber;
import com.lanbelia.subway.model.RadioInfo;

import java.net.SocketException;
import java.util.ArrayList;

public class RequestEventHandler extends Thread
{
/**
 * Subway service 
 */
	private SubwayService service = null;
/**
 * Subway service agent
 */
	private SubwayServiceAgent agent = null;
	/**
	 * handle thread id
	 */
	private int threadID = 0;
/**
 * handle thread flag
 */
	public boolean running = true;
/**
 * Constructor
 * @param service Subway service
 * @param id thread id
 */
	public RequestEventHandler(SubwayService service, int id)
	{
		this.service = service;
		// The agent is fetched once here, so the service must already hold it when the handler is
		// built, as the SubwayService constructor does before init.
		agent = service.getServiceAgent();
		threadID = id;
	}
/**
 * run while thread start
 */
	public void run()
	{
		int requestType = 0;
		
		while(running)
		{
			Request request = null;
			
			try
			{
				request = (Request)service.popRequest(threadID);
				if(request == null)
					continue;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				// An interrupt from destroy lands here, and continue re-checks running so the
				// thread exits instead of blocking again.
				continue;
			}
			
			requestType = request.getType();

			// status: 0 = ok, -1 = no data, -2 = network failure
			switch(requestType)
			{
				case 1:
					try
					{
						// Update checks send nothing back: no status is set and no observer is
						// notified, even on a socket error.
						agent.checkUpdate();
					}
					catch (SocketException e)
					{
					}
					break;
				case 2:
					try
					{
						ArrayList<Comment> list = agent.getComments();
						request.setStatus((list == null)? -1: 0);
						request.notifyObservers(list);
					}
					catch (SocketException e)
					{
						request.setStatus(-2);
						request.notifyObservers(null);
					}
					break;
				case 3:
					// The request data must be an Object[] of two Strings; any other shape throws
					// ClassCastException here, outside the try.
					Object[] params = (Object[])request.getData();
					try
					{
						boolean result = agent.addComment((String)params[0],(String)params[1]);
						request.setStatus((result)? 0: -1);
						request.notifyObservers(result);
					}
					catch (SocketException e)
					{
						request.setStatus(-2);
						request.notifyObservers(false);
					}
					break;
				case 4:
					try
					{
						ArrayList<RadioInfo> info = agent.getRadioInfo();
						request.setStatus((info == null)? -1: 0);
						request.notifyObservers(info);
					}
					catch (SocketException e)
					{
						request.setStatus(-2);
						request.notifyObservers(null);
					}
					break;
				case 5:
					params = (Object[])request.getData();
					try
					{
						Image icon = agent.getIcon((Long)params[0],(String)params[1]);
						// Status is 0 whatever image the agent returns, unlike the list cases,
						// which test for null.
						request.setStatus(0);
						request.notifyObservers(icon);
					}
					catch (SocketException e)
					{
						request.setStatus(-2);
						request.notifyObservers(null);
					}
					break;
				case 6:
					// This call has no SocketException handler and is always reported as status 0
					// with true.
					agent.postStaticInfo();
					request.setStatus(0);
					request.notifyObservers(true);
					break;
				case 7:
					params = (Object[])request.getData();
					try
					{
						OnlineNumber online = agent.getOnlineNumber((Integer)params[0]);
						request.setStatus((online != null)? 0: -1);
						request.notifyObservers(online);
					}
					catch (SocketException e)
					{
						request.setStatus(-2);
						request.notifyObservers(null);
					}
					break;
			}
		}
	}
}
