/*
 * Builds a card-query request string with kapId as its transactionId.
 */
package com.lanbelia.subway.json;

public class JsonParams {
	
	// 构造查询卡信息sample request参数列表
	public static String getSampleParams(String kapId){
		return "{type:cardProResult,"+
		"transactionId:"+
		kapId+"}";
	}
}
