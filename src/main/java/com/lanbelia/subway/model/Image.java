/*
 * Holds an id, a url and an Android Drawable icon.
 */
package com.lanbelia.subway.model;

import android.graphics.drawable.Drawable;

public class Image 
{
	public long _id;
	public String url;
	
	public Drawable icon;
}
