/*
 * Serves download intents on the IntentService worker, one at a time in arrival order, while
 * cancel requests are also caught on the main thread in onStartCommand before they queue. A
 * request is validated, fetched over HttpURLConnection, streamed into path.part and renamed over
 * the target. Every outcome becomes a local broadcast whose action is the prefix plus the result
 * name. The cancelled set is the only state shared between the two threads.
 */
package com.meldelia.szitti;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH one intent at a time, through a temporary file that is renamed
 * onto TO_PATH when complete. Progress and results are broadcast locally; every broadcast carries
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. CANCEL is handled at once in onStartCommand.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.meldelia.szitti.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.meldelia.szitti.FileDownloader.broadcast.";
	private static final String EXTRA = "com.meldelia.szitti.extra.";

	/** Minimum time between two PROGRESS broadcasts. */
	private static final long PROGRESS_INTERVAL_MS = 250;

	/**
	 * URIs cancelled while their download runs or waits in the queue. Written on the main thread,
	 * read on the worker thread. The queued CANCEL intent clears its URI, since every download of
	 * it queued before the cancel has been handled by then.
	 */
	private final Set<String> cancelled = Collections
			.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recording the cancel here, before the intent waits in the queue, is what lets a download
		// that is already running see it at its next buffer.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null) {
				cancelled.add(uri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			if (uri != null) {
				cancelled.remove(uri);
			}
			return;
		}
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
			broadcast(intent, "ERROR", "Nothing to download");
			return;
		}
		// A cancel that arrived while this request waited in the queue ends it before any network
		// traffic.
		if (cancelled.contains(uri)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		broadcast(intent, "DOWNLOADING", null);

		File target = new File(path);
		File temp = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200–299 is reported with its code; for example, 404 gives "HTTP
			// 404 for" followed by the URI.
			if (code < 200 || code >= 300) {
				broadcast(intent, "ERROR", "HTTP " + code + " for " + uri);
				return;
			}
			String type = connection.getContentType();
			if (isRefused(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
				broadcast(intent, "ERROR", "Refused content type " + type + " for " + uri);
				return;
			}
			// getContentLengthLong gives -1 when the length is unknown; the clamp turns that into
			// a total of 0.
			long total = Math.max(connection.getContentLengthLong(), 0L);
			File dir = target.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			long done = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			// Writing to the .part file keeps a partial download from ever sitting at the target
			// path.
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					// Checked after each read of up to 8192 bytes, so a cancel stops the copy
					// within one buffer; the bytes just read are dropped.
					if (cancelled.contains(uri)) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always reports; after that
					// there is at most one PROGRESS broadcast per 250 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						progress(intent, done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Checked again after the loop, because a break and the end of the stream both leave
			// the loop the same way.
			if (cancelled.contains(uri)) {
				temp.delete();
				broadcast(intent, "CANCELLED", null);
				return;
			}
			// The final report raises total to done, so an unknown length (0) still shows done of
			// done, for example 5000 of 5000.
			progress(intent, done, Math.max(total, done));
			if (target.exists()) {
				// Removes an older copy so that after the rename only the new file is at path.
				target.delete();
			}
			if (!temp.renameTo(target)) {
				temp.delete();
				broadcast(intent, "ERROR", "Unable to write " + path);
				return;
			}
			broadcast(intent, "DOWNLOADED", null);
		} catch (IOException | RuntimeException ex) {
			// Removes whatever partial .part file was written before the failure.
			temp.delete();
			String message = ex.getMessage();
			broadcast(intent, "ERROR", message != null && message.length() > 0 ? message : ex.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * True when the media type of contentType equals a listed type, or a listed "type/*" covers it.
	 */
	private static boolean isRefused(String contentType, ArrayList<String> refused) {
		if (contentType == null || refused == null) {
			return false;
		}
		// Parameters after ";" are dropped and the case is folded, so "Audio/MPEG; charset=x"
		// becomes "audio/mpeg".
		String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
		for (String r : refused) {
			String rt = r.trim().toLowerCase(Locale.US);
			if (rt.equals(type) || (rt.endsWith("/*") && type.startsWith(rt.substring(0, rt.length() - 1)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * PROGRESS carries the bytes so far and the total, which is 0 when the length is unknown.
	 */
	private void progress(Intent request, long done, long total) {
		Intent bIntent = result(request, "PROGRESS");
		bIntent.putExtra(EXTRA + "PROGRESS_BYTES", done);
		bIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(bIntent);
	}

	private void broadcast(Intent request, String result, String errorMessage) {
		Intent bIntent = result(request, result);
		if (errorMessage != null) {
			bIntent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		}
		// Only a DOWNLOADED result passes on the request's autoplay flag and, when present, its
		// PendingIntent.
		if ("DOWNLOADED".equals(result)) {
			bIntent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			PendingIntent autoplay = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoplay != null) {
				bIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
			}
		}
		broadcastManager.sendBroadcast(bIntent);
	}

	private Intent result(Intent request, String result) {
		// The action is the broadcast prefix followed by the result name. Receivers tell requests
		// apart by the three extras copied below.
		Intent bIntent = new Intent(BROADCAST + result);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		bIntent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		bIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
				request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return bIntent;
	}
}
