/*
 * Lets the user choose an image from the gallery or the camera and leaves launching and result
 * handling to subclasses. pick() shows a two-item chooser, checks permissions through the host
 * BaseActivity's PermissionsManager, and then either calls the subclass's gallery or camera
 * starter or requests the permissions. Subclasses launch intents through startActivityForResult,
 * handle results in onActivityResult, report to ImagePickListener, and get destination files from
 * getFile. mSource survives recreation through the save and restore pair.
 */
package com.melranex.places.assist;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;

import com.melranex.places.Constants;
import com.melranex.places.ui.BaseActivity;

import java.io.File;
import java.io.IOException;

public abstract class ImagePickHelper implements ISaveRestore {

    protected Context context;
    protected Fragment fragment;
    protected final boolean isCropingNeeded;
    protected ImagePickListener listener;

    /**
     * Request codes that subclasses pass to startActivityForResult and switch on in
     * onActivityResult, so they must stay distinct from each other.
     */
    protected static final int PICK_FROM_CAMERA = 432;
    protected static final int PICK_FROM_GALLERY = 564;
    protected static final int CROP_FROM_CAMERA = 692;
    private FileGenerator mFileGenerator;

    /**
     * Subclasses set this to the source of the latest image, such as "camera" or "gallery" in
     * ImagePickHelperNew.
     */
    protected String mSource;

    public ImagePickHelper(Context context, Fragment fragment, boolean isCropingNeeded, ImagePickListener listener) {
        this.context = context;
        this.fragment = fragment;
        this.listener = listener;
        this.isCropingNeeded = isCropingNeeded;
    }

    /**
     * The fragment is tried first so that its own onActivityResult receives the result. With no
     * fragment and a context that is not an Activity, nothing is launched.
     */
    protected void startActivityForResult(Intent intent, int requestCode) {
        if (fragment != null)
            fragment.startActivityForResult(intent, requestCode);
        else if (context instanceof Activity)
            ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public String getSource() {
        return mSource;
    }

    /**
     * Overrides must call super so mSource is written under "imgsrc", the same key
     * onRestoreInstanceState reads.
     */
    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("imgsrc", mSource);
    }

    @CallSuper
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mSource = savedInstanceState.getString("imgsrc");
    }

    public void pick() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // The item order fixes the index passed to the click handler: 0 is gallery and 1 is
        // camera.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[]{"Gallery", "Camera"});
        DialogInterface.OnClickListener dialogItemListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // pick() requires context to be a BaseActivity, because this cast runs on every
                // click.
                PermissionsManager permissionManager = ((BaseActivity) context).getPermissionManager();
                if (which == 0) {
                    // The gallery needs only read access. When it is not granted, the permission
                    // is requested and no pick starts from this click.
                    if (permissionManager.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE))
                        startGalleryPickForResult();
                    else
                        permissionManager.requestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    // The camera needs read, write and camera permissions together. If any one is
                    // missing, all three are requested.
                    if (permissionManager.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
                        startCameraActivityForResult();
                    else
                        permissionManager.requestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
                }
            }
        };
        dialogBuilder.setAdapter(adapter, dialogItemListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void startCameraActivityForResult();

    public abstract void startGalleryPickForResult();

    public void setFileGenerator(FileGenerator fileGenerator) {
        mFileGenerator = fileGenerator;
    }

    /**
     * Without a generator, this creates a unique temp .jpg in the image cache dir, with a name
     * prefixed by the current time in milliseconds. If creation throws, it returns a File with a
     * similar time-based name that is not created on disk.
     */
    protected File getFile() {
        if (mFileGenerator == null) {
            File cacheDir = Constants.Paths.getImageCacheDir(context);
            File file = null;
            try {
                file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", cacheDir);
            } catch (IOException e) {
                file = new File(cacheDir, System.currentTimeMillis() + ".jpg");
            }
            return file;
        } else
            return mFileGenerator.generateFile();
    }

    public interface ImagePickListener {
        /**
         * handles picked image
         *
         * @param image  - decoded image, is null for now
         * @param fileUri - uri of the image
         * @param rotate - degrees of rotation
         */
        void onPicked(Bitmap image, Uri fileUri, int rotate);
    }

    /**
     * Lets callers choose where captured or copied images are written instead of the cache dir.
     */
    public interface FileGenerator {
        File generateFile();
    }
}
