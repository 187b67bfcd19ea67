/*
 * A process-wide singleton that routes each Request to one of three CacheQueues: update checks,
 * comment fetches, and everything else. Construction starts one RequestEventHandler thread per
 * queue, and each thread blocks in popRequest with its own ID. Requests in one queue therefore run
 * one at a time in arrival order, while the three queues run in parallel. destroy stops all three
 * threads.
 */
package com.lanbelia.subway.network;

import android.content.Context;

public class SubwayService implements ISubwayService 
{
	/**
	 * Thread ID for APK 基本信息
	 */
	public static int THREAD_APK_BASE = 0;
	/**
	 * Thread ID for 获取留言
	 */
	public static int THREAD_GET_COMMENT = 1;
	/**
	 * Thread ID
	 */
	public static int THREAD_OTHER = 2;
	
	/**
	 * Each ID becomes one handler thread, and popRequest maps any ID other than the first two to
	 * requestQueueOther.
	 */
	private static int[] handlerIDs = {THREAD_APK_BASE, THREAD_GET_COMMENT, THREAD_OTHER};

	private static SubwayService instance = null;
	private SubwayServiceAgent agent = null;
	
	private CacheQueue requestQueueAPKBase = new CacheQueue();
	private CacheQueue requestQueueGetComment = new CacheQueue();
	private CacheQueue requestQueueOther = new CacheQueue();
	
	protected Context mContext = null;
	
	private RequestEventHandler[] requestHandler = new RequestEventHandler[handlerIDs.length];
	
	private SubwayService(Context context)
	{
		agent = SubwayServiceAgent.getInstance(context);
		mContext = context;
		init();
	}
	
	public static SubwayService getServiceInstance(Context context) 
	{
		// Later calls return the first instance, and the context they pass is ignored.
		if (instance == null) 
			instance = new SubwayService(context);
		return instance;
	}
	
	public SubwayServiceAgent getServiceAgent()
	{
		return agent;
	}

	@Override
	public void init() 
	{
		// A filled slot 0 marks the threads as started, so a second init call does not start
		// duplicate handlers.
		if (requestHandler[0] == null)
		{
			for(int i = 0; i < handlerIDs.length; i++)
			{
				requestHandler[i] = new RequestEventHandler(this, handlerIDs[i]);
				requestHandler[i].start();
			}
		}
	}
	
	public Object popRequest(int threadID) throws InterruptedException
	{
		return (threadID == THREAD_APK_BASE)? requestQueueAPKBase.popRequest(0): 
				(threadID == THREAD_GET_COMMENT)?requestQueueGetComment.popRequest(0): requestQueueOther.popRequest(0);
	}
	
	public void clearPendingRequest(int threadID)
	{
		// Only the shared "other" queue can be flushed; any other ID does nothing.
		if ((threadID == THREAD_OTHER) && (!requestQueueOther.isEmpty()))
		{
			requestQueueOther.clearPendingRequest();
		}
	}

	@Override
	public void destroy() 
	{
		for(int i = 0; i < handlerIDs.length; i++)
		{
			requestHandler[i].running = false;
			// interrupt wakes a handler blocked in wait, so it can see that running is false and
			// exit.
			requestHandler[i].interrupt();
		}
	}
	
	@Override   
	public void finalize() 
	{
		this.destroy();
	
		try
		{
			super.finalize();
		}
		catch (Throwable e)
		{
		}
	}   

	@Override
	public void checkUpdate(Request request)
	{
		requestQueueAPKBase.pushRequest(request);
	}
	
	@Override
	public void getComments(Request request)
	{
		requestQueueGetComment.pushRequest(request);
	}
	
	@Override
	public void getRadioInfo(Request request)
	{
		requestQueueOther.pushRequest(request);
	}

	@Override
	public void getIcon(Request request)
	{
		requestQueueOther.pushRequest(request);
	}

	@Override
	public void addComment(Request request) 
	{
		requestQueueOther.pushRequest(request);
	}

	@Override
	public void postStaticInfo(Request request) 
	{
		requestQueueOther.pushRequest(request);
	}

	@Override
	public void getOnlineNumber(Request request) 
	{
		requestQueueOther.pushRequest(request);
	}
}
