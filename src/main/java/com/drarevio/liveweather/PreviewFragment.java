/*
 * Shows one content item, whose sku and description come from the fragment arguments, with an
 * action button on the left and a back button on the right. The cache entry for the sku decides
 * whether the left button buys, installs or selects. Buying starts the billing purchase intent,
 * and onActivityResult checks the returned sku before offering a download. Installing runs the
 * shared ContentDownloader on the worker thread behind a progress dialog. When there is neither a
 * connection nor Wi-Fi, the click is first deferred behind a prompt to enable Wi-Fi, and refresh
 * replays it later.
 */
package com.drarevio.liveweather;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevio.utils.BuildFlags;
import com.drarevio.utils.MathUtils;
import com.drarevio.utils.network.NetworkUtils;
import com.drarevio.utils.ui.AppContextHolder;
import com.drarevio.utils.ui.BitmapRenderer;
import com.drarevio.utils.ui.ConfirmDialogFragment;
import com.drarevio.utils.ui.ResourcesHolder;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreviewFragment extends BaseFragment
        implements DialogInterface.OnCancelListener,
        View.OnClickListener,
        PollingTask.PollingCallback,
        WeatherListener,
        ContentDownloader.ContentDownloadListener,
        ConfirmDialogFragment.ConfirmListener
{

    /**
     * Bundle keys read in onCreate; the key texts come from the SfsText table.
     */
    public static final String ARG_TITLE =  SfsText.getInstance().lookupText(39);
    public static final String ARG_SKU =  SfsText.getInstance().lookupText(40);
    public static final String ARG_DESCRIPTION =  SfsText.getInstance().lookupText(63);

    /**
     * onResult compares dialog ids with ==, so a match needs the very same String object to be
     * handed back, not just equal text.
     */
    private static final String TAG_INSTALL_DIALOG =  SfsText.getInstance().lookupText(41);

    private ProgressDialog progressDialog = null;
    private String sku = null;
    private String description = null;
    /**
     * Recomputed by updateButtons; onClick dispatches on it.
     */
    private ButtonAction buttonMode = ButtonAction.Buy;
    /**
     * Set only when a click was held back by the Wi-Fi prompt; refresh replays it.
     */
    private ButtonAction pendingAction = null;
    private boolean purchased = false;
    private TaskCache.DataState state = TaskCache.DataState.NoData;
    private boolean available = true;
    private boolean downloading = false;

    /**
     * Only an unavailable item that is not yet purchased gets Buy. Any other item gets Install
     * when the cache state is PreviewData, and Select otherwise. For example, available false,
     * purchased true and state PreviewData gives Install.
     */
    private void updateButtons(View view)
    {
        // Falls back to the fragment's own view, and returns quietly if there is none, as before
        // onCreateView or after the view is destroyed.
        if (view == null) {
            view = getView();
            if (view == null) {
                return;
            }
        }


        if (available) {
            if (state == TaskCache.DataState.PreviewData) {
                buttonMode = ButtonAction.Install;
            } else {
                buttonMode = ButtonAction.Select;
            }
        } else {
            if (!purchased) {
                buttonMode = ButtonAction.Buy;
            } else {
                if (state == TaskCache.DataState.PreviewData) {
                    buttonMode = ButtonAction.Install;
                } else {
                    buttonMode = ButtonAction.Select;
                }
            }
        }

        Button button = (Button) view.findViewById(R.id.buttonLeft);
        // Each of the three modes assigns rid below, so the 0 is always replaced.
        int rid = 0;

        switch (buttonMode) {
            case Buy:
                button.setText(R.string.buy);
                rid = R.raw.dollar;
                break;

            case Install:
                button.setText(R.string.install);
                rid = R.raw.download;
                break;

            case Select:
                button.setText(R.string.select);
                rid = R.raw.select;
                break;
        }

        int width = (int) MathUtils.dpToPixels(AppContextHolder.context);
        // The icon is square, with its height copied from the computed width.
        int height = width;

        Bitmap bitmap = BitmapRenderer.loadSvgResource(rid, width, height, Bitmap.Config.ARGB_8888);
        button.setCompoundDrawablesWithIntrinsicBounds(
                new BitmapDrawable(ResourcesHolder.resources, bitmap),
                null,
                null,
                null
        );
    }

    /**
     * Sets the item id and free flag on the downloader singleton, posts it to the worker loop,
     * then swaps any open progress dialog for a new one. The dialog is shown even when runOnLooper
     * returns false because the fragment is paused.
     */
    private void startDownload(boolean free)
    {
        downloading = true;

        ContentDownloader downloader = ContentDownloader.getInstance();
        downloader.itemId = sku;
        downloader.free = free;

        // Posts the same singleton configured just above, so its fields must be set before this
        // call.
        runOnLooper(ContentDownloader.getInstance(), this);

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }
        }

        // The dialog is determinate and cancelable, and cancelling it goes to onCancel, which
        // stops the download loop.
        progressDialog = ProgressDialog.show(
                getActivity(),
                BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(101) :  SfsText.getInstance().lookupText(100),
                BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(99) :  SfsText.getInstance().lookupText(98),
                false, true, this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);
    }

    /**
     * Reports true when the activity exists and there is neither a network connection nor Wi-Fi
     * enabled. It still reports true if showing the prompt throws, so the caller records the
     * pending action anyway. It reports false with no activity.
     */
    private boolean showDialogIfBlocked()
    {
        if (getActivity() != null && !NetworkUtils.isNetworkConnected(getActivity()) && !NetworkUtils.isWifiEnabled(getActivity())) {
            try {
                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                dialogFragment.enableCancel = true;
                dialogFragment = dialogFragment.setListener(this);
                dialogFragment.useYesNo =  true;
                dialogFragment.message = BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(107) :  SfsText.getInstance().lookupText(106);

                dialogFragment.show(this.getFragmentManager(), TAG_INSTALL_DIALOG);
            } catch (NullPointerException e) {
            }
            return true;
        }

        return false;
    }

    /**
     * Asks the activity's billing service for a purchase bundle for this sku, then launches its
     * pending intent. An error dialog ends with code 10 for a remote failure, 11 for any null on
     * the way (no activity service, bundle or intent), and 12 when the intent cannot be sent.
     */
    private void launchPurchaseFlow()
    {
        try {
            ContentActivity activity = ((ContentActivity) getActivity());
            if (activity == null) {
                return;
            }

            Bundle buyIntentBundle = activity.serviceConnection.service.requestPurchaseIntent(3, activity.getPackageName(),
                    sku, SfsText.getInstance().lookupText(1), null);

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(SfsText.getInstance().lookupText(38));
            // Request code 12020 must match the check in onActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    12020, new Intent(),
                    Integer.valueOf(0),
                    Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (RemoteException e) {
            try {
                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                dialogFragment.useYesNo = true;
                dialogFragment.message =  (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(93) :  SfsText.getInstance().lookupText(92)) + " " + (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(89) :  SfsText.getInstance().lookupText(88)) + "10.";
                dialogFragment.show(this.getFragmentManager(), null);
            } catch (NullPointerException ne) {
            }
        } catch (NullPointerException e) {
            try {
                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                dialogFragment.useYesNo = true;
                dialogFragment.message =  (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(93) :  SfsText.getInstance().lookupText(92)) + " " + (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(89) :  SfsText.getInstance().lookupText(88)) + "11.";
                dialogFragment.show(this.getFragmentManager(), null);
            } catch (NullPointerException e2) {
            }
        } catch (IntentSender.SendIntentException e) {
            try {
                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                dialogFragment.useYesNo = true;
                dialogFragment.message =  (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(93) :  SfsText.getInstance().lookupText(92)) + " " + (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(89) :  SfsText.getInstance().lookupText(88)) + "12.";
                dialogFragment.show(this.getFragmentManager(), null);
            } catch (NullPointerException ne) {
            }
        }
    }

    private enum ButtonAction {
        Buy,
        Install,
        Select
    }

    /**
     * Closes the Wi-Fi wait dialog and replays the deferred action, if any. It then posts the
     * downloader to the worker thread in every case, even when nothing was pending.
     */
    @Override
    public final void refresh()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (pendingAction == ButtonAction.Buy) {
            launchPurchaseFlow();
        } else if (pendingAction == ButtonAction.Install) {
            startDownload(this.available);
        }

        runOnLooper(ContentDownloader.getInstance(), this);
    }

    /**
     * The toast and the button update run for every state. Only PurchasedData clears the
     * downloading flag and offers to apply the theme under the "actTheme" id.
     */
    @Override
    public final void onPurchaseData(TaskCache.DataState state)
    {
        if (state == TaskCache.DataState.PurchasedData) {
            downloading = false;
        }

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }
        }

        onError(BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(97) :  SfsText.getInstance().lookupText(96));
        this.state = state;
        updateButtons(null);

        if (state == TaskCache.DataState.PurchasedData) {
            try {
                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                dialogFragment.enableCancel = true;
                dialogFragment = dialogFragment.setListener(this);
                dialogFragment.useYesNo =  true;
                dialogFragment.message = BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(109) :  SfsText.getInstance().lookupText(108);

                dialogFragment.show(getFragmentManager(), "actTheme");
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Does nothing when no progress dialog is open.
     */
    @Override
    public final void showMessage(String message)
    {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Routes each confirmation by dialog id: the Wi-Fi prompt, the apply prompt ("actTheme") or
     * the download prompt ("dwnTheme"). Unknown ids are ignored.
     */
    @Override
    public final void onResult(boolean isOk, String id)
    {
        Context context = AppContextHolder.context;
        if (id == TAG_INSTALL_DIALOG) {
            if (isOk) {
                progressDialog = ProgressDialog.show(
                        getActivity(),
                        BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(101) :  SfsText.getInstance().lookupText(100),
                        BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(103) :  SfsText.getInstance().lookupText(102),
                        true, true);
                progressDialog.setCanceledOnTouchOutside(false);
                // Wi-Fi is switched on before the PollingTask is posted, with this fragment as its
                // listener.
                NetworkUtils.enableWifi(context);

                runOnLooper(new PollingTask(), this);
            } else {
                // Declining closes the dialog but leaves pendingAction set.
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                    }
                }
            }

            return;
        }

        if (id == "actTheme") {
            if (isOk) {
                WallpaperPreferenceActivity.SettingsFragment.applyTheme(sku);
            }

            return;
        }

        if (id == "dwnTheme") {
            if (isOk) {
                startDownload(this.available);
            }

            return;
        }
    }

    @Override
    public final void onFinished()
    {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onError(String error)
    {
        Toast.makeText(AppContextHolder.context, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The cache state and availability are left as they were, so the button becomes Install or
     * Select depending on the stored state.
     */
    @Override
    public final void onDownloadComplete()
    {
        purchased = true;
        updateButtons(null);
    }

    /**
     * A plain message dialog without a listener, so its result is never routed through onResult.
     */
    @Override
    public final void onStatus(String message)
    {
        try {
            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
            dialogFragment.message = message;
            dialogFragment.show(this.getFragmentManager(), null);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Handles only request code 12020 with RESULT_OK. A missing response-code extra defaults to 0
     * and is treated as success. The purchase JSON must name this sku, or error 15 is shown. On a
     * match the item is marked purchased and the download prompt ("dwnTheme") is offered. Any
     * other code is shown in the message; for example, code 7 ends it with "7.". JSON errors show
     * 13 and null values show 14.
     */
    @Override
    public final void onActivityResult(int rc, int resultCode, Intent data)
    {
        try {
            if (rc == 12020 && resultCode == Activity.RESULT_OK) {
                try {
                    int billingResponseCode = data.getIntExtra(SfsText.getInstance().lookupText(2), 0);
                    if (billingResponseCode == 0) {
                        String purchaseData = data.getStringExtra(SfsText.getInstance().lookupText(42));
                        JSONObject pd = new JSONObject(purchaseData);

                        if (!pd.getString(SfsText.getInstance().lookupText(30)).equals(this.sku)) {
                            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                            dialogFragment.useYesNo = true;
                            dialogFragment.message =  (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(93) :  SfsText.getInstance().lookupText(92)) + (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(89) :  SfsText.getInstance().lookupText(88)) + "15.";
                            dialogFragment.show(this.getFragmentManager(), null);
                            return;
                        }

                        this.purchased = true;

                        updateButtons(getView());

                        try {
                            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                            dialogFragment.enableCancel = true;
                            dialogFragment = dialogFragment.setListener(this);
                            dialogFragment.useYesNo = true;
                            dialogFragment.message = BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(95) :  SfsText.getInstance().lookupText(94);

                            dialogFragment.show(getFragmentManager(), "dwnTheme");
                        } catch (NullPointerException e) {
                        }
                    } else {
                        try {
                            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                            dialogFragment.useYesNo = true;
                            dialogFragment.message =  (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(93) :  SfsText.getInstance().lookupText(92)) + (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(91) :  SfsText.getInstance().lookupText(90)) + billingResponseCode + ".";
                            dialogFragment.show(this.getFragmentManager(), null);
                        } catch (NullPointerException e) {
                        }
                    }
                } catch (JSONException e) {
                    try {
                        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                        dialogFragment.useYesNo = true;
                        dialogFragment.message =  (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(93) :  SfsText.getInstance().lookupText(92)) + (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(89) :  SfsText.getInstance().lookupText(88)) + "13.";
                        dialogFragment.show(this.getFragmentManager(), null);
                    } catch (NullPointerException ne) {
                    }
                } catch (NullPointerException e) {
                    try {
                        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                        dialogFragment.useYesNo = true;
                        dialogFragment.message =  (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(93) :  SfsText.getInstance().lookupText(92)) + (BuildFlags.isAltBuild() ?  SfsText.getInstance().lookupText(89) :  SfsText.getInstance().lookupText(88)) + "14.";
                        dialogFragment.show(this.getFragmentManager(), null);
                    } catch (NullPointerException ne) {
                    }
                }
            }
        } catch (NullPointerException e) {
        }

        return;
    }

    /**
     * The host must be a ContentActivity for the cast. Its billing connection is handed to the
     * downloader singleton used by startDownload.
     */
    @TargetApi(16)
    @Override
    public final void onAttach(Activity context)
    {
        super.onAttach(context);
        ContentActivity contextActivity = ((ContentActivity)context);

        ContentDownloader.getInstance().billing = (contextActivity != null)?contextActivity.serviceConnection:null;
    }

    @TargetApi(23)
    @Override
    public final void onAttach(Context context)
    {
        // Reads the host through getActivity rather than the parameter, and sets the same
        // downloader field as the Activity overload.
        super.onAttach(context);
        ContentActivity contextActivity = ((ContentActivity) getActivity());

        ContentDownloader.getInstance().billing = (contextActivity != null)?contextActivity.serviceConnection:null;
    }

    /**
     * Cancelling the download dialog stops the worker loop when a thread is held.
     */
    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        if (looper != null) {
            looper.stopLoop();
        }
        downloading = false;
    }

    /**
     * Clears pendingAction first, so only the latest deferred click is ever replayed.
     */
    @Override
    public final void onClick(View view)
    {
        if (view.getId() == R.id.buttonRight) {
            try {
                getFragmentManager().popBackStack();
            } catch (NullPointerException e) {
            }
        } else if (view.getId() == R.id.buttonLeft) {
            pendingAction = null;
            if (buttonMode == ButtonAction.Buy) {
                if (showDialogIfBlocked()) {
                    pendingAction = ButtonAction.Buy;
                } else {
                    launchPurchaseFlow();
                }
            } else if (buttonMode == ButtonAction.Install) {
                if (showDialogIfBlocked()) {
                    pendingAction = ButtonAction.Install;
                } else {
                    startDownload(this.available);
                }
            } else if (buttonMode == ButtonAction.Select) {
                WallpaperPreferenceActivity.SettingsFragment.applyTheme(sku);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, because getArguments is used directly.
        sku = getArguments().getString(ARG_SKU);
        description = getArguments().getString(ARG_DESCRIPTION);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        Button buttonl = (Button) view.findViewById(R.id.buttonLeft);
        Button buttonr = (Button) view.findViewById(R.id.buttonRight);
        buttonl.setOnClickListener(this);
        buttonr.setOnClickListener(this);

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(this.description);

        SkuPreviewView sv = (SkuPreviewView) view.findViewById(R.id.skupreview_view);
        sv.setSku(this.sku);

        // The cache entry's pending, status and valid fields become purchased, state and
        // available, and decide the first button mode.
        TaskCache.CacheEntry entry = TaskCache.getInstance().get(sku);
        this.purchased = entry.pending;
        this.state = entry.status;
        this.available = entry.valid;

        updateButtons(view);

        return view;
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();

        // Detaches both click listeners so the buttons no longer call back into this fragment.
        Button buttonl = (Button) getView().findViewById(R.id.buttonLeft);
        Button buttonr = (Button) getView().findViewById(R.id.buttonRight);
        buttonl.setOnClickListener(null);
        buttonr.setOnClickListener(null);
    }

    @Override
    public final void onResume()
    {
        // Only delegates, so BaseFragment still creates a worker thread on each resume.
        super.onResume();
    }
}
