/*
 * Shows a form row where the user attaches one photo to an attribute. The photo can be taken with
 * a camera app or picked from the system media picker, and can then be cleared, rotated in
 * 90-degree steps, exported to the device gallery or opened in a viewer. Camera and picker results
 * go through setPhoto. It reads the image bounds and EXIF orientation from a marked stream, scales
 * the image down to the configured larger side, turns it upright and shows a smaller preview copy.
 * Each user change writes a JPEG under a fresh random GUID through generateNewBlobInfo and evicts
 * the previous blob. getValueFromUi then reports that BlobInfo, a null value or the unchanged old
 * value. photoBitmap, photoRotation, blobInfo and hasChanged are shared by all these paths, and
 * toBundle and fromBundle carry them across a process restart.
 */
package net.fennetro.android.ui.inputview;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import mil.nga.tiff.io.IOUtils;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.IPermissionResultReceiver;
import net.fennetro.android.activity.I_ActivityResultCallback;
import net.fennetro.android.activity.FennetroPermissionChecker;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.FileUtils;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.client.filecache.I_FileAccessor;
import net.fennetro.genui.JsEventType;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one photo at a time. photoBitmap is the upright full-size image, and blobInfo
 * describes the JPEG file last written to the blob cache for it.
 */
public class PhotoInputView extends InputViewBase {
    private final Logger log = LoggerFactory.getLogger(getClass().toString());
    /**
     * Bundle keys written by toBundle and read by fromBundle. The rotation and changed flag are
     * stored only together with image data.
     */
    private static final String BUNDLE_IMAGE_DATA = "image_data";
    private static final String BUNDLE_PREVIEW_ROTATION = "preview_rotation";
    private static final String BUNDLE_PHOTO_CHANGED = "photo_changed";

    /**
     * Shared duration of the rotate and scale animations that onRotate runs together.
     */
    private static final int ANIMATION_TIME_MS = 400;

    private final TextView label;
    private final ProgressBar progressBar;
    private final ImageButton shootPhoto;
    private final ImageButton loadPhoto;
    private final ImageButton clearPhoto;
    private final ImageButton rotateLeft, rotateRight, saveGalleryButton;
    private ImageView photoPreview;
    private LinearLayout linearLayout;
    private LinearLayout innerLayout;
    /**
     * Upper bound for the longer side of the stored bitmap, read from the attribute configuration
     * with 640 passed in. A value of 0 makes setPhoto keep the decoded size.
     */
    private final int requestedPhotoSizeLargerSide;
    private final FennetroActivity activity;
    private final PoiShard poiShard;

    /**
     * Fixed file in the app's external files directory. The camera app writes into it, and the
     * intent fallback overwrites it with a PNG. The same name is reused for every capture.
     */
    private final File currentTempFile;

    /**
     * Metadata of the blob that currently represents the photo. It is replaced by
     * generateNewBlobInfo, set from the attribute value by setValueToUi, and nulled by
     * clearPhotoFromUi after its file is evicted.
     */
    private BlobInfo blobInfo;
    /**
     * True once the user loaded, rotated or cleared a photo. getValueFromUi uses it to decide
     * whether the old value still holds.
     */
    private boolean hasChanged = false;
    /**
     * User rotation in degrees, kept at 0, 90, 180 or 270 by onRotate. The preview only shows it
     * through an animation. The pixels are turned only when rotateAsDesiredAndSave writes the
     * file.
     */
    private int photoRotation = 0;
    /**
     * Decoded photo after EXIF correction but before user rotation. null means no photo, which
     * decides the mandatory check and which buttons are visible.
     */
    private Bitmap photoBitmap = null;
    /**
     * Scale the last rotate animation left on the preview, so the next ScaleAnimation starts from
     * there instead of jumping back to 1.
     */
    private float currentAnimationScale = 1f;

