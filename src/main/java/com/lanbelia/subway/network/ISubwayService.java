package com.lanbelia.subway.network;

/**
 * In SubwayService each method only queues the request. Results arrive later through the request's
 * observers.
 */
public interface ISubwayService 
{
/**
 * Init service
 */
	public void init();
/**
 * Destroy service
 */
	public void destroy();
/**
 * 检测客户端版本跟新
 * @param request
 */
	public void checkUpdate(Request request);
/**
 * 获取留言
 * @param request
 */
	public void getComments(Request request);
/**
 * 获得电台信息
 * @param request
 */
	public void getRadioInfo(Request request);
/**
 * 获得图像	
 * @param request
 */
	public void getIcon(Request request);
/**
 * 添加留言
 * @param request
 */
	public void addComment(Request request);
/**
 * 上传静态信息
 * @param request
 */
	public void postStaticInfo(Request request);
/**
 * 获得在线用户数
 * @param request
 */
	public void getOnlineNumber(Request request);
}
