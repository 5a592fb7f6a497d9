/*
 * Bottom sheet that shows a photo's photographer avatar, photographer name and location, place,
 * date taken and camera settings, all read from the parser given to newInstance. For each field,
 * setText renders the value as HTML, and setupContainer hides the row when the value is null. When
 * setupContainer is given a label, a tap on the row shows that label as a toast. The photographer,
 * location and external-link rows open a Custom Tab or a map intent instead. The sheet dismisses
 * itself whenever the fragment pauses.
 */
package com.obdalio.natgeo.component;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.constant.ImageType;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.DataParser;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.joda.time.DateTime;

public class MoreInfoFragment<D extends DataParser> extends BottomSheetDialogFragment {
    private final static String TAG = "MoreInfoFragment";

    private Photo photo;
    private D parser;
    /**
     * Holds the last label toast so that tapping another row cancels it, instead of queueing
     * toasts one after another.
     */
    private Toast lastToast = null;

    /**
     * Sets the fields directly on the instance rather than through an arguments Bundle. photo and
     * parser must be set before setupContainer runs.
     */
    static < D extends DataParser > MoreInfoFragment newInstance(Photo photo, D parser) {
        MoreInfoFragment f = new MoreInfoFragment();

        f.photo = photo;
        f.parser = parser;

        return f;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the sheet whenever the fragment pauses, for example when a link below opens
        // another activity.
        this.dismiss();
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        View view = View.inflate(this.getContext(), R.layout.more_info, null);
        dialog.setContentView(view);

        // Load the avatar
        ImageView avatarView = view.findViewById(R.id.avatar);
        // The signature from Utils keys Glide's cache by photo and by the avatar image type.
        // DiskCacheStrategy.ALL keeps both the original and the decoded image, and the default
        // avatar is shown while loading and on failure.
        RequestOptions options = new RequestOptions()
                .signature(
                        Utils.getImgCacheSignature(
                                this.getContext(),
                                this.photo,
                                ImageType.AVATAR))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default);
        Glide
                .with(this)
                .load(Utils.getAvatarUrl(this.photo))
                .apply(options)
                .into(avatarView);

        // Add the photographer's information
        String photographerName = this.parser.getPhotographerName();
        setText(view, R.id.photographerName, photographerName);
        // No label is passed, so no toast listener is set here and the link listener below is the
        // row's only click action.
        setupContainer(view, R.id.photographerContainer, photographerName != null);

