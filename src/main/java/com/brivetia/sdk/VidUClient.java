/*
 * Wraps the service's REST API. Each public call appends an endpoint path to serviceUrl and sends
 * its parameters through get or post, both of which end in executeRequest; it then maps the JSON
 * body to a token, UserDetails, UserQuota or StoryDetails. The authToken field is the shared
 * state: executeRequest, download and Uploader each send it as the X-VidU-AuthToken header, and
 * login, register and changePassword replace it with the token the server returns. A non-200 reply
 * becomes VidUClientException, and a missing field or bad date becomes RuntimeException, except in
 * the two gallery calls, which print any failure and return null.
 */
package com.brivetia.sdk;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VidUClient {

	/**
	 * These keys serve both as form or query parameter names in requests and as field names read
	 * from JSON replies, so each must match the server's spelling exactly.
	 */
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String AUTH_TOKEN = "authToken";
	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String CURRENT_PASSWORD = "currentPassword";
	private static final String NEW_PASSWORD = "newPassword";
	private static final String STORY_TOKEN = "storyToken";
	private static final String PAGE = "page";
	private static final String SIZE = "size";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String STATUS = "status";
	private static final String USERNAME = "username";
	private static final String STORIES = "stories";
	private static final String THUMBNAIL_URL = "thumbnailUrl";
	private static final String STORY_URL = "storyUrl";
	private static final String MEDIA_URL = "mediaUrl";
	private static final String CREATED = "created";
	private static final String MAX_STORY_LENGTH = "maxStoryLength";

	/**
	 * These are package-private because Uploader sends the same headers with every file part it
	 * posts.
	 */
	static final String X_VIDU_FILENAME = "X-VidU-FileName";
	static final String X_VIDU_FILESIZE = "X-VidU-FileSize";
	static final String X_VIDU_OFFSET = "X-VidU-Offset";
	static final String X_VIDU_AUTHTOKEN = "X-VidU-AuthToken";
	static final String X_VIDU_STORYTOKEN = "X-VidU-StoryToken";

	/**
	 * Parses the created field of every story; HH is the 24 hour field. SimpleDateFormat is not
	 * thread safe, so this instance, shared by all clients, is used under its own lock.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	/**
	 * Every endpoint is appended as "/rest/...", so a trailing slash here would put a double slash
	 * into each URL.
	 */
	private String serviceUrl;
	/**
	 * Holds whatever the constructor was given until login, register or changePassword overwrites
	 * it with the server's token.
	 */
	private String authToken;
	JSONArray packages;

	public VidUClient(String serviceUrl, String authToken) {
		this.serviceUrl = serviceUrl;
		this.authToken = authToken;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public String getAuthToken() {
		return authToken;
	}

	/**
	 * Posts the credentials as a form body, so they are not part of the URL. It stores the
	 * returned token in authToken and returns it, so later calls on this client authenticate with
	 * it; a reply without authToken throws RuntimeException.
	 */
	public String login(String email, String password)
			throws VidUClientException, IOException
	{
		String url = serviceUrl + "/rest/Login";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(EMAIL, email));
		nameValuePairs.add(new BasicNameValuePair(PASSWORD, password));

		String response = post(url, nameValuePairs);

		try {
			return authToken = parseJson(response).getString(AUTH_TOKEN);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Follows the same flow as login against Login/Register, with first and last name added; the
	 * new account's token replaces the current one.
	 */
	public String register(String email, String password, String firstName, String lastName)
			throws IOException, VidUClientException {

		String url = serviceUrl + "/rest/Login/Register";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(EMAIL, email));
		nameValuePairs.add(new BasicNameValuePair(PASSWORD, password));
		nameValuePairs.add(new BasicNameValuePair(FIRST_NAME, firstName));
		nameValuePairs.add(new BasicNameValuePair(LAST_NAME, lastName));

		String response = post(url, nameValuePairs);

		try {
			return authToken = parseJson(response).getString(AUTH_TOKEN);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the parsed Gallery reply, or null if the request fails, the status is not 200 or the
	 * body is not a JSON object. Failures are only printed, so callers must check for null.
	 */
	public JSONObject browseGallery() {
		JSONObject jso = null;
		String url = serviceUrl + "/rest/Gallery";

		try {
			String response = get(url, null);
			jso = parseJson(response);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VidUClientException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jso;
	}

	/**
	 * Has the same null-on-failure contract as browseGallery. For example, a package named "My
	 * Pack" is requested as /rest/Gallery/Package/My%20Pack; an encoding failure is an IOException
	 * and also yields null.
	 */
	public JSONObject browsePackage(String package_name) {
		JSONObject jso = null;
		String url;
		try {
			// The package name is one path segment, so spaces become %20, not +.
			url = serviceUrl + "/rest/Gallery/Package/" + URLEncoder.encode(package_name, "UTF-8").replace("+", "%20");
			String response = get(url, null);
			jso = parseJson(response);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VidUClientException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jso;
	}

	/**
	 * GETs Account with only the auth header. A reply missing email, username, firstName or
	 * lastName throws RuntimeException.
	 */
	public UserDetails getUserDetails() throws IOException, VidUClientException {

		String url = serviceUrl + "/rest/Account";
		String response = get(url, null);

		try {
			JSONObject jsonObject = parseJson(response);
			return createUserDetails(jsonObject);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * GETs Account/Quota; the reply must carry maxStoryLength as a number.
	 */
	public UserQuota getUserQuota() throws IOException, VidUClientException {

		String url = serviceUrl + "/rest/Account/Quota";
		String response = get(url, null);

		try {
			JSONObject jsonObject = parseJson(response);
			return createUserQuota(jsonObject);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Throws JSONException when maxStoryLength is absent or cannot be read as an int; the callers
	 * wrap it as RuntimeException.
	 */
	private UserQuota createUserQuota(JSONObject jsonObject) throws JSONException {

		int maxStoryLength = jsonObject.getInt(MAX_STORY_LENGTH);

		return new UserQuota(maxStoryLength);
	}

	/**
	 * Returns the account as the server reports it after the change, not the values that were
	 * sent.
	 */
	public UserDetails updateUserDetail(String firstName, String lastName) throws IOException, VidUClientException {

		String url = serviceUrl + "/rest/Account/Update";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(FIRST_NAME, firstName));
		nameValuePairs.add(new BasicNameValuePair(LAST_NAME, lastName));

		String response = post(url, nameValuePairs);

		try {
			JSONObject jsonObject = parseJson(response);
			return createUserDetails(jsonObject);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The arguments go in the order firstName, lastName, email, username, which differs from the
	 * order the fields are read.
	 */
	private UserDetails createUserDetails(JSONObject jsonObject) throws JSONException {
		String email = jsonObject.getString(EMAIL);
		String username = jsonObject.getString(USERNAME);
		String firstName = jsonObject.getString(FIRST_NAME);
		String lastName = jsonObject.getString(LAST_NAME);

		return new UserDetails(firstName, lastName, email, username);
	}

	/**
	 * The server answers with a fresh token, which replaces the stored one just as login does, so
	 * requests after the change use it.
	 */
	public String changePassword(String currentPassword, String newPassword)
			throws IOException, VidUClientException {

		String url = serviceUrl + "/rest/Account/ChangePassword";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(CURRENT_PASSWORD, currentPassword));
		nameValuePairs.add(new BasicNameValuePair(NEW_PASSWORD, newPassword));

		String response = post(url, nameValuePairs);

		try {
			return authToken = parseJson(response).getString(AUTH_TOKEN);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Sends the token as a query parameter, as in /rest/Stories/Details?storyToken=abc. A created
	 * value that does not parse also surfaces as RuntimeException.
	 */
	public StoryDetails getStoryDetails(String storyToken) throws IOException, VidUClientException {

		String url = serviceUrl + "/rest/Stories/Details";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(STORY_TOKEN, storyToken));

		String response = get(url, nameValuePairs);

		try {
			JSONObject jsonObject = parseJson(response);
			return createStoryDetails(jsonObject);

		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage(), e);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns only the new story's token; upload, updateStory, commitStory and getStoryDetails all
	 * take this token to address the story.
	 */
	public String createStory(String name, String description) 
			throws IOException, VidUClientException
	{
		String url = serviceUrl + "/rest/Stories/Create";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(NAME, name));
		nameValuePairs.add(new BasicNameValuePair(DESCRIPTION, description));

		String response = post(url, nameValuePairs);

		try {
			return parseJson(response).getString(STORY_TOKEN);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the story as stored after the update, parsed from the reply.
	 */
	public StoryDetails updateStory(String storyToken, String name, String description)
			throws IOException, VidUClientException {

		String url = serviceUrl + "/rest/Stories/Update";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(STORY_TOKEN, storyToken));
		nameValuePairs.add(new BasicNameValuePair(NAME, name));
		nameValuePairs.add(new BasicNameValuePair(DESCRIPTION, description));

		String response = post(url, nameValuePairs);

		try {
			JSONObject jsonObject = parseJson(response);
			return createStoryDetails(jsonObject);

		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage(), e);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Posts only the token and returns the story's details from the reply; its status field holds
	 * one of the StoryDetails status codes.
	 */
	public StoryDetails commitStory(String storyToken) throws IOException, VidUClientException {

		String url = serviceUrl + "/rest/Stories/Commit";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(STORY_TOKEN, storyToken));

		String response = post(url, nameValuePairs);

		try {
			JSONObject jsonObject = parseJson(response);
			return createStoryDetails(jsonObject);

		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage(), e);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Asks for page 0 with size 500 and makes no further request, so only what the server puts on
	 * that one page is returned. Each entry of the stories array maps to one element in the same
	 * order, and an empty array gives an empty result.
	 */
	public StoryDetails[] getUserStories() throws IOException, VidUClientException {

		String url = serviceUrl + "/rest/Stories";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(PAGE, "0"));
		nameValuePairs.add(new BasicNameValuePair(SIZE, "500"));

		String response = get(url, nameValuePairs);

		try {
			JSONArray jsonStories = parseJson(response).getJSONArray(STORIES);
			StoryDetails[] stories = new StoryDetails[jsonStories.length()];

			for (int i = 0; i < stories.length; i++) {
				stories[i] = createStoryDetails(jsonStories.getJSONObject(i));
			}

			return stories;

		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage(), e);

		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Every field read here is required. If one is missing, getString or getInt throws, so a
	 * single incomplete story fails a whole getUserStories call.
	 */
	private StoryDetails createStoryDetails(JSONObject jsonObject) throws JSONException, ParseException {

		String storyToken = jsonObject.getString(STORY_TOKEN);
		String name = jsonObject.getString(NAME);
		String description = jsonObject.getString(DESCRIPTION);
		String storyUrl = jsonObject.getString(STORY_URL);
		String thumbnailUrl = jsonObject.getString(THUMBNAIL_URL);
		String mediaUrl = jsonObject.getString(MEDIA_URL);
		int status = jsonObject.getInt(STATUS);
		// A created value not in the yyyy-MM-dd'T'HH:mm:ss form raises ParseException, which
		// callers wrap as a RuntimeException.
		java.util.Date created;
		synchronized (dateFormat) {
			created = dateFormat.parse(jsonObject.getString(CREATED));
		}

		return new StoryDetails(storyToken, name, description, storyUrl, thumbnailUrl, mediaUrl, status, created);
	}

	/**
	 * A new Uploader is built per call with the token current at that moment. It runs on the
	 * calling thread and sleeps 5 seconds between failed part attempts, so it can block for a long
	 * time. An invalid serviceUrl throws MalformedURLException here.
	 */
	public void upload(String storyToken, File file, IProgressMonitor progressMonitor)
			throws IOException, VidUClientException
	{
		String url = serviceUrl + "/rest/Upload";
		new Uploader(file, new URL(url), storyToken, authToken).run(progressMonitor);
	}

	/**
	 * The top level of the body must be a JSON object; an array or other value throws
	 * JSONException.
	 */
	public JSONObject parseJson(String jsonString) throws JSONException {

		JSONTokener tokener = new JSONTokener(jsonString);
		return new JSONObject(tokener);
	}

	/**
	 * Turns the pairs into a UTF-8 encoded query string, so page 0 and size 500 become
	 * ?page=0&size=500. A null or empty list leaves the URL unchanged.
	 */
	public String get(String url, List<NameValuePair> nameValuePairs)
			throws IOException, VidUClientException
	{
		if (nameValuePairs != null && nameValuePairs.size() > 0) {
			url += "?" + URLEncodedUtils.format(nameValuePairs, "UTF-8");
		}
		HttpGet httpget = new HttpGet(url);

		return executeRequest(httpget);
	}

	/**
	 * Sends the pairs as a UTF-8 application/x-www-form-urlencoded body.
	 */
	private String post(String url, List<NameValuePair> nameValuePairs) throws IOException, VidUClientException {

		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		return executeRequest(httppost);
	}

	/**
	 * Creates a new DefaultHttpClient for each request and sets the auth header on it. It returns
	 * the whole body with every line ending in a newline, so a body without a final newline gains
	 * one.
	 */
	private String executeRequest(HttpRequestBase httpRequest) throws IOException, VidUClientException {

		HttpClient httpclient = new DefaultHttpClient();

		/* http headers */
		httpRequest.setHeader(X_VIDU_AUTHTOKEN, authToken);

		HttpResponse response = httpclient.execute(httpRequest);

		StatusLine statusLine = response.getStatusLine();
		int serverResponseCode = statusLine.getStatusCode();
		String serverResponseMessage = statusLine.getReasonPhrase();

		android.util.Log.i("createStory: Server say", serverResponseCode + " " + serverResponseMessage);

		/*
		 * An unsuccessful HTTP request will by default throws an exception.
		 */
		if (serverResponseCode != 200) {
			// Any status other than 200, including other 2xx codes, throws here before the body is
			// read.
			throw new VidUClientException(serverResponseCode, statusLine.getReasonPhrase());
		}

		// The reader decodes with the platform default charset. The finally block closes the
		// stream even if reading fails partway.
		InputStream is = response.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			is.close();
		}

		return sb.toString();
	}

	/**
	 * Streams the reply for urlString into destination, which is created or truncated, in reads of
	 * up to 1024 bytes. No status is checked here; an error status reaches the caller as the
	 * IOException that HttpURLConnection raises from getInputStream.
	 */
	public void download(String urlString, File destination, IProgressMonitor progress) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.addRequestProperty(X_VIDU_AUTHTOKEN, authToken);

		// After connect, getContentLength returns -1 if the reply has no Content-Length or one
		// beyond int range.
		connection.connect();
		// this will be useful so that you can show a typical 0-100% progress
		// bar
		int lengthOfFile = connection.getContentLength();

		Log.d("VidUClient.download", "Length of file: " + lengthOfFile);

		// download the file
		InputStream input = new BufferedInputStream(connection.getInputStream());
		// The file is opened only after getInputStream has succeeded, so a failed request does not
		// create or truncate destination.
		OutputStream output = new FileOutputStream(destination);

		byte data[] = new byte[1024];

		// Holding total as a long keeps total * 100 exact; as an int it would overflow once total
		// passed about 21 MB.
		long total = 0;
		try {
			int count = 0;

			while ((count = input.read(data)) != -1) {
				total += count;

				// Progress is reported only when the length is known; a 2048 byte file reaches 50
				// after the first 1024 bytes.
				if (lengthOfFile > 0)
					progress.setProgress((int) ((total * 100) / lengthOfFile));

				output.write(data, 0, count);
			}
		} finally {
			// The finally block also closes the file and connection on error, but leaves the bytes
			// written so far in destination.
			output.flush();
			output.close();
			input.close();
			connection.disconnect();
		}
	}
}
