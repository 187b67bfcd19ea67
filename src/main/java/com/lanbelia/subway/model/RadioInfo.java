/*
 * Radio entry filled by JsonUtils.getRadioInfo; cid and author may be empty strings.
 */
package com.lanbelia.subway.model;

public class RadioInfo 
{
	public String cid;
	public int channelType;
	public String channelName;
	public String dayOfYear;
	public String startTime;
	public String endTime;
	public String imageAddress;
	public String author;
}