    public PhotoInputView(FennetroActivity activity, JsWrapperAndroid jsWrapper, PoiShard poiShard, ValueHolder poiAttribValueHolder, GpsData poiData, InputViewBase poiInPoiParentView, boolean isChildInputView) {
        super(poiShard, poiAttribValueHolder, poiInPoiParentView, isChildInputView, jsWrapper);


        this.activity = activity;
        this.poiShard = poiShard;
        // The value is read once at construction, so later changes to the configuration do not
        // affect this view.
        requestedPhotoSizeLargerSide = poiAttribValueHolder.getPoiAttribConfig().getPhotoSizeLargerSide(640);

        // Generate and add the layout:
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. Its layout params are supplied when the row is added to this
        // view further down.
        linearLayout = (LinearLayout) inflater.inflate(R.layout.poi_row_photo, null);
        label = linearLayout.findViewById(R.id.poirow_title);
        renderTitle(linearLayout,label);

        innerLayout = linearLayout.findViewById(R.id.poirow_photo_inner_layout);
        shootPhoto = linearLayout.findViewById(R.id.poirow_shoot);
        loadPhoto = linearLayout.findViewById(R.id.poirow_open);
        clearPhoto = linearLayout.findViewById(R.id.poirow_clear);
        rotateLeft = linearLayout.findViewById(R.id.poirow_rotate_left);
        rotateRight = linearLayout.findViewById(R.id.poirow_rotate_right);
        saveGalleryButton = linearLayout.findViewById(R.id.poirow_save);
        photoPreview = linearLayout.findViewById(R.id.poirow_photo_image);
        progressBar = linearLayout.findViewById(R.id.poirow_photo_progressbar);

        // Every button handler reports exceptions to the crash reporter instead of letting them
        // escape the click callback.
        shootPhoto.setOnClickListener(v -> {
            try {
                onShootPhotoClick();
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, getErrorInfo(""), t);
            }
        });

