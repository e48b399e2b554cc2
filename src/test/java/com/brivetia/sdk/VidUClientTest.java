/*
 * Runs VidUClient against a local VidUService started fresh for each test, and against a bare JDK
 * HTTP server for replies the service never gives. The first test walks every call in order. It
 * registers, logs in, browses, and creates, uploads, commits and downloads a story, then changes
 * the password. Others check a noon timestamp, progress on a download of unknown length, and the
 * HTTP reason phrases carried by VidUClientException.
 */
package com.brivetia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.brivetia.service.VidUService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VidUClientTest {

	private VidUService service;
	private VidUClient client;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the system pick a free port, and getUrl reports it. The 60 comes back as the
		// quota's maximum story length.
		service = new VidUService(0, new File("stubs/vidu-service/data"), 60);
		// The token starts empty; register and login store the one they receive.
		client = new VidUClient(service.getUrl(), "");
	}

	@After
	public void stopService() {
		service.stop();
	}

	private interface Call {
		void run() throws Exception;
	}

	/** The reason phrase of the VidUClientException the call ends in, or null. */
	private static String reasonOf(Call call) throws Exception {
		try {
			call.run();
		} catch (VidUClientException e) {
			return e.getReasonPhrase();
		}
		return null;
	}

	@Test
	public void everyCallWorksAgainstTheService() throws Exception {
		String token = client.register("ann@mail.example", "secret1", "Ann", "Lee");
		assertEquals(token, client.getAuthToken());
		// Each login issues a fresh token, different from the one register gave.
		assertNotEquals(token, client.login("ann@mail.example", "secret1"));
		assertEquals("ann@mail.example", client.getUserDetails().getEmail());
		assertEquals("ann@mail.example", client.updateUserDetail("Anne", "Lee").getEmail());
		assertEquals(60, client.getUserQuota().getMaxStoryLength());

		JSONArray packages = client.browseGallery().getJSONArray("packages");
		assertEquals("halloween", packages.getJSONObject(0).getString("packageName"));
		assertEquals("premium_package_halloween", packages.getJSONObject(0).getString("sku"));
		// The second package has no SKU, and getString turns a JSON null into the text "null".
		assertEquals("null", packages.getJSONObject(1).getString("sku"));
		JSONObject sea = client.browsePackage("sea");
		assertEquals(2, sea.getJSONArray("items").length());
		// An unknown package gives null rather than an exception.
		assertNull(client.browsePackage("nothing"));

		String story = client.createStory("Trip", "At sea");
		assertEquals("Boat trip", client.updateStory(story, "Boat trip", "At sea").getName());
		assertEquals(StoryDetails.STATUS_CREATED, client.getStoryDetails(story).getStatus());
		byte[] video = new byte[500000];
		// A fixed seed makes the 500,000 bytes the same on every run.
		new Random(1).nextBytes(video);
		File source = File.createTempFile("video", ".mp4");
		Files.write(source.toPath(), video);
		final int[] progress = new int[1];
		IProgressMonitor monitor = new IProgressMonitor() {
			public void setProgress(int p) {
				progress[0] = p;
			}

			public int getProgress() {
				return progress[0];
			}
		};
		client.upload(story, source, monitor);
		// The monitor must end at exactly 100 once the upload completes.
		assertEquals(100, progress[0]);
		StoryDetails committed = client.commitStory(story);
		assertEquals(StoryDetails.STATUS_COMMITTED, committed.getStatus());
		assertEquals(1, client.getUserStories().length);
		File copy = File.createTempFile("copy", ".mp4");
		client.download(committed.getMediaUrl(), copy, monitor);
		// The committed media URL must return the uploaded bytes unchanged.
		assertArrayEquals(video, Files.readAllBytes(copy.toPath()));

		String old = client.getAuthToken();
		// Changing the password issues a new token. The old one is then refused with Forbidden,
		// while the client keeps working on its new token.
		assertNotEquals(old, client.changePassword("secret1", "secret2"));
		assertEquals("Forbidden", reasonOf(() -> new VidUClient(service.getUrl(), old).getUserQuota()));
		assertEquals(60, client.getUserQuota().getMaxStoryLength());
	}

	@Test
	public void aStoryFromNoonAndADownloadOfUnknownLengthReadRight() throws Exception {
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", ex -> {
			// Paths under /rest get one fixed story whose creation time is 12:30. Anything else
			// gets 3000 zero bytes.
			byte[] body = ex.getRequestURI().getPath().startsWith("/rest") ? ("{\"storyToken\":\"t\",\"name\":\"n\",\"description\":\"\","
					+ "\"storyUrl\":\"u\",\"thumbnailUrl\":\"u\",\"mediaUrl\":\"u\",\"status\":1,\"created\":\"2026-12-13T12:30:00\"}").getBytes() : new byte[3000];
			ex.sendResponseHeaders(200, 0); // chunked, so no length is sent
			ex.getResponseBody().write(body);
			ex.close();
		});
		other.start();
		try {
			VidUClient noon = new VidUClient("http://127.0.0.1:" + other.getAddress().getPort(), "t");
			Calendar created = Calendar.getInstance();
			created.setTime(noon.getStoryDetails("t").getCreated());
			// HOUR_OF_DAY 12 shows the time is read on the 24-hour clock in the local zone.
			assertEquals(12, created.get(Calendar.HOUR_OF_DAY));

			final int[] lowest = { 0 };
			File copy = File.createTempFile("copy", ".mp4");
			// The monitor keeps the lowest value it is given. Without a content length, progress
			// must never drop below 0, and the file must still be written whole.
			noon.download(noon.getServiceUrl() + "/media/t", copy, new IProgressMonitor() {
				public void setProgress(int p) {
					lowest[0] = Math.min(lowest[0], p);
				}

				public int getProgress() {
					return lowest[0];
				}
			});
			assertEquals(3000, copy.length());
			assertEquals(0, lowest[0]);
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void failedCallsCarryTheServiceReason() throws Exception {
		client.register("bob@mail.example", "secret1", "Bob", "Roe");
		// A second registration with the same email gives Conflict, a wrong password gives
		// Unauthorized, and an unknown token gives Forbidden.
		assertEquals("Conflict", reasonOf(() -> client.register("bob@mail.example", "other12", "B", "R")));
		assertEquals("Unauthorized", reasonOf(() -> client.login("bob@mail.example", "wrong12")));
		assertEquals("Forbidden", reasonOf(() -> new VidUClient(service.getUrl(), "unknown").getUserDetails()));

		String story = client.createStory("Twice", "");
		File source = File.createTempFile("video", ".mp4");
		Files.write(source.toPath(), new byte[1000]);
		IProgressMonitor monitor = new IProgressMonitor() {
			public void setProgress(int p) {
			}

			public int getProgress() {
				return 0;
			}
		};
		// The first upload of the 1000 bytes succeeds.
		client.upload(story, source, monitor);
		// the service holds 1000 bytes now, so a part at offset 0 does not fit
		assertEquals("Conflict", reasonOf(() -> client.upload(story, source, monitor)));
	}
}
