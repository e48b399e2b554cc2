package com.brivetia.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File upload
 * 
 */
class Uploader {

	/**
	 * 192 KB is sent per request; uploadFilePart reads exactly this many 1 KB buffers, so the two
	 * must stay in step.
	 */
	private final long CHUNK_SIZE_KB = 192; // upload 192 kbyte at time
	private final int MAX_ATTEMPTS = 5; // maximum attempts to upload a part
										// before give up
	private final int TIMEOUT_BETWEEN_ATTEMPTS_MS = 5000;
	private final int KB = 1024;
	private File file;
	private URL uploadUrl;
	private String storyToken;
	private String authToken;

	public Uploader(File file, URL uploadUrl, String storyToken, String authToken) {
		this.file = file;
		this.uploadUrl = uploadUrl;
		this.storyToken = storyToken;
		this.authToken = authToken;
	}

	/**
	 * This method open upload {@link HttpURLConnection upload Connection} and
	 * write the file to server.
	 * 
	 * @param progressMonitor
	 * @throws VidUClientException
	 */
	public void run(IProgressMonitor progressMonitor) throws IOException, VidUClientException {

		if (!file.exists()) {
			Log.w(getClass().getSimpleName(), "file does not exist: " + file.getAbsolutePath());
			return;
		}

		FileInputStream fileStream = null;
		long fileSize = file.length();
		Log.i("Uploading file", file.getAbsolutePath() + ", size=" + fileSize);

		// Ceiling division: a 500000 byte file with 196608 byte chunks gives 2 full parts plus a
		// remainder, so 3 parts; an empty file gives 0 parts.
		long chunkSize = CHUNK_SIZE_KB * KB;
		long totalParts = fileSize / chunkSize + (fileSize % chunkSize > 0 ? 1 : 0);
		long offset = 0;
		for (int part = 0; part < totalParts; part++) {

			// Reports the share of parts started, so a 3 part upload shows 0, 33 and 66 before the
			// final 100.
			progressMonitor.setProgress((int) (part * 100 / totalParts));

			/* prepare chunk to stream */
			for (int attempt = 1;; attempt++) {

				IOException ex = null;

				try {
					// A null stream means either the first part or a retry; reopening and skipping
					// to offset resumes after the last part the server accepted.
					if (fileStream == null) {
						Log.v(getClass().getSimpleName(), "create file stream at offset=" + offset);
						fileStream = new FileInputStream(file);
						fileStream.skip(offset);
					}

					Log.v(getClass().getSimpleName(), "uploadFilePart, attempt=" + attempt + ", fileName="
							+ file.getName() + ", fileSize=" + fileSize + ", offset=" + offset);

					long bytesUploaded = uploadFilePart(uploadUrl, file.getName(), fileStream, fileSize, offset,
							storyToken, authToken);
					// Offset advances only after a 200 response, so a failed part is resent from
					// the same position.
					offset += bytesUploaded;
					break; // get back to main cycle, one part has been
							// loaded.

				} catch (VidUClientException e) {
					fileStream.close();
					throw e;
				} catch (IOException e) {
					// on fail reset stream and try to resume from offset
					ex = e;
				}

				// The failed attempt's stream is closed before a retry reopens it, and before giving up.
				if (fileStream != null) {
					fileStream.close();
				}

				// After the fifth failure the last IOException is rethrown; a VidUClientException
				// from a non 200 reply is not retried and escapes at once.
				if (attempt >= MAX_ATTEMPTS) {
					// no more attempts, stop trying to upload this file
					throw ex;
				}

				Log.v(getClass().getSimpleName(), "failed to upload file part, reset fileStream and try again");
				// Dropping the stream forces a reopen at the confirmed offset, because the failed
				// attempt may already have consumed bytes from it.
				fileStream = null;
				try {
					Thread.sleep(TIMEOUT_BETWEEN_ATTEMPTS_MS);
				} catch (InterruptedException e) {
				}
			}
		}
		// an empty file has no parts, so no stream was opened
		if (fileStream != null) {
			fileStream.close();
		}
		progressMonitor.setProgress(100);
	}

	/**
	 * This method append a chunk of data in an existing Upload connection
	 * 
	 * @param serviceURI
	 *            the URL instance that contains the destination url
	 * @param fileName
	 *            the file name, it will be the original name
	 * @param fileStream
	 *            the open {@link FileInputStream} of the file to upload
	 * @param fileSize
	 *            the full file size of the file to upload
	 * @param offset
	 *            the existing data bytes copied into upload connection
	 * @throws VidUClientException
	 * @throws IOException
	 */
	private long uploadFilePart(URL serviceURI, String fileName, FileInputStream fileStream, long fileSize,
			long offset, String storyToken, String authToken) throws IOException, VidUClientException {

		HttpURLConnection conn = null;
		OutputStream out = null;
		// Each part gets its own connection; the server matches parts only through the headers
		// below.
		conn = (HttpURLConnection) serviceURI.openConnection();

		try {
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty(VidUClient.X_VIDU_FILENAME, fileName);
			// File size and offset headers let the server place this chunk; offset must equal the
			// bytes already accepted.
			conn.addRequestProperty(VidUClient.X_VIDU_FILESIZE, String.valueOf(fileSize));
			conn.addRequestProperty(VidUClient.X_VIDU_OFFSET, String.valueOf(offset));
			conn.addRequestProperty(VidUClient.X_VIDU_AUTHTOKEN, authToken);
			conn.addRequestProperty(VidUClient.X_VIDU_STORYTOKEN, storyToken);

			out = conn.getOutputStream();

			long bytesSent = 0;

			byte[] buffer = new byte[KB];
			// Reads up to CHUNK_SIZE_KB buffers; a short read near end of file still counts as one
			// buffer, so a part may carry less than a full chunk.
			for (int b = 0; b < CHUNK_SIZE_KB; b++) {
				int n = fileStream.read(buffer, 0, buffer.length);
				if (n < 0)
					break;

				bytesSent += n;

				out.write(buffer, 0, n);
				out.flush();
			}

			/* close output stream */
			out.close();

			int serverResponseCode = conn.getResponseCode();
			String serverResponseMessage = conn.getResponseMessage();

			Log.i("uploadFilePart: Server Response", serverResponseCode + " " + serverResponseMessage);

			if (serverResponseCode != 200) {
				throw new VidUClientException(serverResponseCode, serverResponseMessage);
			}

			// The caller adds this count to its offset, so it must be the exact number of bytes
			// written.
			return bytesSent;

		} finally {
			conn.disconnect();
		}
	}
}
