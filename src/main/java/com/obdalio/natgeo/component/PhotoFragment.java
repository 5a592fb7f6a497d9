/*
 * Shows one photo in a fragment: it reads the Photo from the arguments, inflates the layout and
 * starts an async load through DataLoaderExecutor. The callback switches the view between the
 * loading, failure and success panels. On success it sets the bitmap, notifies the registered
 * SuccessfulLoadListeners, fills in the text views and wires the more-info button to a
 * MoreInfoFragment bottom sheet. In portrait, a global layout listener caps the image height, and
 * setupAdvert may add a banner based on a counter kept in default shared preferences.
 * onDestroyView cancels the load, removes the layout listener and detaches drawables, and
 * onDestroy drops the listeners.
 */
package com.obdalio.natgeo.component;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.constant.Preference;
import com.obdalio.natgeo.loader.DataLoaderExecutor;
import com.obdalio.natgeo.loader.DataParser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ortiz.touchview.TouchImageView;

import java.util.ArrayList;
import java.util.List;

import static com.obdalio.natgeo.constant.Constants.PHOTO_FRAGMENT_BANNER_ADVERT_COUNT;

/**
 * The type parameter P is only passed on to the DataLoaderExecutor built in loadContent.
 */
public class PhotoFragment<P extends DataParser> extends Fragment {

    private static final String TAG = "PhotoFragment";
    private static final String PHOTO = "photo";

    /**
     * Read from the arguments in onCreateView, so getPhoto returns null until the view has been
     * created.
     */
    private Photo photo;
    private DataLoaderExecutor<P> loadTask;
    /**
     * Details from the last successful load; it stays null until then, or when a load returns a
     * bitmap without details.
     */
    private DataParser data = null;
    /**
     * Replaced by a new sheet on every click of the more-info button.
     */
    private MoreInfoFragment bottomSheetDialogFragment = null;
    /**
     * Called in the order the listeners were added. Duplicates are kept and called once per entry.
     * The list is emptied in onDestroy.
     */
    private List<SuccessfulLoadListener> successfulLoadListeners;
    /**
     * This field and maxHeightListener are set only in portrait. onDestroyView reads container
     * only when the listener is non-null.
     */
    private ViewGroup container;
    private ViewTreeObserver.OnGlobalLayoutListener maxHeightListener;

    /**
     * Keeping the photo in the arguments bundle, not a field, lets onCreateView read it again
     * after the framework re-creates the fragment.
     */
    public static PhotoFragment newInstance(Photo photo) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putParcelable(PHOTO, photo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list is built here rather than in onCreateView, so listeners added before the view
     * exists are kept.
     */
    public PhotoFragment() {
        this.successfulLoadListeners = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Assumes creation through newInstance; without arguments getArguments returns null and
        // this line throws.
        photo = getArguments().getParcelable(PHOTO);
        Log.d(TAG, String.format("Creating PhotoFragment view. Photo: %s, ID: %d", photo, getId()));

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.photo_fragment, container, false);
        // The reload button is wired before the first load, so a fast failure already has a
        // working retry.
        setupReloadBtn(rootView);
        loadContent(rootView);

        /* Update the max height for displaying the image in portrait mode */
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Runs on every global layout pass of the container, not once, so the cap follows the
            // container height; for a 1200px container it is 1200 / 3 * 2 = 800px, with integer
            // division done first. onDestroyView removes it from the container.
            this.container = container;
            maxHeightListener = () -> {
                TouchImageView imgView = rootView.findViewById(R.id.image_view);
                if (imgView != null) {
                    imgView.setMaxHeight(container.getHeight() / 3 * 2);
                }
            };
            container.getViewTreeObserver()
                    .addOnGlobalLayoutListener(maxHeightListener);
        }

        // Runs after photo is set above, because setupAdvert checks the photo type.
        setupAdvert(rootView);

