/*
 * Runs one pack load through the loading extension under Robolectric. It sets a root folder in the
 * cache dir and asks CmdStartLoading for level1.zip under the id level1. Then it acts as the
 * download service: it writes a two-entry zip to the destination of request 0, marks the request
 * successful and broadcasts ACTION_DOWNLOAD_COMPLETE. After idling the main looper it prints the
 * status events and the files found in root/level1.
 */
package com.ixvedor.loading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

/**
 * Plays AIR: creates the extension and its context, sets a root dir and starts loading a pack.
 * Plays the download service where Robolectric does not: places the zip and reports it finished.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingExample {
	@Test
	public void loadPack() throws Exception {
		FREContext ctx = new LoadingExtension().createContext("");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ctx.setActivity(activity);
		File root = new File(activity.getCacheDir(), "packs");
		ctx.getFunctions().get("CmdSetRootDir").call(ctx, new FREObject[]{FREObject.newObject(root.getPath())});
		ctx.getFunctions().get("CmdStartLoading").call(ctx, new FREObject[]{
				FREObject.newObject("http://localhost/level1.zip"), FREObject.newObject("level1")});

		// the download service's part
		DownloadManager dm = activity.getSystemService(DownloadManager.class);
		// Request 0 is the first one enqueued in this fresh DownloadManager, and its destination
		// is the path the extension chose for the zip.
		ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(request.getDestination().getPath()))) {
			for (String name : new String[]{"map.txt", "sprites.txt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(("content of " + name).getBytes());
			}
		}
		// Set before the broadcast so that the request already reads as successful when the
		// completion is handled.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The download id 0 matches request 0 above.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		// Delivers the queued broadcast, so the unpacking it triggers runs before the results are
		// printed.
		shadowOf(Looper.getMainLooper()).idle();

		for (String[] event : ctx.getStatusEvents()) System.out.println("status event: " + event[0]);
		File pack = new File(root, "level1");
		// list() returns null when nothing was unpacked into level1, and the sort below would then
		// throw.
		String[] files = pack.list();
		// Sorted because File.list gives no fixed order.
		Arrays.sort(files);
		for (String name : files) System.out.println("unpacked: " + new File(pack, name));
	}
}