        loadPhoto.setOnClickListener(v -> {
            try {
                // Restricts the system picker to images. The intent is built from the
                // PickVisualMedia contract and sent through the activity's callback mechanism.
                PickVisualMediaRequest pickVisualMediaRequest = new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build();
                activity.startActivityForResultWithCallback(new ActivityResultContracts.PickVisualMedia().createIntent(activity, pickVisualMediaRequest), new I_ActivityResultCallback() {
                    @Override
                    public void resultOk(int requesttype, Intent intent) {
                        try {
                            // A result without a data URI is ignored. Otherwise the content stream
                            // goes to setPhoto with notifyJs true, so the pick counts as an edit
                            // and creates a new blob.
                            final Uri uri = intent.getData();
                            if (uri != null) {
                                InputStream is = FennetroApplication.instance().getContentResolver().openInputStream(uri);
                                setPhoto(is, true);
                            }
                        } catch (Throwable t) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(PhotoInputView.this, "Failed to get Photo from gallery URI", t);
                        }
                    }

                    @Override
                    public void resultCancel(int requesttype, Intent intent) {
                        // Do nothing
                    }
                });
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, getErrorInfo("loadPhoto"), t);
            }
        });

        clearPhoto.setOnClickListener(v -> {
            try {
                onClearPhotoButtonClick();
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(PhotoInputView.this, getErrorInfo("clearPhoto"), t);
            }
        });

        // Exports the stored JPEG into the shared gallery. It does nothing when there is no blob
        // or the blob file is not present in the local cache.
        saveGalleryButton.setOnClickListener(view -> {
            if (blobInfo == null) {
                return;
            }
            File sourceFile = BlobCacheManagerAndroid.instance().getFileHandle(blobInfo.getGuid(), blobInfo.getType());
            if (sourceFile == null || !sourceFile.exists()) {
                return; // It works only from cache
            }

            ContentResolver resolver = FennetroApplication.instance().getContentResolver();
            ContentValues values = new ContentValues();
            // The title falls back to the GUID and the MIME type falls back to image/jpeg when the
            // BlobInfo lacks them. DATE_TAKEN is set only when a creation timestamp exists.
            values.put(MediaStore.Images.Media.TITLE, blobInfo.hasLabel() ? blobInfo.getLabel() : blobInfo.getGuid());
            values.put(MediaStore.Images.Media.MIME_TYPE, blobInfo.hasMimeType() ? blobInfo.getMimeType() : "image/jpeg");
            if (blobInfo.hasCreationTimstamp()) {
                values.put(MediaStore.Images.Media.DATE_TAKEN, blobInfo.getCreationTimstamp());
            }
            // insert creates the gallery entry. If it returns null, no bytes are written and no
            // toast is shown.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // Copies the cached file byte for byte, so the exported image includes the
                // rotation that generateNewBlobInfo baked in. try-with-resources closes both
                // streams.
                try (OutputStream out = resolver.openOutputStream(uri); InputStream in = Files.newInputStream(sourceFile.toPath())) {
                    if (out != null) {
                        IOUtils.copyStream(in, out);
                        Toast.makeText(activity, R.string.camera_saved_to_gallery, Toast.LENGTH_LONG).show();
                    }
                } catch (Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(this, "Failed to save image to gallery", t);
                }
            }
        });

        // Left and right rotation are the same operation with opposite 90-degree deltas.
        rotateLeft.setOnClickListener(v -> {
            try {
                onRotate(-90);
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(PhotoInputView.this, getErrorInfo("rotateLeft"), t);
            }
        });

        rotateRight.setOnClickListener(v -> {
            try {
                onRotate(90);
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(PhotoInputView.this, getErrorInfo("rotateRight"), t);
            }
        });

        // Open the cached photo in an external viewer app:
        photoPreview.setOnClickListener(view -> {
            if (photoBitmap != null) {
                try {
                    if (blobInfo != null) {
                        File sourceFile = BlobCacheManagerAndroid.instance().getFileHandle(blobInfo.getGuid(), blobInfo.getType());
                        if (sourceFile != null) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(createTempFileUri(intent, sourceFile), (blobInfo.hasMimeType() ? blobInfo.getMimeType() : "image/*"));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            this.activity.startActivityForResultWithCallback(intent, new I_ActivityResultCallback() {
                                @Override
                                public void resultOk(int requestType, Intent intent) {
                                    //Do nothing
                                }

                                @Override
                                public void resultCancel(int requestType, Intent intent) {
                                    //Do nothing
                                }
                            });
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed app handles ACTION_VIEW for the URI. This case is
                    // only logged.
                    log.error("No photo viewer app installed, can't open photo");
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(PhotoInputView.this, getErrorInfo("photoPreview"), e);
                }
            }
        });


        // Attaches the inflated row to this view at full width and content height.
        addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //set temp file
        currentTempFile = new File(activity.getExternalFilesDir(null), "temp_photo.jpg");

        setDefaultConfig();

        // setValueToUi may clear the photo through setPhoto(null, true), which sets hasChanged.
        // The next line resets the flag so the initial load is not counted as an edit.
        setValueToUi(poiAttribValueHolder.getValue());
        hasChanged = false;
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    public void setLabel(String newText) {
        label.setText(newText);
    }

    @Override
    public void setAutoFocusable(boolean isComplexInputView) {
        // Photo view cannot be automatically focused
    }

    @Override
    public void setHorizontalFilling(boolean horizontalFilling) {
        // Horizontal filling no supported
    }

    /**
     * @return True if this PoiDataView has been edited by the user, false otherwise.
     */
    @Override
    public boolean hasValueChanged() {
        return hasChanged;
    }

    /**
     * Sets the edited state to false
     */
    @Override
    public void resetValueChanged() {
        hasChanged = false;
    }

    /**
     * Asks for camera permission, then starts the capture intent. A denied permission ends the
     * flow silently.
     */
    private void onShootPhotoClick() {
        FennetroPermissionChecker.getInstance().askUserForPermission(new String[]{Manifest.permission.CAMERA}, new IPermissionResultReceiver() {
            //obtain permission from user
            @Override
            public void onPermissionResultReceived(String permissionString, boolean isGranted) {
                if (isGranted) {
                    // Registers this view with the location manager. destroyInput releases the
                    // registration with freeLocationUpdateDuringPause.
                    FennetroLocationManager2.getInstance().forceLocationUpdateDuringPause(PhotoInputView.this);

                    log.info("Build.MANUFACTURER=" + Build.MANUFACTURER + " Build.DEVICE=" + Build.DEVICE);
                    try {
                        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        //work with the temp file system.
                        currentTempFile.delete();
                        // let the camera app write into the temp file:
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, createTempFileUri(intent, currentTempFile));
                        // The camera app needs write access to fill the URI. Read access is
                        // granted with it.
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivityForResultWithCallback(intent, new I_ActivityResultCallback() {
                            @Override
                            public void resultOk(int requestType, Intent intent) {
                                // The non-cancelable dialog blocks input while the worker thread
                                // looks for the image. onLookupPhotoOnSmartphoneStorageFromCamera
                                // dismisses it by posting to the main looper.
                                final ProgressDialog dialog = new ProgressDialog(activity);
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setMessage(activity.getText(R.string.camera_processing));
                                dialog.show();
                                // Drops the previous photo and evicts its blob before the new one
                                // arrives. The row stays empty until the worker posts the result.
                                clearPhotoFromUi();
                                // File checks and the intent-bitmap fallback decode run off the UI
                                // thread. The worker's exceptions are only logged.
                                Thread t = new Thread(() -> {
                                    try {
                                        onLookupPhotoOnSmartphoneStorageFromCamera(intent, dialog);
                                    } catch (Throwable t1) {
                                        log.error("Loading user image failed: " + t1.getMessage());
                                        t1.printStackTrace();
                                    }
                                });
                                t.setPriority(Thread.MAX_PRIORITY);
                                t.setName("ImageProcessingThread");
                                t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                                    @Override
                                    public void uncaughtException(Thread t, Throwable e) {
                                        log.error("Uncaught exception occured in ImageProcessingThread: " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                });
                                t.start();
                            }

                            @Override
                            public void resultCancel(int requestType, Intent intent) {
                                // do nothing
                            }
                        });
                    } catch (Throwable t) {
                        log.error("Launching system or third party vendor camera application failed with exception: " + t.getMessage());
                        t.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Turns a local file into a URI that can be handed to other apps through
     * FileUtils.getUriForIntent.
     */
    private Uri createTempFileUri(Intent intent, File tempFile) {
        return FileUtils.getUriForIntent(getContext(), tempFile);
    }

    /**
     * Rotates only the on-screen preview through an animation, then calls generateNewBlobInfo so
     * the stored JPEG carries the new rotation.
     */
    private void onRotate(int deltaDegree) {
        // No drawable means no image has been set yet, so there is nothing to rotate.
        if (photoPreview.getDrawable() == null) {
            return; // Button might be pressed too early before photoPreview has been initiated
        }
        int oldRotation = photoRotation;
        int newRotation = photoRotation + deltaDegree;
        float imageWidth = photoPreview.getDrawable().getIntrinsicWidth();
        float imageHeight = photoPreview.getDrawable().getIntrinsicHeight();

        // Animates from the stored angle to the unnormalized new one. For example, 270 plus 90
        // animates to 360 and is then stored as 0, which draws the same way.
        RotateAnimation anim = new RotateAnimation(oldRotation, newRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The preview's measured height is the frame the rotated image must fit into.
        int frameSize = photoPreview.getMeasuredHeight();

        float newScale = 1.0f;
        // At 0 or 180 degrees the image height is vertical; otherwise its width is. The chosen
        // side is scaled to the frame. For example, a 1000x750 drawable in a 750 px frame gets
        // 750/1000 = 0.75 at 90 degrees and 1.0 at 180. -90 % 180 is -90, so negative angles pick
        // the width branch correctly.
        if ((newRotation % 180) == 0) {
            newScale = frameSize / imageHeight;
        } else {
            newScale = frameSize / imageWidth;
        }

        ScaleAnimation scale = new ScaleAnimation(currentAnimationScale, newScale, currentAnimationScale, newScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        currentAnimationScale = newScale;

        photoRotation = newRotation;
        // Normalizes into 0..359. For example, -90 becomes 270 and 360 becomes 0.
        while (photoRotation < 0) {
            photoRotation += 360;
        }
        photoRotation %= 360;

        scale.setDuration(ANIMATION_TIME_MS);
        // Each animation and the set keep their end state. Without this the preview would snap
        // back to unrotated after 400 ms.
        scale.setFillAfter(true);

        anim.setDuration(ANIMATION_TIME_MS);
        anim.setFillAfter(true);

        // true makes both animations share one interpolator, so rotation and scale progress
        // together.
        AnimationSet as = new AnimationSet(true);
        as.addAnimation(anim);
        as.addAnimation(scale);
        as.setFillAfter(true); // Needed to keep the result of the animation
        photoPreview.startAnimation(as);
        // Every rotation counts as an edit and triggers a full rewrite of the stored JPEG,
        // including eviction of the previous blob.
        hasChanged = true;

        generateNewBlobInfo();
    }

    /**
     * Synchronized with the photo-changing methods. After it runs, linearLayout, innerLayout and
     * photoPreview are null, so methods that use them must not be called.
     */
    @Override
    public synchronized void destroyInput() {
        FennetroLocationManager2.getInstance().freeLocationUpdateDuringPause(PhotoInputView.this);

        if (linearLayout != null) {
            linearLayout.destroyDrawingCache();
            linearLayout = null;
        }
        if (innerLayout != null) {
            innerLayout.destroyDrawingCache();
            innerLayout = null;
        }
        if (photoPreview != null) {
            if (photoPreview.getDrawingCache() != null) {
                photoPreview.getDrawingCache().recycle();
            }
            // Resets every image source of the preview so it no longer holds the bitmap before the
            // reference is dropped.
            photoPreview.setImageResource(0);
            photoPreview.setImageDrawable(null);
            photoPreview.setImageBitmap(null);
            photoPreview = null;
        }
        super.destroyInput();
    }

    /**
     * Multi-line stacks preview and buttons vertically with centered buttons. Otherwise they sit
     * side by side with the buttons aligned right. Requires linearLayout and innerLayout, so it
     * must run before destroyInput.
     */
    @Override
    public void setMultiLine(boolean multiLine) {
        LinearLayout buttons = linearLayout.findViewById(R.id.poirow_photo_buttonbar);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttons.getLayoutParams();
        if (multiLine) {
            innerLayout.setOrientation(LinearLayout.VERTICAL);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            innerLayout.setOrientation(LinearLayout.HORIZONTAL);
            lp.gravity = Gravity.RIGHT;
        }
        buttons.setLayoutParams(lp);
    }

    @Override
    public void setEditable(boolean editable) {
        // Capture and open are shown whenever the row is editable. Clear, save and rotate are
        // shown only while photoBitmap exists. A read-only row hides all six buttons.
        if (editable) {
            shootPhoto.setVisibility(View.VISIBLE);
            loadPhoto.setVisibility(View.VISIBLE);
            if (photoBitmap != null) {
                clearPhoto.setVisibility(View.VISIBLE);
                saveGalleryButton.setVisibility(View.VISIBLE);
                rotateLeft.setVisibility(View.VISIBLE);
                rotateRight.setVisibility(View.VISIBLE);
            } else {
                clearPhoto.setVisibility(View.GONE);
                saveGalleryButton.setVisibility(View.GONE);
                rotateLeft.setVisibility(View.GONE);
                rotateRight.setVisibility(View.GONE);
            }
        } else {
            shootPhoto.setVisibility(View.GONE);
            loadPhoto.setVisibility(View.GONE);
            clearPhoto.setVisibility(View.GONE);
            saveGalleryButton.setVisibility(View.GONE);
            rotateLeft.setVisibility(View.GONE);
            rotateRight.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRecordable(boolean recordable) {
        // Do nothing
    }

    @Override
    public void setScannable(boolean scannable) {
        // Do nothing
    }


    @Override
    public void setUi(UiCssParserAndroid ui) {
        super.setUi(ui);
        // Label styles go to the title. Value styles go only to the capture and open buttons.
        if (ui.isLabel()) {
            ui.applyTo(label);
        }
        if (ui.isValue()) {
            ui.applyTo(shootPhoto);
            ui.applyTo(loadPhoto);
        }
    }

    /**
     * @return True if this InputView satisfies the mandatory constraint.
     */
    @Override
    public boolean hasMandatoryValue(MandatoryDetails checkType) {
        // A mandatory photo attribute counts as filled only while a decoded bitmap is held. The
        // checkType argument does not change the result.
        if (getPoiAttribConfig().isMandatory()) {
            return (photoBitmap != null);
        }
        return (true);
    }

    //get the foto taken by the camera app
    private void onLookupPhotoOnSmartphoneStorageFromCamera(Intent intent, final ProgressDialog dialog) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        Bitmap previewBitmap = null;
        Uri url;

        //1. check whether the camera app has written the temp file
        if (currentTempFile.exists() && currentTempFile.isFile()) {
            try {
                if (currentTempFile.canRead() && currentTempFile.isFile() && currentTempFile.length() > 10) {
                    log.info("Found image in " + currentTempFile.getAbsolutePath());
                    // setPhoto touches views, so it is posted to the main looper together with the
                    // dialog dismissal. The return skips the fallback.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        setPhoto(currentTempFile, true);
                        System.gc();
                        dialog.dismiss();
                    });
                    return;
                } else {
                    log.info("No image found at " + currentTempFile.getAbsolutePath());
                }
            } catch (Throwable e) {
                log.info("No image found at " + currentTempFile.getAbsolutePath() + " (" + e.getMessage() + ")");
                e.printStackTrace();
            }
        }

        //2. fall back to the image referenced by the result intent
        try {
            ContentResolver cr = activity.getContentResolver();
            // Second source: some camera apps return the image as the result intent's data URI. A
            // null intent or URI yields no bitmap and falls through to the error path.
            url = (intent == null ? null : intent.getData());
            previewBitmap = (url == null ? null : MediaStore.Images.Media.getBitmap(cr, url));
            if (previewBitmap != null && previewBitmap.getWidth() > 0 && previewBitmap.getHeight() > 0) {
                log.info("Found image in intent: " + url.toString());

                //work only with a temp file.
                currentTempFile.delete();
                // The decoded bitmap is written to the temp file as PNG, so setPhoto can read it
                // through the same file path as a direct camera capture.
                FileOutputStream out = new FileOutputStream(currentTempFile);
                previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                new Handler(Looper.getMainLooper()).post(() -> {
                    setPhoto(currentTempFile, true);
                    System.gc();
                    dialog.dismiss();
                });
                return;
            } else {
                log.warn("No image found in intent.getData(), giving up!");
            }
        } catch (Throwable e) {
            log.error("No image found in intent.getData() (" + e.getMessage() + "), giving up!");
            e.printStackTrace();
        }

        // Both lookups above have failed:
        log.error("Image does not exist! Abort processing!");
        // Reached only when neither source produced an image. The dialog is closed and the user is
        // told the camera is not supported.
        new Handler(Looper.getMainLooper()).post(() -> {
            dialog.dismiss();
            Toast.makeText(activity, R.string.toast_error_camera_not_supported, Toast.LENGTH_LONG).show();
        });
    }

    private synchronized void onClearPhotoButtonClick() {
        clearPhotoFromUi();
    }

    /**
     * Resets the photo to empty. hasChanged is set, so getValueFromUi then returns a null value
     * rather than the old one.
     */
    private synchronized void clearPhotoFromUi() {
        // Throw away photo from input:
        photoRotation = 0;
        photoBitmap = null;
        hasChanged = true;

        // Reset UI view
        if (photoPreview != null) {
            photoPreview.clearAnimation();
            photoPreview.setImageBitmap(null);
            photoPreview.setVisibility(View.GONE);
        }
        rotateLeft.setVisibility(View.GONE);
        rotateRight.setVisibility(View.GONE);
        clearPhoto.setVisibility(View.GONE);
        saveGalleryButton.setVisibility(View.GONE);

        if (blobInfo != null) {
            // Evicts the cached file under the same "image" type that generateNewBlobInfo assigns,
            // then forgets the BlobInfo.
            removeBlobFromCache(blobInfo.getGuid(), "image");
            blobInfo = null;
        }
        System.gc();
    }


    /**
     * A null file clears the photo. Opening failures are sent to the crash reporter instead of
     * being thrown.
     */
    public synchronized void setPhoto(File photoFile, boolean notifyJs) {
        try {
            if (photoFile == null) {
                setPhoto((InputStream) null, notifyJs);
            } else {
                setPhoto(new FileInputStream(photoFile), notifyJs);
            }
        } catch (Throwable t) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(PhotoInputView.this, "failed to set photo", t);
        }
    }

    /**
     * notifyJs true marks a user edit: it sets hasChanged, writes a new blob and fires
     * onAttribEdit. With false, as for cache or server loads, the existing blobInfo stays the
     * source. A null stream clears the photo.
     */
    public synchronized void setPhoto(InputStream is, boolean notifyJs) {
        if (is == null) {
            clearPhotoFromUi();
            return;
        }
        try {
            photoRotation = 0;
            photoBitmap = null;
            if (notifyJs) {
                hasChanged = true;
            }
            // Get the dimensions of the bitmap:
            if (!is.markSupported()) {
                is = new BufferedInputStream(is);
            }
            // The stream is read three times: for bounds, for EXIF and for pixels. The mark limit
            // of Integer.MAX_VALUE lets each reset go back to the start however much was read.
            is.mark(Integer.MAX_VALUE);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeStream(is, null, bmOptions);
            is.reset();
            int originalWidth = bmOptions.outWidth;
            int originalHeight = bmOptions.outHeight;

            // Get the orientation of the photo from EXIF, before we destroy that information:
            int derivedOrientation = FileUtils.getFotoOrientationFromExif(is);

            // ready the image and resize if needed:
            is.reset();
            // Scales only when a side exceeds a nonzero limit. The target expression equals the
            // limit up to float rounding. For example, a 4000x3000 photo with a limit of 640 gives
            // 4000 * (640/4000), about 640, for the longer side.
            if ((originalHeight > requestedPhotoSizeLargerSide || originalWidth > requestedPhotoSizeLargerSide)
                    && requestedPhotoSizeLargerSide != 0) {
                float largerSide = Math.max(originalHeight, originalWidth);
                photoBitmap = FileUtils.openScaledBitmap(is, (int) (largerSide * (requestedPhotoSizeLargerSide / largerSide)));
            } else {
                photoBitmap = BitmapFactory.decodeStream(is);
            }

            // Rotate the bitmap according to the derived orientation - reset the EXIF orientation to up right:
            if (derivedOrientation != 0) {
                photoBitmap = FileUtils.rotateAsDesired(photoBitmap, derivedOrientation);
                log.info("Turning orientation up right, original was rotation=" + derivedOrientation + "°");
            }

            // The preview gets its own reduced copy. photoBitmap keeps the stored resolution.
            setBitmapToPreview(photoBitmap);

            if (notifyJs) {
                generateNewBlobInfo();
            }

            // onAttribBlobLoaded fires for every successful load. onAttribEdit fires only for user
            // edits.
            evalJavaScript(JsEventType.onAttribBlobLoaded, null);
            if (notifyJs) {
                evalJavaScript(JsEventType.onAttribEdit, null);
            }
        } catch (Throwable t) {
            log.error("Setting photo failed with exception: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Shows a copy limited to 60 px when the parent row is a child input view, otherwise 1000 px.
     * For example, a 640x480 bitmap becomes 60x45 in the child case, and 4000x3000 becomes
     * 1000x750 in the other case. A null bitmap clears the photo instead.
     */
    public void setBitmapToPreview(Bitmap bitmap) {
        if (bitmap == null) {
            clearPhotoFromUi();
            return;
        }
        final int resolution;

        if (getPoiInPoiParentView() != null && getPoiInPoiParentView().isChildInputView()) {
            resolution = 60;
        } else {
            resolution = 1000;
        }

        if (bitmap.getWidth() > resolution || bitmap.getHeight() > resolution) {
            double scale = (float) resolution / (float) Math.max(bitmap.getHeight(), bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale),
                    false);
        }
        photoPreview.setImageBitmap(bitmap);
        photoPreview.setVisibility(View.VISIBLE);
        // Rotate buttons appear only on the full-size preview, not in the 60 px child variant.
        // Clear and save appear in both.
        if (resolution == 1000) {
            rotateLeft.setVisibility(View.VISIBLE);
            rotateRight.setVisibility(View.VISIBLE);
        }
        clearPhoto.setVisibility(View.VISIBLE);
        saveGalleryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called with a file fetched from the cache or server. notifyJs false keeps the existing
     * blobInfo and leaves hasChanged untouched.
     */
    @Override
    protected void onBlobFromCacheOrServer(FileDetails blob) {
        setPhoto(blob.getFile(), false);
    }

    // ----------------------------


    /**
     * Save UI State changes to the savedInstanceState. This bundle will be
     * passed to onCreate if the process is killed and restarted.
     */

    @Override
    public Bundle toBundle() {
        // The full photoBitmap is stored as JPEG at quality 90, without the user rotation applied.
        // Nothing photo-related is added when there is no photo.
        Bundle result = super.toBundle();
        if (photoBitmap != null) {
            try {
                //compress the bitmap to JPEG bytes.
                ByteArrayOutputStream outs = new ByteArrayOutputStream();
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outs);
                byte[] bytes = outs.toByteArray();

                result.putByteArray(BUNDLE_IMAGE_DATA, bytes);
                result.putInt(BUNDLE_PREVIEW_ROTATION, photoRotation);
                result.putBoolean(BUNDLE_PHOTO_CHANGED, hasChanged);
            } catch (Throwable t) {
                log.error("Could not save Photo State to Bundle: " + t.getMessage());
                t.printStackTrace();
            }
        }
        return result;
    }


    //restore the photo state from the bundle.
    @Override
    protected void fromBundle(Bundle savedInstanceState) {
        // Without image data the current state is left as it is. The preview is restored
        // unrotated, and the restored photoRotation only affects later saves and getValueFromUi.
        if (savedInstanceState.containsKey(BUNDLE_IMAGE_DATA)) {
            try {
                byte[] bytes = savedInstanceState.getByteArray(BUNDLE_IMAGE_DATA);
                photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                setBitmapToPreview(photoBitmap);
                photoRotation = savedInstanceState.getInt(BUNDLE_PREVIEW_ROTATION);
                hasChanged = savedInstanceState.getBoolean(BUNDLE_PHOTO_CHANGED);
            } catch (Exception e) {
                log.error("Could not load Photo State from Bundle: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Rotates the photo by the current rotation and saves it as JPEG to the given file.
     *
     * @return The rotated bitmap.
     */
    public Bitmap rotateAsDesiredAndSave(String destinationFileName) throws FennetroRtException {
        try {
            // Applies the user rotation to the full photo, so the stored JPEG differs from the
            // preview, which only shows the rotation through an animation.
            Bitmap rotatedAndScaledBitmap = FileUtils.rotateAsDesired(photoBitmap, photoRotation);

            // The file is written as JPEG at quality 90. Any failure is rethrown as a
            // FennetroRtException.
            FileOutputStream fos = new FileOutputStream(destinationFileName);
            rotatedAndScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            return rotatedAndScaledBitmap;
        } catch (Throwable t) {
            t.printStackTrace();
            // Callers such as generateNewBlobInfo catch this exception and show its text in a
            // toast.
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, t.toString());
        }
    }

    /**
     * Returns a data object for the currently set attribute value.
     *
     * @return The BlobInfo value of this view.
     */

    @Override
    public GpsDataAttribValue getValueFromUi() {
        // A user change or a nonzero rotation means the old value is stale. For example, a photo
        // loaded from the server and left untouched returns the holder's old value.
        if (hasChanged || photoRotation != 0) {
            if (photoBitmap == null) {
                // If photo was deleted, return a "no value" value object:
                return new GpsDataTrivialValue(null);
            } else {
                return blobInfo;
            }
        } else {
            // Simply deliver the old value:
            return valueHolder.getValue();
        }
    }

    @Override
    public void setValueToUi(GpsDataAttribValue val) {
        // Only a BlobInfo replaces the current blobInfo. For any other value type, a previously
        // held BlobInfo is loaded again.
        if (val instanceof BlobInfo) {
            blobInfo = (BlobInfo) val;
        }
        if (blobInfo != null) {
            // Starts fetching the blob's file, with progressBar as the progress indicator.
            loadBlobFromCacheOrServer(blobInfo, progressBar);
        }
        valueHolder.setValue(val);

        // A null value clears the photo through setPhoto(null, true), which also evicts the
        // current blob and sets hasChanged.
        if (val.isNull()) {
            setPhoto((InputStream) null, true);
        }
    }

    /**
     * Writes the current UI value into the ValueHolder.
     *
     * @return Always null.
     */
    @Override
    public ValueHolderContainer[] updateResultValueHolderOrReturn() {
        // Pushes the current value, new blob, null or old value, into valueHolder.
        valueHolder.setValue(getValueFromUi());
        return null;
    }

    //generate new blob info
    //UUID to identify
    private void generateNewBlobInfo() {
        //check if blob exist
        if (blobInfo != null) {
            removeBlobFromCache(blobInfo.getGuid(), "image");
        }

        try {
            //take the file storage manager for the attribute type
            I_FileAccessor fileStorageMgr = BlobCacheManagerAndroid.instance().getFileStorageManager(poiAttribConfig.getType());
            //work with a temp file.
            String temporaryBlobGuid = UUID.randomUUID().toString();
            // The file handle comes from the storage manager for this attribute's type. The
            // rotated bitmap is written straight to its absolute path.
            Bitmap rotatedBitmap = rotateAsDesiredAndSave(fileStorageMgr.getFileHandle(temporaryBlobGuid, 4194304L).getAbsoluteFileName());
            if (rotatedBitmap == null) {
                rotatedBitmap = photoBitmap; // If saving the scaled rotated image fails: use the unscaled photo variant later
            }

            //set information in blob info.
            this.blobInfo = new BlobInfo(temporaryBlobGuid);
            this.blobInfo.setType("image");
            this.blobInfo.setTypeAndCounter(getPoiAttribConfig().getId());
            this.blobInfo.setMimeType("image/jpeg");
            // The dimensions come from the rotated bitmap. For example, a 640x480 photo rotated 90
            // degrees is recorded as 480x640.
            this.blobInfo.setWidth(rotatedBitmap.getWidth());
            this.blobInfo.setHeight(rotatedBitmap.getHeight());
            this.hasChanged = true;
        } catch (FennetroRtException wrte) {
            log.error("Foto failed: " + wrte.toString());
            Toast.makeText(getContext(), wrte.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean canConvertView() {
        return true;
    }

    @Override
    public void convertView(ValueHolderContainer container, ValueHolder valueHolderDefault) {
        // After the base conversion, the converted value, or its default, is shown again through
        // setValueToUi.
        super.convertView(container, valueHolderDefault);
        setValueToUi(valueHolder.getValueOrDefault());
    }
}
