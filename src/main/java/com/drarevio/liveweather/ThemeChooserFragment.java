/*
 * Lists themes delivered by PreviewDataLoader, one row per sku with an icon rendered from SVG, its
 * name and a status label, and opens a PreviewFragment for the tapped sku. The themes map records
 * each sku's row index, so a repeat delivery for a known sku only rewrites that row's label, and a
 * change in the list's size re-renders every row at the new size in sku order. The loader runs
 * through runOnLooper on resume, on refresh, after the Wi-Fi progress dialog closes and after a
 * negative prompt result; its sku source comes from the ContentActivity on attach. With no network
 * and Wi-Fi off, onResume asks whether to enable Wi-Fi and polls behind a progress dialog.
 */
package com.drarevio.liveweather;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevio.utils.BuildFlags;
import com.drarevio.utils.MainThreadRunner;
import com.drarevio.utils.network.NetworkUtils;
import com.drarevio.utils.ui.AppContextHolder;
import com.drarevio.utils.ui.BitmapRenderer;
import com.drarevio.utils.ui.ConfirmDialogFragment;
import com.drarevio.utils.ui.LayoutBindingAdapter;
import com.drarevio.utils.ui.ResourcesHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class ThemeChooserFragment extends BaseFragment
        implements
        DialogInterface.OnDismissListener,
        View.OnLayoutChangeListener,
        AdapterView.OnItemClickListener,
        PreviewDataLoader.PreviewListener,
        PollingTask.PollingCallback,
        ConfirmDialogFragment.ConfirmListener {

    public static final String DETAIL_TAG = SfsText.getInstance().lookupText(44);

    /**
     * Row map keys; KEY_ID holds the sku, which the adapter does not bind to any view.
     */
    private static final String KEY_TITLE = SfsText.getInstance().lookupText(45);
    private static final String KEY_BITMAP = SfsText.getInstance().lookupText(46);
    private static final String KEY_SUBTITLE = SfsText.getInstance().lookupText(47);
    private static final String KEY_ID = SfsText.getInstance().lookupText(48);
    private static final String DIALOG_TAG = SfsText.getInstance().lookupText(41);

    /**
     * Static across instances; set when onResult needs no confirmation and cleared only when the
     * activity finishes.
     */
    private static boolean dialogShown = false;

    private ProgressDialog progressDialog = null;

    /**
     * Keyed by sku. position is the sku's row index: its arrival order until onLayoutChange
     * rebuilds the rows in sku order.
     */
    SortedMap<String, ThemeEntry> themes = new TreeMap<>();
    List<Map<String, Object>> items = null;
    SimpleAdapter adapter = null;
    /**
     * Last measured list size, used as the render size for icons; zero until the first layout.
     */
    private int layoutWidth = 0;
    private int layoutHeight = 0;
    ListView listView = null;

    /**
     * position is rewritten in place during a rebuild, while item is replaced on each new delivery
     * for the sku.
     */
    private final class ThemeEntry {
        public int position = -1;
        public PreviewDataLoader.PreviewListener.PreviewData item = null;
        public ThemeEntry(final int position,
                          final PreviewDataLoader.PreviewListener.PreviewData item) {
            this.position = position;
            this.item = item;
        }
    }

    private void addThemeItem(
            final PreviewDataLoader.PreviewListener.PreviewData pd) {

        // The icon is rendered at the current list size with the 0.33f argument, so rows added
        // before the first layout are rendered with zero sizes until a rebuild.
        final Bitmap customIcon = BitmapRenderer.renderSvg(
                pd.svg, layoutWidth, layoutHeight, 0.33f, Bitmap.Config.ARGB_8888);
        final String itemTitle = pd.name;
        final String itemSubtitle = themeLabel(pd);
        final String itemNote = pd.sku;

        Map<String,Object> itemData = new HashMap<String,Object>();
        itemData.put(KEY_TITLE, itemTitle);
        itemData.put(KEY_BITMAP, customIcon);
        itemData.put(KEY_SUBTITLE, itemSubtitle);
        itemData.put(KEY_ID, itemNote);
        items.add(itemData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Chooses the subtitle from free, selected and status: a free or selected theme gets one
     * text-table label when purchased and another otherwise, and an unselected paid theme shows
     * its own text. The entry numbers differ for the alternate build.
     */
    private static String themeLabel(
            final PreviewDataLoader.PreviewListener.PreviewData pd) {

        String themeLabel = null;

        if(pd.free == true) {
            if(pd.status == TaskCache.DataState.PurchasedData) {
                themeLabel = SfsText.getInstance().lookupText(
                        BuildFlags.isAltBuild() ? 85 : 67);
            }
            else {
                themeLabel = SfsText.getInstance().lookupText(
                        BuildFlags.isAltBuild() ? 86 : 68);
            }
        }
        else if(pd.selected == false) {
            themeLabel = pd.text;
        }
        else {
            if(pd.status == TaskCache.DataState.PurchasedData) {
                themeLabel = SfsText.getInstance().lookupText(
                    BuildFlags.isAltBuild() ? 85 : 67);
            }
            else {
                themeLabel = SfsText.getInstance().lookupText(
                    BuildFlags.isAltBuild() ? 87 : 69);
            }
        }
        return themeLabel;
    }

    /**
     * Closes the dialog and reruns the loader; progressDialog is left set.
     */
    @Override public final void refresh() {
        if(progressDialog != null)
            progressDialog.dismiss();
        runOnLooper(PreviewDataLoader.getInstance(), this);
    }

    @Override public final void onPreviewLoaded(
            PreviewDataLoader.PreviewListener.PreviewData pd) {

        // A new sku's position is the map size before insertion, which matches the row it is about
        // to get; the third new sku gets row 2. A known sku keeps its row and only the label is
        // updated, so icon and title are not re-rendered.
        final ThemeEntry te = themes.get(pd.sku);

        if(te == null) {
            themes.put(pd.sku, new ThemeEntry(themes.size(), pd));
            addThemeItem(pd);
        }
        else {
            themes.put(pd.sku, new ThemeEntry(te.position, pd));
            final String itemSubtitle = themeLabel(pd);
            items.get(te.position).put(KEY_SUBTITLE, itemSubtitle);
            adapter.notifyDataSetChanged();
        }
    }

    @Override public final void showMessage(final String msg) {
        if(progressDialog != null)
            progressDialog.setMessage(msg);
    }

    /**
     * Same prompt result handling as the location chooser, except that the progress dialog cannot
     * be closed by touching outside it; its dismissal reruns the loader through onDismiss, and the
     * no-confirm branch runs the loader directly.
     */
    @Override public final void onResult(boolean needConfirm, String text) {
        final Context context = AppContextHolder.context;

        if(needConfirm) {
            final String title = BuildFlags.isAltBuild() ?
                    SfsText.getInstance().lookupText(101) : SfsText.getInstance().lookupText(100);
            final String message = BuildFlags.isAltBuild() ?
                    SfsText.getInstance().lookupText(103) : SfsText.getInstance().lookupText(102);
            progressDialog = ProgressDialog.show(this.getActivity(), title, message, true, true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnDismissListener(this);
            NetworkUtils.enableWifi(context);
            this.runOnLooper(new PollingTask(), this);
        }
        else {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch(final Exception ignored) {
                }
            }
            dialogShown = true;
            this.runOnLooper(PreviewDataLoader.getInstance(), this);
        }
    }

    /**
     * Errors from the loader are only shown as a short toast.
     */
    @Override public final void showError(final String text) {
        Toast.makeText(AppContextHolder.context,
                text, Toast.LENGTH_SHORT).show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host activity must be a ContentActivity or the cast throws; only a null activity
        // leads to a null sku source.
        final ContentActivity contentActivity = (ContentActivity) activity;
        PreviewDataLoader.getInstance().skuSource = contentActivity != null ?
                contentActivity.serviceConnection : null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Older platforms call the Activity overload and newer ones this Context overload; both
        // give the loader the same source.
        final ContentActivity contentActivity = (ContentActivity) getActivity();
        PreviewDataLoader.getInstance().skuSource = contentActivity != null ?
                contentActivity.serviceConnection : null;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        // Title, icon and label are bound to text1, imageView and text2 of each row.
        adapter = new LayoutBindingAdapter(
                AppContextHolder.context, items, R.layout.list_item,
                new String[] { KEY_TITLE, KEY_BITMAP, KEY_SUBTITLE },
                new int[] { R.id.text1, R.id.imageView, R.id.text2 });
    }

    @Override public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list_chooser, container, false);
        View listView = inflater.inflate(R.layout.list, container, false);
        FrameLayout listHolder = (FrameLayout) rootView.findViewById(R.id.listview);
        listHolder.addView(listView);

        TextView headerText = (TextView) rootView.findViewById(R.id.textView2);
        headerText.setText(ResourcesHolder.resources.getString(R.string.themes));

        // Both collections are cleared together so row indices restart at 0 and stay in step with
        // the positions in themes.
        items.clear();
        themes.clear();
        this.listView = (ListView) listView.findViewById(R.id.enumerationList);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.addOnLayoutChangeListener(this);
        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if(this.getActivity() != null && this.getActivity().isFinishing())
            dialogShown = false;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Listeners are detached before the reference is dropped, so the old view no longer calls
        // back into this fragment.
        listView.removeOnLayoutChangeListener(this);
        listView.setOnItemClickListener(null);
        listView = null;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        // Whether the progress dialog is cancelled or dismissed, the previews are loaded again.
        runOnLooper(PreviewDataLoader.getInstance(), this);
    }

    @Override
    public final void onItemClick(
            final AdapterView<?> parent, final View view, final int position, final long id) {

        @SuppressWarnings("unchecked")
        final Map<String, String>  selectedItem = (Map<String, String>) adapter.getItem(position);
        final Bundle arguments = new Bundle();
        // The sku is always passed; the description is added only when the sku is still in themes.
        arguments.putString(PreviewFragment.ARG_SKU, selectedItem.get(KEY_ID));
        final String sku = selectedItem.get(KEY_ID);
        final ThemeEntry value = this.themes.get(sku);
        if(value != null) {
            arguments.putString(PreviewFragment.ARG_DESCRIPTION, value.item.extra);
        }
        PreviewFragment fragment = new PreviewFragment();
        fragment.setArguments(arguments);

        final FragmentManager fragmentManager = this.getFragmentManager();

        if(fragmentManager != null) {
            // The preview replaces the whole content area and is put on the back stack, so Back
            // returns to this list; nothing happens without a fragment manager.
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, fragment, PreviewFragment.ARG_TITLE)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public final void onLayoutChange(
            final View v, final int left, final int top, final int right, final int bottom,
            final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {

        final int newWidth = right - left;
        final int newHeight = bottom - top;

        // Only a real size change rebuilds: the first layout from 0x0 to 1080x1500 does, and later
        // layouts at the same size do not.
        if (newWidth != layoutWidth || newHeight != layoutHeight) {
            layoutWidth = newWidth;
            layoutHeight = newHeight;
            // Rebuild all rows so the previews are rendered at the new size.
            MainThreadRunner.getInstance().post(new Runnable() {
                @Override
                public final void run() {
                    // Rows are re-added in sku order, the iteration order of the TreeMap, and
                    // each entry's position follows its new row.
                    items.clear();
                    adapter.notifyDataSetChanged();

                    for (Map.Entry<String, ThemeEntry> entry : themes.entrySet()) {
                        // Set before the row is added, so it equals the index the row receives.
                        entry.getValue().position = items.size();
                        addThemeItem(entry.getValue().item);
                    }
                }
            });
        }
    }

    @Override public final void onResume() {
        super.onResume();

        if(this.getActivity() != null &&
                !NetworkUtils.isNetworkConnected(this.getActivity()) &&
                !NetworkUtils.isWifiEnabled(this.getActivity())) {
            // A NullPointerException while building or showing the prompt is ignored, leaving no
            // prompt.
            if(!dialogShown) {
                try {
                    final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.enableCancel = true;
                    final ConfirmDialogFragment confirmDialog = dialog.setListener(this);
                    confirmDialog.useYesNo = true;
                    confirmDialog.message = BuildFlags.isAltBuild()
                            ? SfsText.getInstance().lookupText(107)
                            : SfsText.getInstance().lookupText(106);
                    confirmDialog.show(this.getFragmentManager(), DIALOG_TAG);
                }
                catch(final NullPointerException ignored) { }
            }
        }
        // The loader runs on every resume, even while the Wi-Fi prompt is showing.
        runOnLooper(PreviewDataLoader.getInstance(), this);
    }

}
