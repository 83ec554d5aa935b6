/*
 * Drives a step-by-step sync of wallpaper previews. Each refresh() call performs one SyncStep: it
 * first shows the previews already on disk, then fetches the SKU list over HTTP, then merges
 * per-SKU data from a bound service, and then downloads and unpacks each SKU's preview archive in
 * turn. Progress lives in step, pendingSku and the shared TaskCache entries, whose status decides
 * which SKUs still need a download. Results and errors reach the listener on the main thread
 * through postToMain. isReady() turns true once no SKU is left without data, or once storage runs
 * short.
 */
package com.drarevio.liveweather;

import android.content.Context;

import com.drarevio.utils.BuildFlags;
import org.zeroturnaround.zip.ZipUtil;
import com.github.kevinsawicki.http.HttpRequest;
import com.drarevio.utils.StorageInfo;
import com.drarevio.utils.crypto.ResourceDecryptor;
import com.drarevio.utils.network.NetworkUtils;
import com.drarevio.utils.ui.AppContextHolder;
import com.drarevio.utils.wallpaper.FileTextReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreviewDataLoader extends WeatherPoller {	
	
	/**
	 * Lazily created singleton; getInstance() creates it without any locking.
	 */
	private static PreviewDataLoader instance = null;
	
	/**
	 * SKU chosen by findNextPreview() for downloadPreview(); null means nothing is queued.
	 */
	private String pendingSku = null;
	private SyncStep step = SyncStep.LoadOfflineData;
	
	private boolean finished = false;
	/**
	 * Lets the no-network error show once per run; onStart() resets it, and the low-storage path
	 * clears it so that error is not followed by the network one.
	 */
	private boolean showNetworkWarning = true;
	
	WeatherServiceConnection skuSource = null;
	
	/**
	 * Counts consecutive HTTP failures of the SKU list request and drives the error throttle in
	 * syncSkuList().
	 */
	private int failCount;
	
	private PreviewDataLoader() {
		failCount = 0;
	}
	
	private enum SyncStep {
		LoadOfflineData,
		SynchronizeSkuList,
		SynchronizeSkuUiData,
		DownloadPreviewData,
		DownloadNextPreviewData
	}
	
	public interface PreviewListener extends Listener {
		
		void showError(String text);
		void onPreviewLoaded(PreviewData data);
		
		final class PreviewData {
			public com.caverock.androidsvg.SVG svg;
			public String name;
			public String text;
			public String sku;
			public boolean free;
			public boolean selected;
			public TaskCache.DataState status;
			public String extra;
			public PreviewData() {
				 svg = null;
				 name = null;
				 text = null;
				 sku = null;
				 free = true;
				 selected = false;
				 status = TaskCache.DataState.NoData; 
				 extra = null;
			}
		}
	}
	
	/**
	 * Builds PreviewData for a SKU from its private app directory: an encrypted SVG, plus a text
	 * file split into name, free flag and extra, combined with the SKU's cache entry. Any
	 * exception, such as a missing cache entry or fewer than three tokens, is logged and no
	 * callback fires.
	 */
	private void loadPreview(final String sku) {
		File wallpapersDir = AppContextHolder.context.getDir(sku, Context.MODE_PRIVATE);
		
		final PreviewListener.PreviewData data = new PreviewListener.PreviewData();
		
		data.sku = sku;
		
		try {
			SfsText st = SfsText.getInstance();
			data.svg = com.caverock.androidsvg.SVG.getFromInputStream(new ByteArrayInputStream(ResourceDecryptor.loadEncryptedFile(wallpapersDir + st.lookupText(24))));
			final String[] tokens = FileTextReader.readFile(wallpapersDir + st.lookupText(25)).split(st.lookupText(64));
			TaskCache.CacheEntry stats = TaskCache.getInstance().get(sku);
			
			data.name = tokens[0];
			data.free = tokens[1].equals(st.lookupText(26));
			data.text = stats.message;
			data.selected = stats.pending;
			data.status = stats.status;
			data.extra = tokens[2];
			// Writes back into the shared cache entry, so only free previews stay marked valid.
			stats.valid = data.free;
			// Listener callbacks run on the main thread, while this method runs on the worker
			// loop.
			postToMain(new Runnable() {
				public void run() {
					((PreviewListener) listener).onPreviewLoaded(data);
				}
			});
		}
		catch (Exception e) {
			Logger.getInstance().logStack(e.getStackTrace());
		}
		
	}
	
	public static PreviewDataLoader getInstance() {
		if (instance == null) {
			instance = new PreviewDataLoader();
		}
		return instance;
	} 
	
	private boolean syncSkuList() {
		try {
			// The timeouts cap a stalled request at about 10 s to connect plus 8 s per read, so
			// one refresh() cannot block indefinitely.
			HttpRequest request = new HttpRequest(SfsText.getInstance().lookupText(20), "GET");
			request.getConnection().setReadTimeout(8000);
			request.getConnection().setConnectTimeout(10000);
			String response = request.body();
			JSONObject json = new JSONObject(response);
			JSONArray skuList = json.getJSONArray(SfsText.getInstance().lookupText(21));
			// Only adds SKUs not yet cached, each with a fresh entry that refresh() later hands to
			// download; SKUs dropped from the server list stay in the cache.
			for (int i = 0; i < skuList.length(); ++i ) {
				if (TaskCache.getInstance().get(skuList.getString(i)) == null) {
					TaskCache.getInstance().entries.put(skuList.getString(i), new TaskCache.CacheEntry());					
				}
			}
			step = SyncStep.SynchronizeSkuUiData;
			failCount = 0;
			return true;
		} 
		catch (HttpRequest.HttpRequestException e) {
			// Post-increment makes the error show on failures 1, 5, 9 and so on: failCount 0
			// passes, 1 to 3 are skipped, and 4 passes again. JSON errors do not count.
			if (failCount++ % 4 == 0) {
				postToMain(new Runnable() {
					public void run() {
						((PreviewListener) listener).showError(SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 112 : 111));
					}
				});		
			}
			
			Logger.getInstance().logStack(e.getStackTrace()); 
		} 
		catch (JSONException e) {
			Logger.getInstance().logStack(e.getStackTrace()); 
		}		
		// Returning false keeps step at SynchronizeSkuList, so the next refresh() retries after
		// the 2 s back-off.
		return false;
	}
	
	/**
	 * Picks the first NoData SKU in map iteration order, and ends the run when none is left.
	 * Always returns true, because finding nothing is not a failure.
	 */
	private boolean findNextPreview() {
		for (Map.Entry<String, TaskCache.CacheEntry> e: TaskCache.getInstance().entries.entrySet()) {
			if (e.getValue().status == TaskCache.DataState.NoData) {
				pendingSku = e.getKey();
				step = SyncStep.DownloadPreviewData;
				return true;
			}
		}
		
		finished = true;
		
		return true;
	}
	
	private boolean downloadPreview() {
		if (pendingSku == null) {
			step = SyncStep.DownloadNextPreviewData;
			return true;
		}
		
		// Low storage ends the run instead of retrying; returning false still triggers the long
		// sleep before the loop sees finished.
		if (StorageInfo.getFreeSpace() < 2048) {
			
			postToMain(new Runnable() {
				public void run() {
					((PreviewListener) listener).showError(SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 65 : 7));
				}
			});		
			showNetworkWarning = false; 
			finished = true;
			return false;
		}
		
		File wallpapersDir = AppContextHolder.context.getDir(pendingSku, Context.MODE_PRIVATE);
		File tmpDownloadDir = new File(wallpapersDir + SfsText.getInstance().lookupText(22));
		boolean success = true;
		tmpDownloadDir.mkdirs();
		try {
			HttpRequest request = HttpRequest.get(SfsText.getInstance().lookupText(23) + pendingSku);
			// A non-OK reply leaves step and pendingSku unchanged, so the same SKU is retried on a
			// later refresh().
			if (!request.ok()) {
				Logger.getInstance().appendLog(SfsText.getInstance().lookupText(56) + request.body(SfsText.getInstance().lookupText(52)));
				success = false;
			}
			else {
				// The whole archive is buffered in memory before it is unpacked.
				ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
				request.receive(outputBuffer);
				ByteArrayInputStream inputBuffer = new ByteArrayInputStream(outputBuffer.toByteArray());
				ZipUtil.unpack(inputBuffer, tmpDownloadDir);
				// Status is updated and saved before loadPreview(), so the saved cache marks the
				// SKU as downloaded even if loading its preview fails.
				TaskCache.getInstance().get(pendingSku).status = TaskCache.DataState.PreviewData;
				TaskCache.getInstance().save();
				loadPreview(pendingSku);
				pendingSku = null;
				step = SyncStep.DownloadNextPreviewData;
			}
		} catch (Exception e) {
			Logger.getInstance().logStack(e.getStackTrace()); 
			success = false;
		} 		
		return success;
	}
	
	@Override
	public void onStart() {
		finished = false;
		showNetworkWarning = true;
		step = SyncStep.LoadOfflineData;
		failCount = 0;
	}
	
	@Override
	public void refresh() { 
		boolean success = false;
		
		// Offline previews are shown first, without checking the network, for every SKU whose
		// status is past NoData.
		if (step == SyncStep.LoadOfflineData) {
			for (Map.Entry<String, TaskCache.CacheEntry> e : TaskCache.getInstance().entries.entrySet()) {
				if (e.getValue().status != TaskCache.DataState.NoData) {
					loadPreview(e.getKey());
				}
			}		
			step = SyncStep.SynchronizeSkuList;
			success = true;
		}
		else if (!NetworkUtils.isNetworkConnected(AppContextHolder.context)) {
			if (showNetworkWarning) {
				postToMain(new Runnable() {
					public void run() {
						((PreviewListener) listener).showError(SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 62 : 19));
					}
				});		
				showNetworkWarning = false;
				success = true;
			}
			else {
				success = true;
			}
		}
		else {
			switch (step) {
				case SynchronizeSkuList: {
					success = syncSkuList();
					break;
				}
				case SynchronizeSkuUiData: {
					RemoteDataClient rdc = new RemoteDataClient();
					Set<String> pendingEntries = null;
					WeatherServiceConnection src = skuSource;
					TaskCache cache = TaskCache.getInstance();
					// Service data is merged only when skuSource is set and its service is bound;
					// otherwise the step still advances with the cache unchanged.
					if ((src != null) && (src.service != null)) {
						rdc.serviceConnection = src;
						rdc.cache = cache;
						ArrayList<String> acceptedSkuList = new ArrayList<String>();
						// fetchAll fills acceptedSkuList, which is then handed to WallpaperConfig
						// before run(4).
						rdc.fetchAll(acceptedSkuList);
						WallpaperConfig.getInstance().names = acceptedSkuList;
						WallpaperConfig.getInstance().run(4);
						
						// Toggling entries and applying new messages happen only while isRunning()
						// returns false.
						if (!isRunning()) {
							pendingEntries = rdc.toggleEntries(acceptedSkuList);
	
							final HashMap<String, String> newMessages = new HashMap<String, String>();
							rdc.fetchPairs(newMessages);
							for (Map.Entry<String, String> e: newMessages.entrySet()) {
								TaskCache.CacheEntry entry = rdc.cache.get(e.getKey());
								if (entry != null) {
									entry.message = e.getValue();
									// A new message clears valid for that SKU; SKUs in the reply
									// that are not cached are ignored.
									entry.valid = false;
								}
							}
						}						
					}
					// Saved even when the service was unavailable.
					cache.save();
					if (pendingEntries != null) {
						for (String sku: pendingEntries)
						{
							// Only SKUs whose data is already on disk are reloaded.
							if (TaskCache.getInstance().get(sku).status != TaskCache.DataState.NoData) {
								loadPreview(sku);
							}
						}
					}
					// This step never fails; it always moves on to picking the next download.
					step = SyncStep.DownloadNextPreviewData;
					success = true;
	
					break;				
				}
				case DownloadPreviewData: {
					success = downloadPreview();
					break;
				}
				case DownloadNextPreviewData: {
					success = findNextPreview();
					break;
				}
				default:
					success = true;
					break;
			}
		}
		
		try {
			if (success) {
				Thread.sleep(200); // short pause before the next step
			}
			else {
				Thread.sleep(2000); // back off longer after a failed step
			}
		} catch (InterruptedException e) { 
			// ignored
		} 
	}

	@Override
	public boolean isReady() {
		return finished;
	}

}
