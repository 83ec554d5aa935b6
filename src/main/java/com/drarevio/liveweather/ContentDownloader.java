/*
 * Fetches content for one item in two stages: an archive unpacked into a private per-item
 * directory, then a listing text file written beside it. Paid stages page through the billing
 * service's purchases to find the item and send its purchase fields; free stages send only itemId.
 * onStart must run first, after which each refresh runs the stage named by state, and a successful
 * content stage moves state to its listing stage. Results reach the ContentDownloadListener
 * through postToMain, and finished, also returned by isReady, stops further refreshes.
 */
package com.drarevio.liveweather;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.drarevio.utils.BuildFlags;
import org.zeroturnaround.zip.ZipUtil;
import com.github.kevinsawicki.http.HttpRequest;
import com.drarevio.utils.StorageInfo;
import com.drarevio.bytecode.CharsetUtil;
import com.drarevio.utils.ui.AppContextHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

// Singleton task that downloads purchased or free content and then its listing, one stage per refresh

public final class
ContentDownloader extends WeatherPoller {

    /**
     * Lazily created shared downloader: getInstance builds it on the first call and returns that
     * same object afterwards.
     */
    private static
    ContentDownloader instance = null;

    /**
     * Item to fetch, which callers set before onStart. It names the private directory, is matched
     * against the purchased entries, is the free request's parameter and is the task cache key on
     * success.
     */
    String
    itemId = null;

    /**
     * Read by onStart: true starts with the free archive stage, false with the paid archive stage,
     * which needs billing.
     */
    boolean
    free = false;

    public static
    ContentDownloader getInstance() {

        if (instance == null) {
            instance = new ContentDownloader();
        }

        return instance;
    }

    private
    ContentDownloader() {
    }

    /**
     * Set once the job has ended, by success or by a failure reported with onFinished; refresh
     * does nothing while it is true. Failures that only return false leave it false, so the same
     * stage runs again.
     */
    private
    boolean finished = false;

    /**
     * Stage run by the next refresh. It is null until onStart runs, and a switch on null throws
     * NullPointerException, so onStart must come first.
     */
    private
    DownloadState
    state = null;

    /**
     * Billing connection whose service both paid stages query; it must be set before those stages
     * run.
     */
    WeatherServiceConnection
    billing = null;

    /**
     * Lets the shared instance be reused: clears finished and picks the first stage from free, so
     * itemId and free must already hold the wanted values.
     */
    @Override
    public final
    void onStart() {

        finished = false;

        if (free) {
            state = DownloadState.DownloadFreeContent;
        } else {
            state = DownloadState.DownloadContent;
        }
    }

    /**
     * Paid archive stage: checks free space, finds the purchase for itemId, posts its three
     * purchase fields and unpacks the returned archive. Returns true only after the unpack, which
     * also moves state to DownloadListing.
     */
    private
    boolean downloadContent() {

        final
        String
        emessage;

        ArrayList<String>
        list1 = new ArrayList<String>();

        ArrayList<String>
        list2 = new ArrayList<String>();

        ArrayList<String>
        list3 = new ArrayList<String>();

        String
        list4 = null;

        // Below 2048 (1024 * 2) free space the job ends at once: the listener gets an error text
        // and then onFinished, and finished blocks further refreshes.
        if (StorageInfo.getFreeSpace() < 1024 * 2) {
            postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onError(SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 65 : 7)); ((ContentDownloadListener)listener).onFinished();}});
            finished = true;
            return false;
        }

        int
        index = -1;

        // A RemoteException is logged and a NullPointerException, such as addAll receiving a list
        // missing from the bundle, is swallowed; both return false so the stage is retried.
        try {

            // Each page is appended to the three lists in the same order, so the index found in
            // list1 also selects the matching entries of list2 and list3. The loop ends once the
            // string read into list4 is null or itemId has been found.
            do {

                Bundle
                response = billing.service.getPurchases(3, AppContextHolder.context.getPackageName(), SfsText.getInstance().lookupText(1), null);

                // A null bundle returns false without setting finished, so refresh waits 2000 ms
                // and runs this stage again.
                if (response == null) {
                    return false;
                }

                int
                status = response.getInt(SfsText.getInstance().lookupText(2));

                // Only a zero status adds entries; a non-zero status on the first pass leaves
                // list4 null, ending the loop with index -1.
                if (status == 0) {

                    list1.addAll(response.getStringArrayList(SfsText.getInstance().lookupText(3)));
                    list2.addAll(response.getStringArrayList(SfsText.getInstance().lookupText(4)));
                    list3.addAll(response.getStringArrayList(SfsText.getInstance().lookupText(5)));
                    list4 = response.getString(SfsText.getInstance().lookupText(6));

                    index = list1.indexOf(this.itemId);
                }

            } while (list4 != null && index == -1);

            // Item not among the purchases: returns false for a retry rather than ending the job.
            if (index == -1) {
                return false;
            }

        } catch (RemoteException e) { Logger.getInstance().logStack(e.getStackTrace()); return false; } catch (NullPointerException e) { return false; }

        try {

            File
            directory = AppContextHolder.context.getDir(this.itemId, Context.MODE_PRIVATE);
            // The looked-up suffix is appended to the directory's path string instead of being
            // resolved as a child, so any separator must come from that text.
            File
            finalDirectory = new File(directory + SfsText.getInstance().lookupText(8));
            finalDirectory.mkdirs();

            String
            encoding = SfsText.getInstance().lookupText(9);
            // Form body of three URL-encoded purchase fields, each with its own name prefix and
            // joined by separator text 11.
            String
            postArguments = SfsText.getInstance().lookupText(10) + URLEncoder.encode(list1.get(index), encoding) + SfsText.getInstance().lookupText(11);
            postArguments = postArguments + SfsText.getInstance().lookupText(12) + URLEncoder.encode(list2.get(index), encoding) + SfsText.getInstance().lookupText(11);
            postArguments = postArguments + SfsText.getInstance().lookupText(13) + URLEncoder.encode(list3.get(index), encoding);

            HttpRequest
            httpClient = HttpRequest.post(SfsText.getInstance().lookupText(15)).send(postArguments);

            // Non-OK response: the body is logged and turned into a status message, then the job
            // ends with onFinished whatever the parsing did.
            if (!httpClient.ok()) {

                final
                String
                html = httpClient.body(SfsText.getInstance().lookupText(52));

                Logger.getInstance().appendLog(SfsText.getInstance().lookupText(53) + html);

                try {

                    // When the body starts with text 57, the status is built from fixed texts
                    // around the part of the body from five characters after text 58 up to the
                    // next space. Example: text 58 at position 10 and the next space at 20 insert
                    // characters 15 to 19. With no space after that point, substring gets -1 and
                    // throws, the empty catch swallows it, and no status is posted.
                    if (html.startsWith(SfsText.getInstance().lookupText(57))) {

                        int
                        p = html.indexOf(SfsText.getInstance().lookupText(58));

                        String
                        s = SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 82 : 59);

                        if (p >= 0) {
                            s = s + SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 83 : 60);
                            s = s + html.substring(p + 5, html.indexOf(' ', p + 5));
                            s = s + SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 84 : 61);
                        }

                        emessage = s;

                        // emessage is final so the Runnable can capture it; it is assigned once on
                        // this path.
                        postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onStatus(emessage);}});

                    } else {

                        postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onStatus(html);}});
                    }


                } catch (Exception e) {
                }

                finished = true;

                postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onFinished();}});

                return false;
            }

            // The whole response is buffered in memory before ZipUtil.unpack unpacks it into
            // finalDirectory.
            ByteArrayOutputStream
            wrapper = new ByteArrayOutputStream();
            httpClient.receive(wrapper);
            ZipUtil.unpack(new ByteArrayInputStream(wrapper.toByteArray()), finalDirectory);
            // state advances only after unpacking succeeds; any exception above is logged and
            // returns false, so the content stage runs again on the next refresh.
            this.state = DownloadState.DownloadListing;

        } catch (Exception e) { Logger.getInstance().logStack(e.getStackTrace()); return false; }

        return true;
    }

    /**
     * Paid listing stage: repeats the purchase lookup, posts the purchase fields plus a device id,
     * and writes the returned body as the listing file. On success it ends the job, marks the item
     * as PurchasedData in the task cache, points WallpaperConfig at the item and notifies the
     * listener.
     */
    private
    boolean downloadListing() {

        final
        String
        emessage;

        ArrayList<String>
        list1 = new ArrayList<String>();

        ArrayList<String>
        list2 = new ArrayList<String>();

        ArrayList<String>
        list3 = new ArrayList<String>();

        String
        list4 = null;

        // The listing stage ends the job below a free space of 100, a lower floor than the 2048
        // checked before the archive.
        if (StorageInfo.getFreeSpace() < 100L) {
            postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onError(SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 65 : 7)); ((ContentDownloadListener)listener).onFinished();}});
            finished = true;
            return false;
        }

        int
        index = -1;

        // Same lookup as in downloadContent, except that only RemoteException is caught, so any
        // other exception leaves this method.
        try {

            do {

                Bundle
                response = billing.service.getPurchases(3, AppContextHolder.context.getPackageName(), SfsText.getInstance().lookupText(1), null);

                if (response == null) {
                    return false;
                }

                int
                status = response.getInt(SfsText.getInstance().lookupText(2));

                if (status == 0) {

                    list1.addAll(response.getStringArrayList(SfsText.getInstance().lookupText(3)));
                    list2.addAll(response.getStringArrayList(SfsText.getInstance().lookupText(4)));
                    list3.addAll(response.getStringArrayList(SfsText.getInstance().lookupText(5)));
                    list4 = response.getString(SfsText.getInstance().lookupText(6));

                    index = list1.indexOf(this.itemId);
                }

            } while (list4 != null && index == -1);

            if (index == -1) {
                return false;
            }

        } catch (RemoteException e) { Logger.getInstance().logStack(e.getStackTrace()); return false; }

        try {

            File
            directory = AppContextHolder.context.getDir(this.itemId, Context.MODE_PRIVATE);
            File
            finalDirectory = new File(directory + SfsText.getInstance().lookupText(8));
            finalDirectory.mkdirs();

            // run(1) and run(2) are called before deviceId is read into the request body.
            WallpaperConfig.getInstance().run(1);
            WallpaperConfig.getInstance().run(2);

            String
            encoding = SfsText.getInstance().lookupText(9);
            String
            postArguments = SfsText.getInstance().lookupText(10) + URLEncoder.encode(list1.get(index), encoding) + SfsText.getInstance().lookupText(11);
            postArguments = postArguments + SfsText.getInstance().lookupText(12) + URLEncoder.encode(list2.get(index), encoding) + SfsText.getInstance().lookupText(11);
            postArguments = postArguments + SfsText.getInstance().lookupText(13) + URLEncoder.encode(list3.get(index), encoding) + SfsText.getInstance().lookupText(11);
            // Fourth field: WallpaperConfig's deviceId, which only the two listing requests send.
            postArguments = postArguments + SfsText.getInstance().lookupText(14) + URLEncoder.encode(WallpaperConfig.getInstance().deviceId, encoding);

            HttpRequest
            httpClient = HttpRequest.post(SfsText.getInstance().lookupText(16)).send(postArguments);

            if (!httpClient.ok()) {

                final
                String
                html = httpClient.body(SfsText.getInstance().lookupText(52));

                Logger.getInstance().appendLog(SfsText.getInstance().lookupText(54) + html);

                try {

                    if (html.startsWith(SfsText.getInstance().lookupText(57))) {

                        int
                        p = html.indexOf(SfsText.getInstance().lookupText(58));
                        String
                        s = SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 82 : 59);

                        if (p >= 0) {
                            s = s + SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 83 : 60);
                            s = s + html.substring(p + 5, html.indexOf(' ', p + 5));
                            s = s + SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 84 : 61);
                        }

                        emessage = s;

                        postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onStatus(emessage);}});

                    } else {

                        postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onStatus(html);}});
                    }

                } catch (Exception e) {
                }

                // Here onFinished is posted before finished is set; both happen whether or not a
                // status was posted.
                postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onFinished();}});

                finished = true;

                return false;
            }

            String
            contents = httpClient.body();

            File
            listingFile = new File(finalDirectory, SfsText.getInstance().lookupText(17));
            FileOutputStream
            stream = new FileOutputStream(listingFile);

            // finally closes the stream even when write throws; that exception then reaches the
            // outer catch.
            try {
                stream.write(contents.getBytes(CharsetUtil.utf8Charset()));
            }
            finally {
                stream.close();
            }

            // finished is set before the cache update, so if a later step throws, the catch still
            // posts onFinished.
            finished = true;

            final
            TaskCache.DataState
            dataType = TaskCache.DataState.PurchasedData;
            // The cache entry for itemId is marked and saved before themeDir is set to itemId and
            // run(3) is called.
            TaskCache.getInstance().get(this.itemId).status = dataType;
            TaskCache.getInstance().save();
            WallpaperConfig.getInstance().themeDir = this.itemId;
            WallpaperConfig.getInstance().run(3);

            // Both callbacks run in one posted Runnable: onDownloadComplete before onPurchaseData.
            postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onDownloadComplete(); ((ContentDownloadListener)listener).onPurchaseData(dataType);}});

        } catch (Exception e) {

            Logger.getInstance().logStack(e.getStackTrace());

            // Only an exception thrown after the listing was written arrives here with finished
            // true; earlier ones return false and the stage is retried.
            if (finished) {
                postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onFinished();}});
            }

            return false;
        }

        return true;
    }

    /**
     * Free archive stage: posts only the URL-encoded itemId to the same address as the paid
     * archive request and unpacks the reply, with no free-space check or purchase lookup.
     */
    private
    boolean downloadFreeContent() {

        try {

            File directory = AppContextHolder.context.getDir(this.itemId, Context.MODE_PRIVATE);
            File finalDirectory = new File(directory + SfsText.getInstance().lookupText(8));
            finalDirectory.mkdirs();

            String encoding = SfsText.getInstance().lookupText(9);
            String postArguments = SfsText.getInstance().lookupText(10) + URLEncoder.encode(itemId, encoding);

            final HttpRequest httpClient = HttpRequest.post(SfsText.getInstance().lookupText(15)).send(postArguments);

            // A non-OK response is logged and its body posted as status, but finished stays false,
            // so refresh waits 2000 ms and sends the request again.
            if (!httpClient.ok()) {

                Logger.getInstance().appendLog(SfsText.getInstance().lookupText(55) + httpClient.body(SfsText.getInstance().lookupText(52)));

                // httpClient is final so the Runnable can read the body again when it runs.
                postToMain(new Runnable() { public final void run() { ((ContentDownloadListener) listener).onStatus(httpClient.body(SfsText.getInstance().lookupText(52))); } } );

                return false;
            }

            ByteArrayOutputStream wrapper = new ByteArrayOutputStream();
            httpClient.receive(wrapper);
            ZipUtil.unpack(new ByteArrayInputStream(wrapper.toByteArray()), finalDirectory);
            // Moves to the free listing stage only once the archive is unpacked.
            this.state = DownloadState.DownloadFreeListing;

        } catch (Exception e) {
            Logger.getInstance().logStack(e.getStackTrace());
            return false;
        }

        return true;
    }

    /**
     * Free listing stage: works like downloadListing, but the body holds only itemId and deviceId,
     * and on success it also marks the item as PurchasedData.
     */
    private
    boolean downloadFreeListing() {

        final
        String
        emessage;

        if (StorageInfo.getFreeSpace() < 100L) {
            postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onError(SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 65 : 7)); ((ContentDownloadListener)listener).onFinished();}});
            finished = true;
            return false;
        }

        try {

            File
            directory = AppContextHolder.context.getDir(this.itemId, Context.MODE_PRIVATE);
            File
            finalDirectory = new File(directory + SfsText.getInstance().lookupText(8));
            finalDirectory.mkdirs();

            WallpaperConfig.getInstance().run(1);
            WallpaperConfig.getInstance().run(2);

            String
            encoding = SfsText.getInstance().lookupText(9);
            String
            postArguments = SfsText.getInstance().lookupText(10) + URLEncoder.encode(itemId, encoding) + SfsText.getInstance().lookupText(11);
            postArguments = postArguments + SfsText.getInstance().lookupText(14) + URLEncoder.encode(WallpaperConfig.getInstance().deviceId, encoding);

            HttpRequest
            httpClient = HttpRequest.post(SfsText.getInstance().lookupText(16)).send(postArguments);

            if (!httpClient.ok()) {

                final
                String
                html = httpClient.body(SfsText.getInstance().lookupText(52));

                Logger.getInstance().appendLog(SfsText.getInstance().lookupText(54) + html);

                try {

                    if (html.startsWith(SfsText.getInstance().lookupText(57))) {

                        int
                        p = html.indexOf(SfsText.getInstance().lookupText(58));
                        String
                        s = SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 82 : 59);

                        if (p >= 0) {
                            s = s + SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 83 : 60);
                            s = s + html.substring(p + 5, html.indexOf(' ', p + 5));
                            s = s + SfsText.getInstance().lookupText(BuildFlags.isAltBuild() ? 84 : 61);
                        }

                        emessage = s;

                        postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onStatus(emessage);}});
                    } else {

                        postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onStatus(html);}});
                    }

                } catch (Exception e) {
                }

                postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onFinished();}});

                finished = true;

                return false;
            }

            String
            contents = httpClient.body();

            File
            listingFile = new File(finalDirectory, SfsText.getInstance().lookupText(17));
            FileOutputStream
            stream = new FileOutputStream(listingFile);

            try {
                stream.write(contents.getBytes(CharsetUtil.utf8Charset()));
            }
            finally {
                stream.close();
            }

            finished = true;

            final
            TaskCache.DataState
            dataType = TaskCache.DataState.PurchasedData;
            TaskCache.getInstance().get(this.itemId).status = dataType;
            TaskCache.getInstance().save();
            WallpaperConfig.getInstance().themeDir = this.itemId;
            WallpaperConfig.getInstance().run(3);

            postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onDownloadComplete(); ((ContentDownloadListener)listener).onPurchaseData(dataType);}});

        } catch (Exception e) {

            Logger.getInstance().logStack(e.getStackTrace());

            if (finished) {
                postToMain(new Runnable() {public final void run() {((ContentDownloadListener)listener).onFinished();}});
            }

            return false;
        }

        return true;
    }

    /**
     * Runs the current stage once, then sleeps on the calling thread: 200 ms after success and
     * 2000 ms after failure, which paces retries. An interrupt during the sleep is swallowed. Once
     * finished is true the call returns at once.
     */
    @Override
    public final
    void refresh() {

        if (!finished) {

            boolean
            success = true;

            switch (state) {
                case DownloadFreeContent:
                    success = downloadFreeContent();
                    break;
                case DownloadContent:
                    success = downloadContent();
                    break;
                case DownloadListing:
                    success = downloadListing();
                    break;
                case DownloadFreeListing:
                    success = downloadFreeListing();
                    break;
            }

            try {
                if (success) {
                    Thread.sleep(200);
                }
                else {
                    Thread.sleep(2000);
                }
            }
            catch (InterruptedException i) {}
        }
    }

    /**
     * True after success and after any failure that was reported with onFinished.
     */
    @Override
    public final
    boolean isReady() {
        return finished;
    }

    /**
     * Every callback is cast from listener inside a posted Runnable, so a listener of another type
     * makes the cast throw.
     */
    public
    interface
    ContentDownloadListener extends WeatherPoller.Listener {
        void onStatus(String message);
        void onError(String message);
        void onFinished();
        void onDownloadComplete();
        void onPurchaseData(TaskCache.DataState dataType);
    }

    /**
     * Two paired stages: each content stage moves to its own listing stage on success, and both
     * listing stages end the job.
     */
    private enum
    DownloadState {
        DownloadContent,
        DownloadListing,
        DownloadFreeContent,
        DownloadFreeListing
    }
}