        return rootView;
    }

    /**
     * The counter starts at 1 when unset. Each qualifying view stores count + 1 and returns while
     * the count is below the threshold. With a threshold of 5, views 1 to 4 only count up, and
     * view 5 shows a banner and resets the counter to 1. Landscape views and POTD photos return
     * before the counter is read, so they neither count nor show an ad.
     */
    private void setupAdvert(ViewGroup rootView) {
        Log.i(TAG, "Setting up advert.");
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "Bypassing advert. Device is not in portrait orientation");
            return;
        }
        if (photo.getType() == PhotoType.POTD) {
            Log.d(TAG, "Bypassing advert. Photo type not supported");
            return;
        }

        // Get advert count
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final int advertCount = prefs.getInt(Preference.BANNER_ADVERT_COUNT, 1);
        prefs.edit().putInt(Preference.BANNER_ADVERT_COUNT, advertCount + 1).apply();

        // Do nothing if advert count not met
        if (advertCount < PHOTO_FRAGMENT_BANNER_ADVERT_COUNT) {
            Log.i(TAG, "Advert view threshold not reached yet.");
            return;
        }

        Log.i(TAG, "Advert view threshold met. Attempting to display banner advert");
        // Reset advert count
        prefs.edit().putInt(Preference.BANNER_ADVERT_COUNT, 1).apply();

        // Create the banner advert view
        AdView adView = new AdView(getContext());
        adView.setAdSize(AdSize.BANNER);
        // A clear FLAG_DEBUGGABLE bit marks a release build, and this bit alone chooses the ad
        // unit id.
        final boolean isReleaseBuild = (getActivity().getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        if (isReleaseBuild) {
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
        } else {
            adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");  // DEBUG Unit ID
        }


        // The banner sits bottom-centred inside loadSuccessPanel, which must be a RelativeLayout
        // for the assignment below and for these rules to apply.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(params);

        RelativeLayout outerLayout = rootView.findViewById(R.id.loadSuccessPanel);
        outerLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Check if advert fits on screen
        outerLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A height of 0 means the ad has not been laid out with content yet, so the check
            // waits for a later layout pass.
            if (adView.getHeight() == 0) {
                // Advert not loaded yet
                Log.d(TAG, "Advert not loaded yet");
                return;
            }
            int requiredHeight = rootView.findViewById(R.id.successPanelContent).getHeight()
                    + adView.getHeight();

            if (outerLayout.getHeight() < requiredHeight) {
                Log.i(TAG, "Not enough room for advert.");

                // Retry the advert on the next view
                prefs.edit().putInt(Preference.BANNER_ADVERT_COUNT, PHOTO_FRAGMENT_BANNER_ADVERT_COUNT)
                        .apply();
                adView.setVisibility(View.GONE);
            } else {
                Log.i(TAG, "Displaying advert.");
            }
        });

    }

    @Override
    public void onResume() {
        Log.d(TAG, String.format("Resuming PhotoFragment view. Photo: %s, ID: %d", photo, getId()));
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, String.format("Pausing PhotoFragment view. Photo: %s, ID: %d", photo, getId()));
        super.onPause();
    }

    /**
     * A click restores the loading state and calls loadContent again, which replaces loadTask with
     * a new executor.
     */
    private void setupReloadBtn(ViewGroup rootView) {
        Log.d(TAG, "Setting up reload button.");
        final ImageView button = rootView.findViewById(R.id.reloadBtn);
        button.setOnClickListener(v -> {
            Log.d(TAG, "Reload button has been clicked.");
            rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.loadFailPanel).setVisibility(View.GONE);
            rootView.findViewById(R.id.loadSuccessPanel).setVisibility(View.GONE);
            loadContent(rootView);
            Log.d(TAG, "Finished processing reload button click.");
        });
        Log.d(TAG, "Finished setting up reload button.");
    }

    /**
     * Each call builds a new executor, stores it in loadTask so onDestroyView can cancel it, and
     * passes the photo to load. The callback takes a null result as failure. Otherwise it uses the
     * result's bitmap and its parsed details separately.
     */
    private void loadContent(@NonNull ViewGroup rootView) {
        Log.d(TAG, "Starting content load.");
        // Measured from here so a failure can be held back until the spinner has shown for 500ms.
        long startTime = System.currentTimeMillis();
        loadTask = new DataLoaderExecutor<>(this.getActivity(), this.getContext());

        loadTask.executeAsync(
                data -> {
                    if (data == null) {
                        Log.d(TAG, "Failed to load data for fragment.");
                        // If loading faster than 500ms, add in a delay to show
                        // loading sign for min amount of time
                        long loadTime = System.currentTimeMillis() - startTime;
                        if (loadTime < 500L) {
                            Log.d(TAG, "Starting delayed load fail.");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final View loadingPanel = rootView.findViewById(R.id.loadingPanel);
                                    final View loadFailPanel = rootView.findViewById(R.id.loadFailPanel);
                                    // Looked up again and null-checked because unbindDrawables may
                                    // have removed every child during the delay, and findViewById
                                    // then returns null.
                                    if (loadingPanel != null && loadFailPanel != null) {
                                        Log.d(TAG, "Showing reload button again after delay.");
                                        loadingPanel.setVisibility(View.GONE);
                                        loadFailPanel.setVisibility(View.VISIBLE);
                                    } else {
                                        Log.d(TAG, "Cancelling showing reload button as view has " +
                                                "been destroyed.");
                                    }
                                }
                            }, 500L - loadTime);
                        } else {
                            Log.d(TAG, "Showing reload button again.");
                            rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            rootView.findViewById(R.id.loadFailPanel).setVisibility(View.VISIBLE);
                        }

                        // Set the error message
                        TextView errMsg = rootView.findViewById(R.id.img_load_fail_msg);
                        Log.d(TAG, "Failed to load photo.");
                        errMsg.setText(R.string.img_load_fail_msg_fail);
                    } else {
                        rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                        final Bitmap bmp = data.getBmp();
                        // The bitmap and the details come from the same result, but the details
                        // may be null while the bitmap is present; the success panel is still
                        // shown then.
                        PhotoFragment.this.data = data.getData();

                        rootView.findViewById(R.id.loadSuccessPanel).setVisibility(View.VISIBLE);

                        // Load the image
                        final ImageView imgView = rootView.findViewById(R.id.image_view);
                        imgView.setImageBitmap(bmp);

                        // Notify listeners
                        for (SuccessfulLoadListener listener : successfulLoadListeners) {
                            listener.onSuccessfulLoad(photo);
                        }

                        //Populate the text views and more info button
                        final TextView title = rootView.findViewById(R.id.title);
                        final TextView desc = rootView.findViewById(R.id.desc);
                        final TextView date = rootView.findViewById(R.id.date);
                        final TextView photographer = rootView.findViewById(R.id.photographer);
                        // Without details only the title shows a failure text. Description, date
                        // and photographer keep their layout values, and the more-info button gets
                        // no click listener.
                        if (PhotoFragment.this.data == null) {
                            Log.d(TAG, "Failed to load photo details.");
                            title.setText(getResources().getString(R.string.load_failed_data));
                        } else {
                            // Title, description and photographer may be null; title and
                            // photographer are hidden then.
                            String t = PhotoFragment.this.data.getTitle(null);
                            String d = PhotoFragment.this.data.getDesc(null);
                            String p = PhotoFragment.this.data.getPhotographerName(null);
                            // API 24 and later need the mode flag; older releases only offer the
                            // one-argument fromHtml.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                if (t != null) {
                                    title.setText(Html.fromHtml(t, Html.FROM_HTML_MODE_LEGACY));
                                }
                                if (d != null) {
                                    desc.setText(Html.fromHtml(d, Html.FROM_HTML_MODE_LEGACY));
                                }
                                if (p != null) {
                                    photographer.setText(Html.fromHtml(p,
                                            Html.FROM_HTML_MODE_LEGACY));
                                }

                            } else {
                                if (t != null) {
                                    title.setText(Html.fromHtml(t));
                                }
                                if (d != null) {
                                    desc.setText(Html.fromHtml(d));
                                }
                                if (p != null) {
                                    photographer.setText(Html.fromHtml(p));
                                }
                            }
                            // Only title and photographer are hidden when null; the description
                            // view stays visible.
                            title.setVisibility(t == null ? View.GONE : View.VISIBLE);
                            date.setText(Utils.dateToStringLocal(getContext(), PhotoFragment.this.data.getDate()));
                            photographer.setVisibility(p == null ? View.GONE : View.VISIBLE);
                            final Button moreInfoBtn = rootView.findViewById(R.id.moreInfoBtn);
                            // Null-checked because the inflated layout may lack this button. Each
                            // click builds a sheet from the photo and the details as they are at
                            // click time.
                            if (moreInfoBtn != null) {
                                moreInfoBtn.setOnClickListener(v -> {
                                    bottomSheetDialogFragment = MoreInfoFragment.newInstance(photo,
                                            PhotoFragment.this.data);
                                    bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(),
                                            bottomSheetDialogFragment.getTag());
                                });
                            }
                            Log.d(TAG, "Finished content load task.");
                        }
                    }
                }, photo);
        Log.d(TAG, "Finished content load method.");
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, String.format("DestroyingView PhotoFragment view. Photo: %s", photo));
        // Cancels the pending load and drops the executor, so the next loadContent starts from a
        // fresh one.
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        // The listener is a lambda that holds rootView and container. Leaving it on the
        // container's observer would keep the old view tree reachable and go on resizing a
        // detached image.
        if (maxHeightListener != null) {
            container.getViewTreeObserver().removeOnGlobalLayoutListener(maxHeightListener);
            maxHeightListener = null;
        }
        final ViewGroup rootView = (ViewGroup) getView();
        if (rootView != null) {
            Log.d(TAG, "Unbinding drawables.");
            unbindDrawables(rootView);
        }
    }

    /**
     * Clears each background drawable's callback and removes the children of every ViewGroup,
     * working depth-first. AdapterView is skipped, and its children are not visited, because
     * AdapterView throws UnsupportedOperationException on removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Does nothing when there is no view; otherwise it assumes image_view is present and resets
     * its zoom.
     */
    public void onBlur() {
        Log.d(TAG, "Resetting zoom to default.");
        View view = getView();
        if (view != null) {
            final TouchImageView imgView = view.findViewById(R.id.image_view);
            imgView.resetZoom();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, String.format("Destroying PhotoFragment view. Photo: %s", photo));
        // Emptying the list releases the objects that registered as listeners, even if the
        // fragment instance itself is still referenced.
        successfulLoadListeners.clear();
        super.onDestroy();
    }

    public interface SuccessfulLoadListener {
        void onSuccessfulLoad(Photo photo);
    }

    public Photo getPhoto() {
        return photo;
    }

    /**
     * No duplicate check is made: a listener added twice is called twice.
     */
    public void addOnSuccessLoadListener(SuccessfulLoadListener listener) {
        this.successfulLoadListeners.add(listener);
    }

}
