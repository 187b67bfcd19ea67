package com.lanbelia.subway.network;

import static com.lanbelia.subway.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelia.subway.AppHost;
import com.lanbelia.subway.json.JsonParams;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SubwayService as its other callers use it, and the status that its handlers report. */
@RunWith(RobolectricTestRunner.class)
public class SubwayServiceTest {
	private final List<Object[]> answers = new ArrayList<>();

	@BeforeClass
	public static void server() throws Exception {
		AppHost.startStub();
	}

	private Request request(int type, Object data) {
		Request request = new Request(0, type);
		request.setData(data);
		request.addObserver((observable, result) -> {
			synchronized (answers) {
				answers.add(new Object[] { observable, request.getStatus(), result });
			}
		});
		return request;
	}

	private Object[] answerTo(Request request) throws Exception {
		Object[][] found = new Object[1][];
		await("the answer", () -> {
			synchronized (answers) {
				for (Object[] answer : answers) {
					if (answer[0] == request) {
						found[0] = answer;
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static SubwayService service() throws Exception {
		AppHost.freshProcess();
		return SubwayService.getServiceInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void postStaticInfoReportsTheDevice() throws Exception {
		SubwayService service = service();
		for (int i = 0; i < 3; i++) {
			Request request = request(6, new Object[0]);
			service.postStaticInfo(request);
			assertEquals(true, answerTo(request)[2]);
		}
		// Its connections go back to the client's pool, which holds two a server.
		Request comments = request(2, new Object[0]);
		service.getComments(comments);
		assertEquals(0, answerTo(comments)[1]);
		assertTrue(AppHost.stubLog().contains("statistic.do?doType=I&deviceId=" + AppHost.deviceId + "&platform=android"));
	}

	@Test
	public void clearPendingRequestDropsQueuedRequests() throws Exception {
		SubwayService service = service();
		service.postStaticInfo(request(6, new Object[0]));
		ServerSocket slow = new ServerSocket(0);
		// The shared thread waits on an image that does not come while two more requests queue.
		service.getIcon(request(5, new Object[] { 1L, "http://127.0.0.1:" + slow.getLocalPort() + "/slow.png" }));
		Socket held = slow.accept();
		Request dropped = request(7, new Object[] { 1 });
		service.getOnlineNumber(dropped);
		service.addComment(request(3, new Object[] { "13800138000", "never sent" }));
		service.clearPendingRequest(SubwayService.THREAD_GET_COMMENT);
		service.clearPendingRequest(SubwayService.THREAD_OTHER);
		held.close();
		slow.close();
		Request after = request(7, new Object[] { 1 });
		service.getOnlineNumber(after);
		assertEquals(0, answerTo(after)[1]);
		for (Object[] answer : answers) {
			assertFalse(answer[0] == dropped);
		}
		assertFalse(AppHost.call("request.do").contains("never sent"));
	}

	@Test
	public void statusIsZeroMinusOneOrMinusTwo() throws Exception {
		SubwayService service = service();
		Request ok = request(2, new Object[0]);
		service.getComments(ok);
		assertEquals(0, answerTo(ok)[1]);
		Request refused = request(3, new Object[] { "", "no mobile" });
		service.addComment(refused);
		assertEquals(-1, answerTo(refused)[1]);
		assertEquals(false, answerTo(refused)[2]);
		AppHost.stopStub();
		try {
			Request failed = request(2, new Object[0]);
			service.getComments(failed);
			assertEquals(-2, answerTo(failed)[1]);
			assertNull(answerTo(failed)[2]);
		} finally {
			AppHost.startStub();
		}
	}

	@Test
	public void sampleParams() {
		assertEquals("{type:cardProResult,transactionId:42}", JsonParams.getSampleParams("42"));
	}
}
