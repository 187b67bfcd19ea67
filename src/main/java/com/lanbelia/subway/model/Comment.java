/*
 * Message record filled by JsonUtils.getComments; shortMsg starts true.
 */
package com.lanbelia.subway.model;

public class Comment 
{
	public long _id;
	public String mobile;
	public String content;
	public String submit_time;
	public String platform;
	public boolean shortMsg = true;
}
