/*
 * Lets the user pick a country from a list read from an encrypted raw resource, then a city from
 * results fetched page by page over HTTP, and saves the chosen city in WeatherSettings before
 * finishing the activity with RESULT_OK. The mode field steers every handler: in country mode
 * typing only scrolls the local list, while in city mode each query change clears the rows and
 * starts a LocationSearchTask, and scrolling to the bottom asks for the next page using the row
 * count as offset. Rows are maps in items shown through adapter, so each add or clear is followed
 * by notifyDataSetChanged. With no network and Wi-Fi off, onResume asks whether to enable Wi-Fi,
 * and a yes runs a PollingTask behind a progress dialog.
 */
package com.drarevio.liveweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevio.utils.BuildFlags;
import com.drarevio.utils.crypto.ResourceDecryptor;
import com.drarevio.utils.network.NetworkUtils;
import com.drarevio.utils.ui.AppContextHolder;
import com.drarevio.utils.ui.ConfirmDialogFragment;
import com.drarevio.utils.ui.LayoutBindingAdapter;
import com.drarevio.utils.ui.ResourcesHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationChooserFragment extends BaseFragment
        implements
        DialogInterface.OnDismissListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener,
        PollingTask.PollingCallback,
        ConfirmDialogFragment.ConfirmListener {

    private static final String DIALOG_TAG = SfsText.getInstance().lookupText(41);
    /**
     * Static, so it is shared by every instance: set once onResult reports no confirmation is
     * needed, which stops onResume from prompting again, and cleared in onDestroy only when the
     * hosting activity is finishing.
     */
    private static boolean dialogShown = false;

    private final int kind = 1;

    TextView headerText = null;
    /**
     * Row maps with keys itemTitleId, itemSubtitleId, itemNoteId and userDataId; the adapter shows
     * the first three, and in city mode userDataId holds the city id read back in onItemClick.
     */
    List< Map<String, Object> > items = null;
    SimpleAdapter adapter = null;
    ListView listView = null;
    private ProgressDialog progressDialog = null;
    private SelectionMode mode = SelectionMode.CountrySelection;
    /**
     * Taken from the subtitle of the tapped country row and sent as the first search parameter;
     * saved and restored with the instance state.
     */
    private String countryCode = "";
    /**
     * The latest search; starting another cancels this one without interrupting it, so the
     * cancelled task's onPostExecute does not run and its rows are never added.
     */
    private LocationSearchTask searchTask = null;
    /**
     * Gates paging in onScroll; cleared when a page is empty or a request or parse fails, and set
     * again on a new query or country choice.
     */
    private boolean hasMore = true;
    private SearchView searchView = null;

    private enum SelectionMode {
        CountrySelection,
        CitySelection
    }

    /**
     * Appends one row and refreshes the adapter right away, so loading N rows triggers N
     * refreshes.
     */
    private void addItem(final String itemTitle, final String itemSubtitle,
                         final String itemNote, final String userData) {
        Map<String, Object> itemData = new HashMap<String, Object>();

        itemData.put("itemTitleId", itemTitle);
        itemData.put("itemSubtitleId", itemSubtitle);
        itemData.put("itemNoteId", itemNote);
        itemData.put("userDataId", userData);
        items.add(itemData);
        adapter.notifyDataSetChanged();
    }

    /**
     * The page offset is the current row count, so after a clear it is "0" and with 20 rows loaded
     * the next page is asked for at "20". With no connection only a toast is shown and the request
     * still starts.
     */
    private void search(boolean clear) {
        if (searchTask != null) {
            searchTask.cancel(false);
        }
        final boolean connected = NetworkUtils.isNetworkConnected(this.getActivity());

        if(!connected) {
            Toast.makeText(this.getActivity(),
                    ResourcesHolder.resources.getString(R.string.nointernetconnection),
                    Toast.LENGTH_SHORT).show();
        }

        // The clear must come before items.size() is read below, otherwise the old row count would
        // be sent as the offset.
        if (clear) {
            items.clear(); adapter.notifyDataSetChanged();
        }
        searchTask = new LocationSearchTask();
        searchTask.execute(new String[] { countryCode, searchView.getQuery().toString(),
                String.valueOf(items.size()) });
    }

    /**
     * Called from the polling path; it only closes the progress dialog.
     */
    @Override public final void refresh() {
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    @Override public final void showMessage(final String msg) {
        if(progressDialog != null)
            progressDialog.setMessage(msg);
    }

    /**
     * With needConfirm, shows an indeterminate, cancelable progress dialog, turns Wi-Fi on and
     * runs a PollingTask that reports back through showMessage and refresh. Otherwise the dialog
     * is closed and dialogShown is set so the prompt is not repeated.
     */
    @Override public final void onResult(boolean needConfirm, String text) {
        final Context context = AppContextHolder.context;

        if(needConfirm) {
            final String title = BuildFlags.isAltBuild() ?
                    SfsText.getInstance().lookupText(101) : SfsText.getInstance().lookupText(100);
            final String message = BuildFlags.isAltBuild() ?
                    SfsText.getInstance().lookupText(103) : SfsText.getInstance().lookupText(102);
            progressDialog = ProgressDialog.show(this.getActivity(), title, message, true, true);
            progressDialog.setOnDismissListener(this);
            NetworkUtils.enableWifi(context);
            this.runOnLooper(new PollingTask(), this);
        }
        else {
            if(progressDialog != null) {
                try {
                    // If dismiss throws, the exception is ignored and progressDialog stays set.
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch(final Exception ignored) { }
            }
            dialogShown = true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list and adapter are built once per fragment instance and outlive view recreation;
        // onCreateView clears the list each time.
        items = new ArrayList<>();
        adapter = new LayoutBindingAdapter(
                AppContextHolder.context, items, R.layout.list_item_2,
                new String[] { "itemTitleId", "itemSubtitleId", "itemNoteId" },
                new int[] { R.id.text1, R.id.text2, R.id.text3 });
    }

    @Override public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.searchlist_chooser, container, false);
        headerText = (TextView) rootView.findViewById(R.id.textView2);
        searchView = (SearchView) rootView.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);

        View listView = inflater.inflate(R.layout.list, container, false);
        FrameLayout listHolder = (FrameLayout) rootView.findViewById(R.id.listview);
        listHolder.addView(listView);
        // Rows from an earlier view are dropped before the list is rebuilt or refilled.
        items.clear();
        this.listView = (ListView) listView.findViewById(R.id.enumerationList);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnScrollListener(this);

        final Resources res = ResourcesHolder.resources;

        // Restores the state written by onSaveInstanceState; a missing mode falls back to country
        // selection, and the country code and query are only restored in city mode.
        if (savedInstanceState != null) {
            mode = SelectionMode.valueOf(savedInstanceState
                    .getString("mode", SelectionMode.CountrySelection.toString()));

            if (mode == SelectionMode.CitySelection) {
                countryCode = savedInstanceState.getString("countryCode", "");
                searchView.setQuery(savedInstanceState.getCharSequence("searchText", ""), false);
                searchView.setQueryHint(res.getString(R.string.entercityname));
            }
            else {
                searchView.setQueryHint("");
            }
        }
        if(mode == SelectionMode.CountrySelection) {
            headerText.setText(res.getString(R.string.selectcountry));
            String rawCountries;

            try {
                // The resource is decoded with the charset named by text entry 9; if that name is
                // rejected, the platform default charset is used instead.
                rawCountries = new String(ResourceDecryptor.loadEncryptedResource(
                        ResourcesHolder.resources, R.raw.cc),
                        SfsText.getInstance().lookupText(9));
            }
            catch(final UnsupportedEncodingException e) {
                rawCountries = new String(ResourceDecryptor.loadEncryptedResource(
                        ResourcesHolder.resources, R.raw.cc) );
            }
            // Each CRLF-separated line must hold at least one comma; the part before it becomes
            // the subtitle and the part after it the title, so a line "FR,France" gives title
            // France and subtitle FR, and that subtitle is later used as countryCode.
            final String[] countryNames = rawCountries.split("\r\n");

            for(int i = 0; i < countryNames.length; i++) {
                final String[] codeAndCountry = countryNames[i].split(",");
                addItem(codeAndCountry[1], codeAndCountry[0], "", "");
            }
        }
        else {
            headerText.setText(res.getString(R.string.selectlocation));
        }
        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Only a finishing activity resets the prompt flag, so a rotation keeps it.
        if(this.getActivity() != null && this.getActivity().isFinishing())
            dialogShown = false;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        searchView.setOnQueryTextListener(null);
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        listView = null;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onItemClick(
            final AdapterView<?> parent, final View view, final int position, final long id) {

        final Map<String, String>  selectedItem = (Map<String, String>) adapter.getItem(position);

        // Switching to city mode clears the rows, the query and paging state before the first
        // search, which then runs with an empty query at offset "0".
        if (mode == SelectionMode.CountrySelection) {
            countryCode = selectedItem.get("itemSubtitleId");
            items.clear();
            adapter.notifyDataSetChanged();
            headerText.setText(
                    ResourcesHolder.resources.getString(R.string.selectlocation));
            searchView.setQuery("", false);
            searchView.setQueryHint(
                    ResourcesHolder.resources.getString(R.string.entercityname));
            hasMore = true;
            mode = SelectionMode.CitySelection;
            search(false);
        }
        else {
            Toast.makeText(
                    AppContextHolder.context,
                    ResourcesHolder.resources.getString(R.string.selectedlocation) + ": " +
                            selectedItem.get("itemTitleId") + " " + selectedItem.get("userDataId"),
                    Toast.LENGTH_SHORT).show();

            final WeatherSettings weatherSettings = WeatherSettings.getInstance();

            // userDataId must hold a decimal integer, as written by onPostExecute from the first
            // field of each location, or Integer.valueOf throws.
            final int cityId = Integer.valueOf(selectedItem.get("userDataId"));
            final String cityName = selectedItem.get("itemTitleId");

            weatherSettings.cityId = cityId;
            weatherSettings.cityName = cityName;
            weatherSettings.save();

            // The caller receives the chosen city id as the "cityId" extra.
            final Intent resultData = new Intent();
            resultData.putExtra("cityId", weatherSettings.cityId);
            this.getActivity().setResult(Activity.RESULT_OK, resultData);
            this.getActivity().finish();
        }
    }

    @Override public final void onPause() {
        super.onPause();
        // cancel(true) interrupts the worker thread, which also breaks the retry sleep; nulling
        // the field keeps search from cancelling it again.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public final boolean onQueryTextChange(final String newText) {
        // In country mode nothing is filtered; the list scrolls to the first title that starts
        // with the text, ignoring case, or back to the top. An empty text matches row 0.
        if (mode == SelectionMode.CountrySelection) {
            boolean found = false;

            for (int i = 0; i < items.size(); i++) {
                final Map<String, Object> item = items.get(i);
                final String countryName = (String) item.get("itemTitleId");

                if (countryName.toLowerCase().startsWith(newText.toLowerCase())) {
                    listView.setSelection(i); found = true; break;
                }
            }
            if (!found) { listView.setSelection(0); }
        }
        else {
            // Every keystroke in city mode restarts the search from offset "0" with paging enabled
            // again.
            hasMore = true;
            search(true);
        }
        return true;
    }

    /**
     * Returning false leaves submission to the SearchView's default handling.
     */
    @Override public final boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override public final void onResume() {
        super.onResume();

        // The prompt appears only when there is neither a connection nor Wi-Fi turned on, and only
        // while dialogShown is false; a NullPointerException while building or showing it is
        // ignored and no prompt appears.
        if(this.getActivity() != null &&
                !NetworkUtils.isNetworkConnected(this.getActivity()) &&
                !NetworkUtils.isWifiEnabled(this.getActivity())) {

            try {
                if (!dialogShown) {
                    final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.enableCancel = true;
                    final ConfirmDialogFragment confirmDialog = dialog.setListener(this);
                    confirmDialog.useYesNo = true;
                    confirmDialog.message = BuildFlags.isAltBuild()
                            ? SfsText.getInstance().lookupText(107)
                            : SfsText.getInstance().lookupText(106);
                    confirmDialog.show(this.getFragmentManager(), DIALOG_TAG);
                }
            }
            catch(final NullPointerException ignored) { }
        }
    }

    @Override public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys are read back in onCreateView.
        savedInstanceState.putString("mode", mode.toString());
        savedInstanceState.putString("countryCode", countryCode);
        savedInstanceState.putCharSequence("searchText", searchView.getQuery());
    }

    @Override
    public final void onScroll(
            final AbsListView view, final int firstVisibleItem,
            final int visibleItemCount, final int totalItemCount) {

        // Paging fires in city mode once the last row is visible: with first 10, visible 10 and
        // total 20 it calls search(false) at offset "20". An empty list never triggers it, and
        // each further call cancels the running task and starts another with the same offset.
        if (view == listView) {
            if (mode != SelectionMode.CountrySelection &&
                    (firstVisibleItem + visibleItemCount) == totalItemCount &&
                    totalItemCount > 0 && hasMore) {

                search(false);
            }
        }
    }

    @Override public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    /**
     * Runs a location request off the main thread; params are the country code, the query text and
     * the page offset as strings, and the result is the JSON text or null.
     */
    private final class LocationSearchTask extends AsyncTask {

        /**
         * Loaded from WeatherSettings.appBuild in onPreExecute, replaced by the "id" of each
         * accepted response and written back in onPostExecute; a zero value is replaced by a fixed
         * start value before use.
         */
        private int lastId = 0;

        private String requestLocationsOnce(
                final String countryCode, final String filter, final String pageOffset) {

            String result = null;

            try {
                if(lastId == 0) {
                    lastId = 304533;
                }
                // The id parameter sent is lastId XORed with a constant, not lastId itself.
                final String id = String.valueOf(lastId ^ 0x8B3B);

                // The URL is concatenated from text-table entries and the four values; filter and
                // page offset are URL-encoded with the charset named by entry 9, while id and
                // countryCode go in unencoded.
                final String url =
                        SfsText.getInstance().lookupText(66) +
                        SfsText.getInstance().lookupText(33) +
                        SfsText.getInstance().lookupText(70) +
                        SfsText.getInstance().lookupText(73) + id +

                        SfsText.getInstance().lookupText(11) +
                        SfsText.getInstance().lookupText(71) +
                        SfsText.getInstance().lookupText(73) + countryCode +

                        SfsText.getInstance().lookupText(11) +
                        SfsText.getInstance().lookupText(72) +
                        SfsText.getInstance().lookupText(73) +
                        URLEncoder.encode(filter, SfsText.getInstance().lookupText(9)) +

                        SfsText.getInstance().lookupText(11) +
                        SfsText.getInstance().lookupText(74) +
                        SfsText.getInstance().lookupText(73) +
                        URLEncoder.encode(pageOffset, SfsText.getInstance().lookupText(9));

                final HttpURLConnection client =
                        (HttpURLConnection) (new URL(url)).openConnection();
                client.setRequestMethod("GET");
                // A connection gets up to 15 seconds and each read up to 10 seconds; a timeout is
                // caught below and yields null.
                client.setReadTimeout(10000);
                client.setConnectTimeout(15000);
                client.setDoOutput(false);
                client.connect();

                final BufferedReader reader =
                        new BufferedReader(new InputStreamReader(client.getInputStream()));
                final StringBuilder sb = new StringBuilder();
                String line = null;

                try {
                    // Lines are joined with newline separators; the body is only parsed as JSON
                    // later.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                }
                finally {
                    reader.close();
                    client.disconnect();
                }
                result = sb.toString();
            }
            catch(final Exception ignored) {}
            return result;
        }

        /**
         * Returns null when no response arrives, when the JSON has an "error" key, or when it
         * cannot be parsed or lacks "id" or "valid". Otherwise it keeps the new id, and if "valid"
         * is false it requests once more with that id and returns that reply unchecked.
         */
        private String loadLocations(final String... params) {
            String result = requestWithRetry(params[0], params[1], params[2]);

            if(result == null) {
                result = null;
            }
            else {
                try {
                    final JSONObject json = new JSONObject(result);

                    if(json.has("error")) {
                        result = null;
                    }
                    else {
                        lastId = json.getInt("id");

                        if (!json.getBoolean("valid")) {
                            result = requestWithRetry(params[0], params[1], params[2]);
                        }
                    }
                }
                catch(final JSONException e) {
                    result = null;
                }
            }
            return result;
        }

        private String requestWithRetry(
                final String countryCode, final String filter, final String pageOffset) {
            // One first request, then at most one more, each followed by a one-second pause; an
            // interrupt from cancel(true) still counts as the attempt.
            String result = requestLocationsOnce(countryCode, filter, pageOffset);
            int attempt = 0;

            while(result == null && !this.isCancelled()) {
                if(attempt <= 0) {
                    try {
                        result = requestLocationsOnce(countryCode, filter, pageOffset);
                        Thread.sleep(1000);
                        ++attempt;
                    }
                    catch(final InterruptedException ignored) {
                        ++attempt;
                    }
                }
                else {
                    break;
                }
            }
            // Only one retry is made.
            return this.isCancelled() ? null : result;
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The cast succeeds because search passes a String[] as the whole varargs array.
            return loadLocations((String[]) params);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final String text = (String) result;

            // The timeout toast is shown only while connected, since an offline search already
            // showed its own toast; paging stops either way.
            if(text == null) {
                final Context appContext = AppContextHolder.context;

                if(NetworkUtils.isNetworkConnected(appContext)) {
                    Toast.makeText(appContext,
                            LocationChooserFragment.this.getString(R.string.servertimeout),
                            Toast.LENGTH_SHORT).show();
                }
                hasMore = false;
            }
            else {
                final WeatherSettings settings = WeatherSettings.getInstance();
                // The id accepted by loadLocations is stored so the next task starts from it.
                settings.appBuild = lastId;
                settings.save();
                try {
                    final JSONObject json = new JSONObject(text);
                    final JSONArray locations = json.getJSONArray("locations");

                    // An empty page marks the end of results, so onScroll stops requesting more.
                    if (locations.length() == 0) {
                        hasMore = false;
                    }

                    // Each location is an array of id, name, latitude and longitude; the id goes
                    // into userDataId and the coordinates form the subtitle.
                    for (int i = 0; i < locations.length(); i++) {
                        final JSONArray location = (JSONArray) locations.get(i);
                        final String itemSubtitle =
                                        ("Latitude: " + location.getString(2) +
                                        " Longitude: " + location.getString(3));
                        addItem(location.getString(1), itemSubtitle, "", location.getString(0));
                    }
                }
                catch (final JSONException e) {
                    // Rows added before a malformed entry stay in the list; paging stops.
                    hasMore = false;
                }
            }
        }

        @Override
        public final void onPreExecute() {
            lastId = WeatherSettings.getInstance().appBuild;
        }

        @Override
        protected final void onProgressUpdate(final Object[] progress) {
        }

    }

}
