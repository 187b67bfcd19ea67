/*
 * Unit tests of the parsing and version rules, run on Robolectric only for a Context and the
 * default preferences, with no server. They pin down how JsonUtils drops items and defaults
 * fields, which XML ParserUtils accepts, and how needUpdate chooses and stores the notice code.
 */
package com.lanbelia.subway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanbelia.subway.json.JsonUtils;
import com.lanbelia.subway.model.APKVersionInfo;
import com.lanbelia.subway.model.Comment;
import com.lanbelia.subway.model.OnlineNumber;
import com.lanbelia.subway.model.RadioInfo;
import com.lanbelia.subway.utils.ParserUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsing and version rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void jsonKeepsItemsBeforeABadOneAndDefaults() {
		// The second item lacks mobile, platform and submitTime; a size of 1 means parsing stops
		// at the first bad item, so the valid third item after it is dropped too.
		ArrayList<Comment> comments = JsonUtils.getComments("[{\"cid\":1,\"content\":\"a\",\"mobile\":\"1\","
				+ "\"platform\":\"android\",\"submitTime\":\"t\"},{\"cid\":2,\"content\":\"b\"},"
				+ "{\"cid\":3,\"content\":\"c\",\"mobile\":\"3\",\"platform\":\"android\",\"submitTime\":\"t\"}]");
		assertEquals(1, comments.size());
		assertEquals("a", comments.get(0).content);
		assertEquals(0, JsonUtils.getComments("not json").size());

		// The first item has no cid or author yet is kept, with both defaulted to empty, while the
		// second, lacking channelName and the rest, is dropped.
		ArrayList<RadioInfo> radio = JsonUtils.getRadioInfo("[{\"channelName\":\"c\",\"channelType\":1,"
				+ "\"dayOfYear\":\"1\",\"startTime\":\"s\",\"endTime\":\"e\",\"imageAddr\":\"i\"},{\"channelType\":1}]");
		assertEquals(1, radio.size());
		assertEquals("", radio.get(0).cid);
		assertEquals("", radio.get(0).author);

		// A wrongly typed field does not drop the object: androidCount still reads 3, but
		// onlineCount, listed after the bad iphoneCount, comes back 0.
		OnlineNumber online = JsonUtils.getOnlineNumber("{\"androidCount\":3,\"iphoneCount\":\"x\",\"onlineCount\":9}");
		assertEquals(3, online.androidCount);
		assertEquals(0, online.onlineCount);

		// Only a boolean true flag counts as success; a string value or a missing flag reads
		// false.
		assertTrue(JsonUtils.getResponseResult("{\"flag\":true}"));
		assertFalse(JsonUtils.getResponseResult("{\"flag\":\"maybe\"}"));
		assertFalse(JsonUtils.getResponseResult("{}"));
	}

	private static APKVersionInfo parse(String xml) {
		return ParserUtils.parse(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void versionInfoReadsFirstAndroid15Only() {
		// Only the first android15 element is read, so the later curVersion of 9 is ignored, and
		// an unknown element such as extra is skipped.
		APKVersionInfo info = parse("<v>\n<android15>\n <curVersion>4</curVersion>\n <supportVersion>2</supportVersion>\n"
				+ " <address>http://h/f.apk</address>\n <extra/>\n</android15><android15><curVersion>9</curVersion></android15></v>");
		assertEquals(4, info.curVersion);
		assertEquals(2, info.supportVersion);
		assertEquals("http://h/f.apk", info.address);
		// Whitespace around a number, a missing android15 element and a DOCTYPE with an entity
		// each make parse return null.
		assertNull(parse("<v><android15><curVersion> 4</curVersion></android15></v>"));
		assertNull(parse("<v><android16/></v>"));
		assertNull(parse("<!DOCTYPE v [<!ENTITY e \"4\">]><v><android15><curVersion>&e;</curVersion></android15></v>"));
	}

	private static APKVersionInfo version(int cur, int support) {
		APKVersionInfo info = new APKVersionInfo();
		info.curVersion = cur;
		info.supportVersion = support;
		return info;
	}

	@Test
	public void needUpdateStoresTheNotice() {
		Context context = RuntimeEnvironment.getApplication();
		// The installed version code is 1 (the manifest's).
		assertTrue(ParserUtils.needUpdate(context, version(3, 2)));
		// Installed 1 is below supportVersion 2, so the notice is 2; with support 1 but current 3
		// it is 1; with current 1 nothing is newer, so it is 0.
		assertEquals(2, PreferencesSettings.isUpdateNotifyEnabled(context));
		assertTrue(ParserUtils.needUpdate(context, version(3, 1)));
		assertEquals(1, PreferencesSettings.isUpdateNotifyEnabled(context));
		assertFalse(ParserUtils.needUpdate(context, version(1, 1)));
		assertEquals(0, PreferencesSettings.isUpdateNotifyEnabled(context));
		// Once version 3 is downloaded, the check stops early and leaves the notice as it is.
		PreferencesSettings.setUpdateNotifyEnabled(context, 1);
		PreferencesSettings.setLocalPackageVersionCode(context, 3);
		assertFalse(ParserUtils.needUpdate(context, version(3, 2)));
		assertEquals(1, PreferencesSettings.isUpdateNotifyEnabled(context));
	}
}
