/*
 * Parses an XML update descriptor into an APKVersionInfo and decides whether the installed app
 * should be upgraded. parse reads the first "android15" element's supportVersion, curVersion and
 * address children. needUpdate compares that result with the stored local version code and the
 * installed package version, and saves a notification level through PreferencesSettings as a side
 * effect.
 */
package com.lanbelia.subway.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanbelia.subway.PreferencesSettings;
import com.lanbelia.subway.model.APKVersionInfo;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParserUtils {
	public static APKVersionInfo parse(InputStream iStream) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations and entity expansion where the parser supports it
			try {
				// Parsers that lack this feature throw, and the exception is swallowed, so parsing
				// continues with only entity expansion turned off.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(iStream);
			NodeList resultNodeList = document.getElementsByTagName("android15");
			for (int i = 0, count = resultNodeList.getLength(); i < count; i++) {
				Node resultNode = resultNodeList.item(i);
				// Only the first "android15" element is read, and any later ones are ignored.
				if (resultNode.getNodeType() == Node.ELEMENT_NODE) {
					NodeList infoList = resultNode.getChildNodes();
					APKVersionInfo info = new APKVersionInfo();
					for (int j = 0, length = infoList.getLength(); j < length; j++) {
						Node innerNode = infoList.item(j);
						// Whitespace text nodes between elements have no first child, so they are
						// skipped here.
						Node firstChildNode = innerNode.getFirstChild();
						if (firstChildNode != null) {
							String key = innerNode.getNodeName();
							if ("supportVersion".equals(key)) {
								// A non-numeric value throws NumberFormatException, which is
								// caught below, so the whole parse returns null rather than a
								// partial result.
								info.supportVersion = Integer.parseInt(firstChildNode.getNodeValue());
							} else if ("curVersion".equals(key)) {
								info.curVersion = Integer.parseInt(firstChildNode.getNodeValue());
							} else if ("address".equals(key)) {
								info.address = firstChildNode.getNodeValue();
							}
						}
					}
					// Fields whose tags are absent keep whatever defaults APKVersionInfo gives
					// them.
					return info;
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Reached on any caught exception or when no android15 element exists; needUpdate
		// dereferences its argument, so callers must check for null first.
		return null;
	}

	/**
	 * 
	 * @param context
	 * @param result
	 * @return 是否需要升级
	 */
	public static boolean needUpdate(Context context, APKVersionInfo result) {
		// With a stored code of 12 and curVersion 12, this returns false and nothing is written to
		// preferences.
		if (PreferencesSettings.getLocalPackageVersionCode(context) >= result.curVersion) {
			return false;
		}

		PackageInfo info;
		boolean needUpdate = false;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
			// 0: no notice, 1: update available, 2: installed version below the supported one
			int notifyType = 0;
			// With installed 10, supportVersion 11 and curVersion 13, notifyType is 2 and the
			// method returns true; with installed 12 it is 1, still true.
			if (result.supportVersion > info.versionCode) {
				notifyType = 2;
			} else if (result.curVersion > info.versionCode) {
				notifyType = 1;
			}
			PreferencesSettings.setUpdateNotifyEnabled(context, notifyType);
			needUpdate = result.curVersion > info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// If the package lookup fails, the result stays false and the notify setting is left
		// unchanged.
		return needUpdate;
	}
}
