/*
 * Exercises the loading extension's AIR functions under Robolectric, with finish playing the
 * download service. finish writes a zip with the given entries to a request's destination and can
 * truncate it to cut bytes. It then sets the request status and broadcasts
 * ACTION_DOWNLOAD_COMPLETE for that id. Each test gets a fresh context, its DownloadManager and a
 * root folder under the cache dir. Download ids follow the order of CmdStartLoading calls from 0,
 * so a reload is request 1.
 */
package com.ixvedor.loading;

import static android.app.DownloadManager.*;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoadingExtensionTest {
	static final String URL = "http://localhost/p.zip";
	FREContext ctx;
	DownloadManager dm;
	File root;
	/**
	 * The length finish truncates the zip to; 0 leaves the zip whole.
	 */
	long cut;

	@Before
	public void setUp() {
		ctx = new LoadingExtension().createContext("");
		ctx.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		dm = ctx.getActivity().getSystemService(DownloadManager.class);
		root = new File(ctx.getActivity().getCacheDir(), "packs");
		call("CmdSetRootDir", root.getPath());
	}

	/**
	 * Wraps each value as a String FREObject or otherwise as a Boolean; any other type fails the
	 * cast.
	 */
	void call(String name, Object... v) {
		FREObject[] a = new FREObject[v.length];
		for (int i = 0; i < v.length; i++)
			a[i] = v[i] instanceof String ? FREObject.newObject((String) v[i]) : FREObject.newObject((Boolean) v[i]);
		ctx.getFunctions().get(name).call(ctx, a);
	}

	/** Plays the download service: places the zip, sets the status, reports the download finished. */
	File finish(long id, int status, String... entries) throws Exception {
		// The shadow request holds the destination the extension chose for this download id.
		ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
		File zip = new File(r.getDestination().getPath());
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String e : entries) {
				z.putNextEntry(new ZipEntry(e));
				// Each entry's content is its own name, which read later compares against.
				z.write(e.getBytes());
			}
		}
		// Keeps only the first cut bytes, so the records at the end of the archive are lost.
		if (cut > 0) try (RandomAccessFile f = new RandomAccessFile(zip, "rw")) { f.setLength(cut); }
		r.setStatus(status);
		ctx.getActivity().sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
		// Runs the queued broadcast handling, so the events are there when the caller returns.
		shadowOf(Looper.getMainLooper()).idle();
		return zip;
	}

	List<String> events() {
		List<String> l = new ArrayList<>();
		for (String[] e : ctx.getStatusEvents()) l.add(e[0]);
		return l;
	}

	String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()));
	}

	@Test
	public void initTurnsLogOnAndOff() {
		call("CmdInit", true);
		// A Boolean where CmdSetRootDir reads a String makes getAsString fail with a message
		// containing "is not a String". That message is logged only while debug is on.
		call("CmdSetRootDir", true);
		assertTrue(logged("is not a String"));
		call("CmdInit", false);
		// Drops the lines logged while debug was on, so only the next call is checked.
		ShadowLog.clear();
		call("CmdSetRootDir", true);
		assertFalse(logged("is not a String"));
	}

	boolean logged(String text) {
		return ShadowLog.getLogsForTag("LoadingExtension").stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void setRootDir() {
		call("CmdSetRootDir", "/x/y");
		// The stored root dir gets a trailing slash appended.
		assertEquals("/x/y/", LoaderSettings.getRootDir());
	}

	@Test
	public void startLoadingUnpacksAndReloadReplacesZip() throws Exception {
		call("CmdStartLoading", URL, "p");
		File zip = finish(0, STATUS_SUCCESSFUL, "a.txt", "b.txt");
		// Expects download complete first, then complete once unpacking is done.
		assertEquals(asList(LoaderConst.DOWNLOAD_COMPLETE, LoaderConst.COMPLETE), events());
		assertEquals("a.txt", read("p/a.txt"));
		assertEquals("b.txt", read("p/b.txt"));
		call("CmdStartLoading", URL, "p");
		// Starting the same id again deletes the earlier zip.
		assertFalse(zip.exists());
		finish(1, STATUS_SUCCESSFUL, "d/c.txt");
		// Only d is left in the pack folder, so the reload replaced a.txt and b.txt instead of
		// adding to them.
		assertEquals(asList("d"), asList(new File(root, "p").list()));
		assertEquals("d/c.txt", read("p/d/c.txt"));
	}

	@Test
	public void clearRemovesDownloadReceiverAndPolling() throws Exception {
		Set<Thread> old = Thread.getAllStackTraces().keySet();
		call("CmdStartLoading", URL, "p");
		// The threads that are new since the snapshot are the ones CmdStartLoading started.
		Set<Thread> poller = Thread.getAllStackTraces().keySet().stream().filter(t -> !old.contains(t)).collect(toSet());
		call("CmdClearResourse", "p");
		// Clearing removes the request from the DownloadManager.
		assertEquals(0, shadowOf(dm).getRequestCount());
		// A late completion for id 0 must produce no event once the receiver is removed.
		ctx.getActivity().sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events().isEmpty());
		// Waits up to two seconds for each of those threads to end.
		for (Thread t : poller) t.join(2000);
		assertTrue(poller.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void pausedDownloadGoesOnToComplete() throws Exception {
		call("CmdStartLoading", URL, "p");
		// A paused status seen before completion must not end the load.
		shadowOf(shadowOf(dm).getRequest(0)).setStatus(STATUS_PAUSED);
		// Gives the worker's threads time to see the paused status before the download is
		// finished.
		Thread.sleep(1200);
		finish(0, STATUS_SUCCESSFUL, "a.txt");
		assertEquals(asList(LoaderConst.DOWNLOAD_COMPLETE, LoaderConst.COMPLETE), events());
	}

	@Test
	public void brokenZipSendsErrorNotComplete() throws Exception {
		call("CmdStartLoading", URL, "p");
		// The download still reports success, so the error has to come from unpacking the zip cut
		// to 40 bytes.
		cut = 40;
		finish(0, STATUS_SUCCESSFUL, "a.txt");
		assertEquals(asList(LoaderConst.DOWNLOAD_COMPLETE, LoaderConst.DOWNLOAD_ERROR), events());
	}

	@Test
	public void failedDownloadSendsErrorAndUnpacksNothing() throws Exception {
		call("CmdStartLoading", URL, "p");
		// A failed status yields an error, and the pack folder is never created.
		finish(0, STATUS_FAILED, "a.txt");
		assertTrue(events().contains(LoaderConst.DOWNLOAD_ERROR));
		assertFalse(events().contains(LoaderConst.COMPLETE));
		assertFalse(new File(root, "p").exists());
	}

	@Test
	public void entryOutsideFolderIsSkipped() throws Exception {
		call("CmdStartLoading", URL, "p");
		finish(0, STATUS_SUCCESSFUL, "../x.txt", "a.txt");
		assertFalse(new File(root, "x.txt").exists());
		assertEquals("a.txt", read("p/a.txt"));
	}
}