        String photographerLocation = this.parser.getPhotographerLocation();
        setText(view, R.id.photographerLocation, photographerLocation);
        // Here it is the location TextView itself that is hidden when empty, not a separate
        // container.
        setupContainer(view, R.id.photographerLocation, photographerLocation != null);
        // Only the parser's URL being null is checked. The link that is opened is built by Utils
        // from the photo, not from that URL.
        if (this.parser.getPhotographerUrl() == null) {
            view.findViewById(R.id.photographerExternalLinkIcon).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.photographerContainer).setOnClickListener(linkView -> {
                Uri uri = Uri.parse(Utils.getNatGeoPhotographerUrl(photo));

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(ContextCompat.getColor(this.getContext(), R.color.chromeTabActionBar));

                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(this.getContext(), uri);
            });
        }

        // Add the location information
        String location = this.parser.getLocation();
        setText(view, R.id.location, location);
        // The label toast listener set here is replaced by setOnClickListener below whenever a
        // location exists, because a View keeps only one click listener. The toast therefore
        // applies only to a row that is already hidden.
        setupContainer(view, R.id.locationContainer, location != null, R.string.locationLbl);
        if (location == null) {
            view.findViewById(R.id.locationExternalLinkIcon).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.locationContainer).setOnClickListener(linkView -> {
                Uri uri;

                try {
                    // geo:0,0?q= asks a map app to search for the text. URLEncoder turns spaces
                    // into '+' and escapes other reserved characters.
                    uri = Uri.parse("geo:0,0?q=" + URLEncoder.encode(this.parser.getLocation(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Failed to encode location URL.");
                    Toast.makeText(this.getContext(), R.string.urlOpenFail, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            });
        }

        // Add the date information
        DateTime dateTaken = this.parser.getDateTaken();
        setText(view, R.id.dateTaken, Utils.dateToStringLocal(this.getContext(), dateTaken));
        // The row is hidden when dateTaken is null, whatever text the formatter produced for it.
        setupContainer(view, R.id.dateTakenContainer, dateTaken != null, R.string.dateTakenLbl);

        // Add the camera information
        String camera = this.parser.getCamera();
        setText(view, R.id.camera, camera);
        setupContainer(view, R.id.cameraContainer, camera != null, R.string.cameraLbl);

        Integer focalLength = this.parser.getFocalLength();
        // The raw number decides whether the row is visible, while the parser formats the text
        // that is shown.
        setText(view, R.id.focalLength, this.parser.getFocalLengthDisplayString(focalLength));
        setupContainer(view, R.id.focalLengthContainer, focalLength != null, R.string.focalLengthLbl);

        String shutterSpeed = this.parser.getShutterSpeed();
        setText(view, R.id.shutterSpeed, shutterSpeed);
        setupContainer(view, R.id.shutterSpeedContainer, shutterSpeed != null, R.string.shutterSpeedLbl);

        Double aperture = this.parser.getAperture();
        setText(view, R.id.aperture, this.parser.getApertureDisplayString(aperture));
        setupContainer(view, R.id.apertureContainer, aperture != null, R.string.apertureLbl);

        Integer iso = this.parser.getIso();
        // A null iso formats as the text "null", but the row is then hidden by the next line.
        setText(view, R.id.iso, String.format(Locale.ENGLISH, "%d", iso));
        setupContainer(view, R.id.isoContainer, iso != null, R.string.isoLbl);

        View externalLinkContainer = view.findViewById(R.id.externalLinkContainer);
        TextView externalLinkView = view.findViewById(R.id.externalLink);
        // POTD and YS photos get the National Geographic label and APOD photos the NASA label. Any
        // other type keeps the layout's own text.
        if ((this.photo.getType() == PhotoType.POTD) || (this.photo.getType() == PhotoType.YS)) {
            externalLinkView.setText(R.string.natgeo_link);
        } else if (this.photo.getType() == PhotoType.APOD) {
            externalLinkView.setText(R.string.nasa_link);
        }
        // This row is always clickable. It uses the dialog's context to build the Custom Tab and
        // its toolbar colour.
        externalLinkContainer.setOnClickListener(linkView -> {
            Uri uri = Uri.parse(Utils.getExternalUrl(photo));

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(dialog.getContext(), R.color.chromeTabActionBar));

            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(dialog.getContext(), uri);
        });
    }

    /**
     * -1 means no label, so the row gets no toast listener.
     */
    private void setupContainer(View view, int containerId, boolean isVisible) {
        setupContainer(view, containerId, isVisible, -1);
    }

    private void setupContainer(View view, int containerId, boolean isVisible, final int labelResId) {
        View container = view.findViewById(containerId);
        container.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (labelResId != -1) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastToast != null) {
                        lastToast.cancel();
                    }

                    lastToast = Toast.makeText(getContext(), labelResId, Toast.LENGTH_SHORT);
                    lastToast.show();
                }
            });
        }
    }

    /**
     * A null value clears the TextView. Other values are parsed as HTML, so markup inside parser
     * strings is rendered. API 24 and up takes an explicit legacy mode, and older versions use the
     * one-argument form.
     */
    private void setText(View view, int labelId, String text) {
        TextView textView = view.findViewById(labelId);
        if (text == null) {
            textView.setText(null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Spanned htmlText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                textView.setText(htmlText);
            } else {
                Spanned htmlText = Html.fromHtml(text);
                textView.setText(htmlText);
            }
        }
    }
}
