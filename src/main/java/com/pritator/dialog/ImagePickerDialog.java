/*
 * Shows a chooser for picking an image or video from the gallery or capturing one with the camera,
 * and hands the resulting file path to an ImageSelector callback along with the caller's position
 * and a media type. The FROM argument decides whether the camera opens at once or the
 * gallery/camera/cancel buttons are wired. A click or direct start goes through a permission check
 * (EasyPermissions), then an activity is launched. onActivityResult routes the outcome either
 * straight to the callback or through setImageSelected, which may compress the image on a
 * background task first. The photoPath and videoPath fields carry the capture target between
 * launch and result, so each must be set before its activity returns.
 */
package com.pritator.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.pritator.R;
import com.pritator.util.AlertManager;
import com.pritator.util.Constants;
import com.pritator.util.FileUtils;
import com.pritator.util.Util;
import com.pritator.webservice.WSConstants;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ImagePickerDialog extends DialogFragment implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Used as a prefix for the log tag in the gallery-video branch of onActivityResult.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * Receiver of results; when null, successful results are dropped and those branches do not
     * dismiss the dialog.
     */
    private ImageSelector imageSelector;
    /**
     * Caller-supplied index echoed back unchanged in every callback; stays 0 when the one-argument
     * setter is used.
     */
    private int position;
    /**
     * Uptime of the last accepted click; starts at 0, so the first click is normally accepted.
     */
    private long lastClickedTime;

    /**
     * The type argument is WS_PARAM_IMAGE or WS_PARAM_VIDEO, and an empty path with image type is
     * sent when the user backs out.
     */
    public interface ImageSelector {
        void onImageSelected(String photoPath, int position, String type);
    }

    /**
     * Passed to Compressor.setQuality when an image needs compression.
     */
    private final int IMAGE_COMPRESSED_QUALITY = 75;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog title and uses the device theme without an action bar.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_NoActionBar);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Listeners are attached later, and only when initializeComponent runs.
        View view = inflater.inflate(R.layout.dialog_image_picker, container, false);
        return view;
    }

    private final int REQ_CAMERA_URI_PERMISSION = 200;
    private final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    private final int REQ_GALLERY_PERMISSION = 300;
    private final String PERMISSION_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The camera path asks for both permissions at once, for photos and videos alike.
     */
    private final String PERMISSION_CAMERA_STORAGE[] = {PERMISSION_CAMERA, PERMISSION_STORAGE};
    private final int REQ_TAKE_PHOTO_URI = 500;
    private final int REQ_CHOOSE_GALLERY = 600;
    private final int VIDEO_CAPTURE = 101;
    private final int REQUEST_TAKE_GALLERY_VIDEO = 300;
    /**
     * photoPath is set by createImageFile before the camera opens or by a gallery result, then
     * read by the compression task; videoPath is set by createVideoFile and reported after
     * capture.
     */
    private String photoPath, videoPath;
    private String mimeType;
    /**
     * 0 selects image flows and 1 selects video flows in cameraUriTask and galleryTask; other
     * values launch nothing.
     */
    private Byte from_media;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments or the FROM key, from_media stays null and no click listeners are
        // attached.
        if (arguments == null || !arguments.containsKey(Constants.FROM))
        	return;

        byte from = arguments.getByte(Constants.FROM, (byte) 5);
        // Defaults to 0, so the image flows are used when the key is absent.
        from_media = arguments.getByte(Constants.FROM_MEDIA_ICON, (byte) 0);

        // The member-introduction flow opens the camera directly and never wires the buttons.
        if (from == Constants.FROM_MEMBER_INTRODUCTION) {
            cameraUriTask();
        } else {
            initializeComponent(view);
        }
    }

    /**
     * Call before the dialog delivers results; position keeps its previous value.
     */
    public void setImageSelector(ImageSelector imageSelector) {
        this.imageSelector = imageSelector;
    }

    public void setImageSelector(ImageSelector imageSelector, int position) {
        this.imageSelector = imageSelector;
        this.position = position;
    }


    private void initializeComponent(View view) {
       	getDialog().getWindow().setBackgroundDrawableResource(R.color.colorGrey);

        RelativeLayout rlParent = (RelativeLayout) view.findViewById(R.id.dialog_image_picker_rl_parent);
        TextView tvGallery = (TextView) view.findViewById(R.id.dialog_image_picker_tv_gallery);
        TextView tvCamera = (TextView) view.findViewById(R.id.dialog_image_picker_tv_camera);
        TextView tvCancel = (TextView) view.findViewById(R.id.dialog_image_picker_tv_cancel);

        rlParent.setOnClickListener(this);
        tvGallery.setOnClickListener(this);
        tvCamera.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        // The parent has no case in onClick, so tapping it only updates lastClickedTime.
        rlParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        /**
         * Prevent multiple clicks on Views
         */
        if (SystemClock.elapsedRealtime() - lastClickedTime < Constants.MAX_CLICK_INTERVAL)
            return;

        // Recorded only for clicks that pass the check.
        lastClickedTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.dialog_image_picker_tv_gallery:
                galleryTask();
                break;

            case R.id.dialog_image_picker_tv_camera:
                cameraUriTask();
                break;

            case R.id.dialog_image_picker_tv_cancel:
                // Cancel closes the dialog without notifying the selector.
                getDialog().dismiss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_TAKE_PHOTO_URI) {
                // The camera wrote into the file created for EXTRA_OUTPUT, so the path comes from
                // photoPath rather than from the returned intent.
                setImageSelected(photoPath);
            } else if (requestCode == REQ_CHOOSE_GALLERY) {
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Converts the content URI to a file path and stores it in photoPath,
                        // where the compression task reads it.
                        photoPath = FileUtils.getPath(getActivity(), uri);
                        setImageSelected(photoPath);
                    }
                }
            } else if (requestCode == VIDEO_CAPTURE) {
                // The returned intent is only checked for null; the path reported is the
                // pre-created videoPath.
                if (data != null) {
                    if (imageSelector != null) {
                        imageSelector.onImageSelected(videoPath, position, WSConstants.WS_PARAM_VIDEO);
                        dismiss();
                    }
                }
            } else if (requestCode == REQUEST_TAKE_GALLERY_VIDEO) {
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    String selectedImagePath = FileUtils.getPath(getActivity(), selectedImageUri);
                    if (selectedImagePath != null) {
                        // Logs the resolved path at error level.
                        Log.e(TAG + "selectedImagePath", selectedImagePath);

                        if (imageSelector != null) {
                            imageSelector.onImageSelected(selectedImagePath, position, WSConstants.WS_PARAM_VIDEO);
                            dismiss();
                        }
                    }
                }
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Toast.makeText(getActivity(), getString(R.string.alert_message_error), Toast.LENGTH_LONG).show();
        } else {
            // Any other cancelled or failed result closes the dialog and reports an empty path
            // with image type, even when a video was requested.
            getDialog().dismiss();

            if (imageSelector != null)
                imageSelector.onImageSelected("", position, WSConstants.WS_PARAM_IMAGE);
        }
    }

    /**
     * EasyPermissions calls this method again once every permission requested under code 200 is
     * granted, so the capture resumes without another click.
     */
    @AfterPermissionGranted(REQ_CAMERA_URI_PERMISSION)
    public void cameraUriTask() {
        if (hasCameraAndStoragePermission()) {
            if (from_media == 0) {
                dispatchTakePictureIntent();
            } else if (from_media == 1) {
                dispatchTakeVideoIntent();
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera), REQ_CAMERA_URI_PERMISSION, PERMISSION_CAMERA_STORAGE);
        }

    }

    /**
     * Same retry mechanism as the camera task, keyed to the gallery code and storage permission
     * only.
     */
    @AfterPermissionGranted(REQ_GALLERY_PERMISSION)
    private void galleryTask() {
        if (hasStoragePermission()) {
            if (from_media == 0) {
                dispatchGalleryIntent();
            } else if (from_media == 1) {
                dispatchVideoFromGallaryIntent();
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_gallery), REQ_GALLERY_PERMISSION, PERMISSION_STORAGE);
        }
    }

    private boolean hasCameraPermission() {
        return EasyPermissions.hasPermissions(getActivity(), PERMISSION_CAMERA);
    }

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(getContext(), PERMISSION_STORAGE);
    }

    private boolean hasCameraAndStoragePermission() {
        return EasyPermissions.hasPermissions(getContext(), PERMISSION_CAMERA_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.v("onRequestPermissions", "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding here is what lets EasyPermissions invoke onPermissionsGranted,
        // onPermissionsDenied and the annotated task methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only logs; the actual retry happens through the AfterPermissionGranted annotations.
        Log.d("onPermissionsGranted", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // After a permanent denial, sends the user to the system settings screen, whose return is
        // handled in onActivityResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /* choose image from gallery or camera */
    private void dispatchTakePictureIntent() {
        startActivityForResult(getOpenCameraIntent(), REQ_TAKE_PHOTO_URI);
    }

    private void dispatchGalleryIntent() {
        startActivityForResult(getOpenGalleryIntent(), REQ_CHOOSE_GALLERY);
    }

    private void dispatchVideoFromGallaryIntent() {
        // Wraps a video pick from external media in a chooser titled with a constant string.
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI), Constants.GET_VIDEO_FROM_GALLARY_CHOOSER),
                REQUEST_TAKE_GALLERY_VIDEO);
    }

    private Intent getOpenGalleryIntent() {
        // Opens the document picker limited to openable, local image content; the returned URI is
        // later resolved by FileUtils.getPath.
        Intent pickPhoto = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickPhoto.addCategory(Intent.CATEGORY_OPENABLE);
        pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, WSConstants.MIME_TYPE_IMAGE);
        pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        return pickPhoto;
    }

    private Intent getOpenCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera activity resolves, or the file cannot be created, the intent is returned
        // without EXTRA_OUTPUT.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getAuthorizedUri(photoFile));
            }
        }

        return takePictureIntent;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );

        // Side effect relied on by onActivityResult and the compression task.
        photoPath = image.getAbsolutePath();

        return image;
    }

    private Uri getAuthorizedUri(File f) {
        // FileProvider exposes the file as a content URI that the camera app can write to.
        return FileProvider.getUriForFile(getActivity(), "com.pritator.fileprovider", f);
    }

    /**
     * A null or empty path shows an error snackbar and keeps the dialog open.
     */
    public void setImageSelected(String photoPath) {
        if (!TextUtils.isEmpty(photoPath)) {
            // When compression is needed, the callback and dismissal happen later in
            // AsyncCompressImage.onPostExecute.
            if (Util.needImageCompression(photoPath)) {
                /**
                 * Compress image
                 */
                callAsyncCompressImage();
            } else {
                if (imageSelector != null) {
                    imageSelector.onImageSelected(photoPath, position, WSConstants.WS_PARAM_IMAGE);
                    dismiss();
                }
            }
        } else {
            AlertManager.showSnackBar(getActivity(), getView(), true, getString(R.string
                    .alert_error_selecting_image));
        }
    }

    private CustomProgressDialog progressDialog;

    private void callAsyncCompressImage() {
        // A task still pending or running is not restarted, so a second result during compression
        // is ignored.
        if (asyncCompressImage == null || asyncCompressImage.getStatus().equals(AsyncTask.Status.FINISHED)) {
            asyncCompressImage = new AsyncCompressImage();
            // Runs on the shared thread pool instead of the default serial executor.
            asyncCompressImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private AsyncCompressImage asyncCompressImage;

    private class AsyncCompressImage extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before the background compression starts.
            progressDialog = new CustomProgressDialog(getActivity(), getString(R.string
                    .alert_loading_please_wait), false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Reads the photoPath field at run time, so it holds whatever the last result
                // stored.
                File actualImage = new File(photoPath);

                // Writes a compressed copy at quality 75 and returns its file.
                File compressedImage = new Compressor(getActivity()).setQuality
                        (IMAGE_COMPRESSED_QUALITY).compressToFile(actualImage);

                return compressedImage.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String compressedFilePath) {
            super.onPostExecute(compressedFilePath);

            /**
             * Check if fragment is still attached with activity or not.
             * If not then do not perform any activity
             */
            if (!isAdded())
                return;

            progressDialog.dismiss();

            if (imageSelector != null) {
                // Prefers the compressed path, then the original; if both are empty no callback is
                // made, yet the dialog is still dismissed.
                if (!TextUtils.isEmpty(compressedFilePath))
                    imageSelector.onImageSelected(compressedFilePath, position, WSConstants.WS_PARAM_IMAGE);
                else if (!TextUtils.isEmpty(photoPath))
                    imageSelector.onImageSelected(photoPath, position, WSConstants.WS_PARAM_IMAGE);

                dismiss();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The progress dialog exists only if a compression was started.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /* choose video from gallery or camera */
    private void dispatchTakeVideoIntent() {
        startActivityForResult(getOpenVideoIntent(), VIDEO_CAPTURE);

    }

    private Intent getOpenVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The limit is read by the camera app in seconds.
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Constants.MAX_VIDEO_DURATION_LIMIT);
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the video should go
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (videoFile != null) {
                // Uses the same FileProvider authority as photo capture.
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, getAuthorizedUri(videoFile));
            }
        }

        return takeVideoIntent;
    }

    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "VIDEO_" + timeStamp + "_";
        // Created in the app-specific movies directory with an .mp4 suffix.
        File video = File.createTempFile(videoFileName, ".mp4",
                getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        );

        // Reported to the selector when capture returns RESULT_OK.
        videoPath = video.getAbsolutePath();

        return video;
    }

}
