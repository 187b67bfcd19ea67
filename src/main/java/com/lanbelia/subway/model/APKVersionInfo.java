/*
 * Plain holder for two version integers and an address string.
 */
package com.lanbelia.subway.model;

public class APKVersionInfo {
	public int curVersion;
	public int supportVersion;
	public String address;
}
