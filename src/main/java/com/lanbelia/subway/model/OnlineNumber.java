/*
 * Online-user counts, total and per platform, read by JsonUtils.getOnlineNumber.
 */
package com.lanbelia.subway.model;

public class OnlineNumber 
{
	public int onlineCount;
	public int iphoneCount;
	public int androidCount;
	public int symbianv3Count;
	public int symbianv5Count;
}
