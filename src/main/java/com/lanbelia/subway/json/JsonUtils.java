/*
 * Turns JSON text from the server into model objects: comment lists, radio entries, a boolean flag
 * and online-user counts. Each method parses the text, copies named keys into a new model object,
 * and on any JSONException prints the stack trace and returns whatever it had built so far.
 */
package com.lanbelia.subway.json;

import com.lanbelia.subway.model.Comment;
import com.lanbelia.subway.model.OnlineNumber;
import com.lanbelia.subway.model.RadioInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	 
	/**
	 * 从Json串中获取留言信息
	 * @param szJson
	 * @return
	 */
	public static ArrayList<Comment> getComments(String szJson)
	{
		// The list is created before parsing, so malformed text yields an empty list rather than
		// null, and a failure partway through the array keeps the items already added.
		ArrayList<Comment> retVal = new ArrayList<Comment>();
		try {
			JSONArray ar = new JSONArray(szJson);
			JSONObject obj;
			
			for(int i = 0, count = ar.length(); i < count; i++)
			{
				obj = ar.getJSONObject(i);
				Comment comment = new Comment();
				// getLong and getString throw when a key is absent, which ends the loop at that
				// element; for example, if item 2 of 5 lacks cid, only items 0 and 1 are returned.
				comment._id = obj.getLong("cid");
				comment.content = obj.getString("content");
				comment.mobile = obj.getString("mobile");
				comment.platform = obj.getString("platform");
				comment.submit_time = obj.getString("submitTime");
				retVal.add(comment);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		} 

		return retVal;
	}
	
	/**
	 * 从Json串中获取结果信息
	 * @param szJson
	 * @return
	 */
	public static boolean getResponseResult(String szJson)
	{
		// Defaults to false, so unparsable text or a missing flag key reads as failure.
		boolean result = false;
		try {
			JSONObject ar = new JSONObject(szJson);
			result = ar.getBoolean("flag");		
		} catch (final JSONException e) {
			e.printStackTrace();
		} 

		return result;
	}
	
	/**
	 * 从Json串中获取电台信息
	 * @param szJson
	 * @return
	 */
	public static ArrayList<RadioInfo> getRadioInfo(String szJson)
	{
		ArrayList<RadioInfo> retVal = new ArrayList<RadioInfo>();
		try {
			JSONArray ar = new JSONArray(szJson);
			JSONObject obj;
			
			for(int i = 0, count = ar.length(); i < count; i++)
			{
				obj = ar.getJSONObject(i);
				RadioInfo radioInfo = new RadioInfo();
				radioInfo.channelName = obj.getString("channelName");
				
				radioInfo.channelType = obj.getInt("channelType");
				
				
				// optString returns an empty string instead of throwing when cid or author is
				// missing, while every other key is required.
				radioInfo.cid = obj.optString("cid");
				
				radioInfo.dayOfYear= obj.getString("dayOfYear");
				
				radioInfo.startTime= obj.getString("startTime");
				
				radioInfo.endTime = obj.getString("endTime");
				
				radioInfo.imageAddress = obj.getString("imageAddr");
				
				radioInfo.author = obj.optString("author");
				
				retVal.add(radioInfo);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		} 

		return retVal;
	}
	
	/**
	 * 从Json串中获取OnlineNumber
	 * @param szJson
	 * @return
	 */
	public static OnlineNumber getOnlineNumber(String szJson)
	{
		// Any count not read before a parse error stays 0, and the returned object is never null.
		OnlineNumber retVal = new OnlineNumber();
		try {
			JSONObject obj = new JSONObject(szJson);
			retVal.androidCount = obj.getInt("androidCount");
			retVal.iphoneCount = obj.getInt("iphoneCount");
			retVal.onlineCount = obj.getInt("onlineCount");
			retVal.symbianv3Count = obj.getInt("symbianv3Count");
			retVal.symbianv5Count = obj.getInt("symbianv5Count");
		} catch (final JSONException e) {
			e.printStackTrace();
		} 

		return retVal;
	}
}
