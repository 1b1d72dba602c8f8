/*
 * Launches the system camera or gallery and turns the result into a Uri plus a rotation in degrees
 * for the listener. A camera photo is written to a file from getFile, shared through a
 * FileProvider uri, registered in MediaStore when read permission allows, and its rotation is read
 * from EXIF. Gallery and crop results are resolved to a local file path by copying content,
 * scanning a file or re-encoding from a provider. A Handler message then carries a uri string back
 * to callbacks made in onActivityResult. mImagePath links each launch to its result and is saved
 * with the instance state.
 */
package com.melranex.places.assist;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ImagePickHelperNew extends ImagePickHelper {

    /**
     * Once enabledPaintMode sets this, it is never cleared. Results are still processed (files are
     * copied, mSource is set and MediaStore rows are inserted), but onActivityResult no longer
     * calls the listener.
     */
    private boolean mPaintMode;

    public ImagePickHelperNew(Context context, Fragment fragment, boolean isCropingNeeded, ImagePickListener listener) {
        super(context, fragment, isCropingNeeded, listener);
    }

    @Override
    public void startCameraActivityForResult() {
        // The capture path is kept in mImagePath so the result handler and saved state can find the
        // photo the camera app writes.
        File file = getFile();
        mImagePath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The grant flags let the camera app write through the content uri. getUriForFile throws
        // IllegalArgumentException unless a FileProvider with this authority covers the file's
        // directory.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        // The result handler reads the file at mImagePath and never the returned intent's data, so
        // the photo reaches the listener through EXTRA_OUTPUT.
        intent.putExtra("return-data", true);

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    @Override
    public void startGalleryPickForResult() {
        Intent intent = new Intent(Intent.ACTION_PICK, Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    /**
     * This is public and does not check paint mode itself. Inside getOrientationForCamera it also
     * notifies content observers of filePath before the listener runs.
     */
    public void writeFileUriToGalleryNotify(Uri filePath) {
        // Rotation is read from the EXIF data of the file at mImagePath, not from filePath.
        int rotation = getOrientationForCamera(context, filePath, mImagePath);
        listener.onPicked(null, filePath, rotation);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for the three request codes even when the result is cancelled, and false
        // for any other code so the caller can route the result elsewhere.
        switch (requestCode) {
            case CROP_FROM_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // Crop results are resolved like gallery picks, but the listener gets the
                    // resolved uri itself rather than the local copy path. data must carry a uri
                    // because getData() is dereferenced.
                    getContentUriForGalleryImage(data.getData().toString(), new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // getContentUriForGalleryImage only sends what 0, with a uri string as
                            // obj. A Handler built without a looper binds to the calling thread's
                            // looper, so this runs on that thread.
                            if (msg.what == 0) {
                                String uri = (String) msg.obj;
                                int orientation = getOrientationForGallery(Uri.parse(uri));
                                Uri filepath = Uri.parse(uri);

                                if (!mPaintMode) {
                                    listener.onPicked(null, filepath, orientation);
                                }
                            }
                            // Returning false lets the Handler's own handleMessage run as well,
                            // which does nothing by default.
                            return false;
                        }
                    }));
                }
                return true;
            case PICK_FROM_CAMERA: {
                // mImagePath is null if state was not restored after recreation; the result is then
                // dropped.
                if (resultCode == Activity.RESULT_OK && mImagePath != null) {
                    mSource = "camera";
                    // This call gives null when read permission is missing or the MediaStore
                    // insert fails; the captured file's path is used then.
                    String contentUri = getContentUriForCameraImage();
                    Uri filepath = Uri.parse(contentUri != null ? contentUri : mImagePath);
                    if (!mPaintMode) {
                        writeFileUriToGalleryNotify(filepath);
                    }
                }
                return true;
            }
            case PICK_FROM_GALLERY: {
                if (resultCode == Activity.RESULT_OK) {
                    // Here the listener receives the local file path, which
                    // getContentUriForGalleryImage sets before it posts the message.
                    getContentUriForGalleryImage(data.getData().toString(), new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == 0) {
                                String uri = (String) msg.obj;
                                int orientation = getOrientationForGallery(Uri.parse(uri));
                                // The listener gets a Uri of the local copy path in mImagePath,
                                // while orientation comes from the gallery uri.
                                Uri filepath = Uri.parse(mImagePath);
                                if (!mPaintMode) {
                                    listener.onPicked(null, filepath, orientation);
                                }
                            }
                            return false;
                        }
                    }));
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Holds the camera output path, or the local copy or file path of a gallery pick. It is read
     * by the result handlers and by the EXIF lookup.
     */
    private String mImagePath;

    private String getContentUriForCameraImage() {
        // The permission is checked directly rather than through PermissionsManager, so this part
        // needs no BaseActivity.
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        File imgFile = new File(mImagePath);
        // The hash code of the lowercased full path is used as BUCKET_ID, and the lowercased file
        // name as the bucket display name.
        String Path = imgFile.toString().toLowerCase(Locale.getDefault());
        String Name = imgFile.getName().toLowerCase(Locale.getDefault());

        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, "Image");
        values.put(Images.Media.BUCKET_ID, Path.hashCode());
        values.put(Images.Media.BUCKET_DISPLAY_NAME, Name);
        values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.DESCRIPTION, "Image capture by camera");
        // Stores the captured file's path in the row's data column.
        values.put("_data", mImagePath);

        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        String url_string = null;
        if (uri != null) {
            url_string = uri.toString();
        }
        return url_string;
    }

    /**
     * Only content uris are queried. Any other scheme gives 0, as does an empty cursor. The
     * MediaStore ORIENTATION column holds degrees.
     */
    private int getOrientationForGallery(Uri imageUri) {
        int orientation = 0;
        if (imageUri.getScheme().equals("content")) {
            final String[] projection = {Images.Media.ORIENTATION};
            final Cursor cursor = context.getContentResolver().query(imageUri, projection,
                    null, null, null);
            if (cursor.moveToFirst()) {
                orientation = cursor.getInt(0);
            }
            cursor.close();
        }
        return orientation;
    }

    private int getOrientationForCamera(Context context, Uri photoUri, String imagePath) {
        try {
            // A failure here is only logged so that the EXIF read below still runs.
            context.getContentResolver().notifyChange(photoUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int orientation = 0;
        try {
            File file = new File(imagePath);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());

            // Maps EXIF tags to degrees: ROTATE_90 to 90, ROTATE_180 to 180 and ROTATE_270 to 270.
            // Flips, transposes, NORMAL and a missing tag all give 0.
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;
            }

        } catch (Exception e) {
            // An unreadable file, or a null imagePath (new File(null) throws), ends here and
            // leaves the orientation at 0.
            e.printStackTrace();
        }

        return orientation;
    }

    /**
     * Resolves the picked gallery image and posts a uri string for it to the handler.
     */

    private void getContentUriForGalleryImage(String image, Handler handler) {
        // Set before any branch, so it reads "gallery" even when resolution fails or no branch
        // matches.
        mSource = "gallery";
        // A content uri is copied into a new file from getFile. mImagePath gets the copy's path
        // and the handler gets the original content uri string.
        if (image.startsWith("content:")) {
            File file = getFile();
            try {
                FileOutputStream outStream = new FileOutputStream(file);
                // When copy writes 0 bytes, oldCopy decodes a bitmap and writes it as JPEG into
                // the same stream, then closes the stream itself.
                boolean copy = copy(image, outStream) > 0;
                if (!copy) {
                    oldCopy(image, outStream);
                }
                outStream.close();
                mImagePath = file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Cannot load image from gallery", Toast.LENGTH_SHORT).show();
                // On failure mImagePath keeps its previous value and no message is sent, so the
                // listener is not called.
                return;
            }
            Message msg = handler.obtainMessage(0, image);
            handler.sendMessage(msg);
        } else if (image.startsWith("file:")) {
            // A file uri is used in place. The scan callback posts the content uri that MediaStore
            // assigns, and the Handler delivers it on its own thread.
            File file = new File(Uri.parse(image).getPath());
            mImagePath = file.getPath();
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri != null) {
                                Message msg = handler.obtainMessage(0, uri.toString());
                                handler.sendMessage(msg);
                            } else {
                                Toast.makeText(context, "Cannot load image from gallery", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else if (image.contains("com.google.android.gallery3d.provider")) {
            File file = getFile();
            try {
                Bitmap photo = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(Uri.parse(image)));
                FileOutputStream outStream = new FileOutputStream(file.getPath());
                photo.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                photo.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            String path = file.getPath();
            mImagePath = path;
            File imgFile = new File(path);
            String Path = imgFile.toString().toLowerCase(Locale.getDefault());
            String Name = imgFile.getName().toLowerCase(Locale.getDefault());

            ContentValues values = new ContentValues();
            values.put(Images.Media.TITLE, "Image");
            values.put(Images.Media.BUCKET_ID, Path.hashCode());
            values.put(Images.Media.BUCKET_DISPLAY_NAME, Name);
            values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(Images.Media.MIME_TYPE, "image/jpeg");
            values.put(Images.Media.DESCRIPTION, "Image capture by camera");
            values.put("_data", path);

            ContentResolver cr = context.getContentResolver();
            Uri insertedUri = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            Message msg = handler.obtainMessage(0, insertedUri.toString());
            handler.sendMessage(msg);
        }
    }

    /**
     * Size of the read buffer used by copy, 4096 bytes.
     */
    private static final int BUF_SIZE = 1024 * 4;

    /**
     * Streams the image named by imagePath into destStream and returns the number of bytes written.
     * Returns 0 when no stream opens. destStream is left open; the source stream is closed.
     */
    public long copy(String imagePath, FileOutputStream destStream) throws IOException {
        InputStream is = Utils.getBitmapStream(context, imagePath);
        int n;
        byte buffer[] = new byte[BUF_SIZE];
        long count = 0;
        if (is != null) {
            while ((n = is.read(buffer)) != -1) {
                destStream.write(buffer, 0, n);
                count += n;
            }
            is.close();
        }
        return count;
    }

    private void oldCopy(String imagePath, FileOutputStream dest) throws IOException {
        // Writes the decoded bitmap as JPEG at quality 100, then flushes and closes dest itself.
        Bitmap bm = Utils.getBitmap(context, imagePath, 1000000, 0);
        bm.compress(Bitmap.CompressFormat.JPEG, 100, dest);
        dest.flush();
        dest.close();
    }

    private String getName(String path) {
        // Returns the text after the last slash: "/a/b.jpg" gives "b.jpg", and a string with no
        // slash is returned whole because lastIndexOf gives -1.
        return path.substring(path.lastIndexOf("/") + 1, path.length());
    }

    public void enabledPaintMode() {
        mPaintMode = true;
    }

    /**
     * Reads the DATA column of the first row. getColumnIndexOrThrow throws
     * IllegalArgumentException if that column is absent, and the finally block closes any cursor
     * that was opened.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // mImagePath must survive recreation because the camera result can reach a new instance.
        // super adds mSource to the same bundle.
        savedInstanceState.putString("imguri", mImagePath);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing "imguri" key restores null, and a later camera result is then dropped.
        mImagePath = savedInstanceState.getString("imguri");
        super.onRestoreInstanceState(savedInstanceState);
    }
}
