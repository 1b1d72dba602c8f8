/*
 * Shows one stored photo full screen and lets the user pan and pinch-zoom it, save it to a public
 * folder or share it from the options menu. The photo arrives as an encoded byte blob looked up by
 * id, is decoded once into the single ImageView that forms the whole view, and the same bytes are
 * later written out unchanged. Touch events drive a Matrix: ACTION_DOWN calls init, which on first
 * use switches the view to matrix scaling, fits the image centred and records that fitted scale as
 * the base zoom. Later moves pan or scale relative to a snapshot taken when the gesture began. A
 * double tap re-arms the first-use flag so the next init refits the image. The base zoom is kept
 * across recreation through the saved instance state.
 */
package com.melranex.places.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.melranex.places.Constants;
import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.assist.PermissionsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as its own touch listener, so onTouch receives every event on the ImageView created in
 * onCreateView.
 */
public class FullScreenImageFragment extends Fragment implements
        View.OnTouchListener {

    /**
     * Argument keys: the photo id selects the blob to show, and the place name becomes the title,
     * the share text and part of the saved file name.
     */
    private static final String EXTRA_PHOTO_ID = "ext_photid";
    public static final String EXTRA_PLACE_NAME = "ext_placename";
    private static final String TAG = "FullScreenImageFragment";
    private static final String EXTRA_BASE_ZOOM_VALUES = "base_zoom_values";
    private long mPhotoId;
    /**
     * Raw encoded bytes of the photo. Save and share write these bytes directly and never
     * re-encode the decoded bitmap.
     */
    private byte[] mData;

    public ImageView mImageView;
    /**
     * mMatrix is the transform shown on screen. mSavedMatrix is its snapshot at the start of a
     * gesture. Each move rebuilds mMatrix from the snapshot, so offsets and scales are applied
     * from the gesture start instead of piling up event after event.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mSavedMatrix = new Matrix();
    /**
     * Gesture modes: NONE ignores moves, DRAG pans with one finger and ZOOM scales with two.
     */
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    /**
     * Static, so the current mode is shared by every instance of this fragment.
     */
    public static int mMode = NONE;
    /**
     * Point where the finger went down. The pan offset is the current point minus this one.
     */
    private PointF mStart = new PointF();
    /**
     * Static pinch centre, set when the second finger lands and used as the pivot of every ZOOM
     * move.
     */
    public static PointF mMid = new PointF();
    /**
     * Finger spacing when the second finger landed. The scale is newDist / mOldDist, so spreading
     * from 200 to 300 pixels gives 1.5.
     */
    private float mOldDist;
    private String mPlaceName;

    /**
     * True until init has fitted the image. The double-tap handler sets it back to true so the
     * next init refits.
     */
    private boolean mOtp = true;
    /**
     * X and y scale of the centred fit. Panning is allowed only while the current scale exceeds
     * one of these.
     */
    private float[] mBaseZoomValues = new float[2];

    /**
     * Packs the photo id and place name into a two-entry bundle and routes them through
     * AppScreenActivity as the SCREEN_IMAGE screen.
     */
    public static Intent getLaunchIntent(Context context, long photoId,
            String placeName) {
        Bundle extra = new Bundle(2);
        extra.putLong(EXTRA_PHOTO_ID, photoId);
        extra.putString(EXTRA_PLACE_NAME, placeName);
        return AppScreenActivity.getLaunchIntent(context, AppScreenActivity.SCREEN_IMAGE, extra);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The view is built in code rather than inflated, and the image is decoded from the whole
        // blob at full resolution.
        mImageView = new ImageView(getActivity());
        mPhotoId = getArguments().getLong(EXTRA_PHOTO_ID);
        mPlaceName = getArguments().getString(EXTRA_PLACE_NAME);
        mData = PlaceApplication.getPhotoBlob(mPhotoId, getActivity());
        Bitmap bmp = BitmapFactory.decodeByteArray(mData, 0, mData.length);
        mImageView.setImageBitmap(bmp);
        mImageView.setOnTouchListener(this);
        return mImageView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Tints the share icon drawable with iconColor while this screen is shown. onDestroy sets
        // the filter to the appTheme colour.
        Drawable d = getResources().getDrawable(R.drawable.ic_action_share);
        d.setColorFilter(getResources().getColor(R.color.iconColor),
                PorterDuff.Mode.SRC_IN);
        getActivity().setTitle(mPlaceName);
        inflater.inflate(R.menu.menu_photo_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without the storage permission, both items only request it and nothing is saved, so the
        // user must tap again after granting.
        PermissionsManager manager = ((BaseActivity)getActivity()).getPermissionManager();
        if(manager.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if(item.getItemId() == R.id.action_save) {
                // Saves into the public images folder under a name built from place and photo id,
                // so saving the same photo twice returns the existing file.
                File saved = saveLocally(mData,false);
                Toast.makeText(getActivity(), saved != null ? "Saved successfully at\n"
                        + saved.getPath() : getString(R.string.sgfc_something_went_wrong), Toast.LENGTH_LONG).show();
            } else if(item.getItemId() == R.id.action_share) {
                // Shares from the app image cache under a timestamp name, so each share writes a
                // fresh file.
                File saved = saveLocally(mData,true);
                if(saved != null) {
                    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    // A file:// uri throws FileUriExposedException from API 24 on, so the cache
                    // file goes out through the FileProvider with a read grant.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName() + ".fileprovider", saved));
                    // Lets the receiving app read the provider URI without holding its own storage
                    // permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, mPlaceName);
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                } else {
                    Toast.makeText(getActivity(), R.string.sgfc_something_went_wrong, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            manager.requestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Both branches and the permission request all fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        Drawable d = getResources().getDrawable(R.drawable.ic_action_share);
        d.setColorFilter(getResources().getColor(R.color.appTheme),
                PorterDuff.Mode.SRC_IN);
        super.onDestroy();
    }

    /**
     * Returns the written file, or null when writing fails. An existing file of the same name is
     * returned untouched. For a place "A/B" and photo 7, the public name is "A_B_7.jpg", because
     * the slash would otherwise form a subfolder.
     */
    private File saveLocally(byte[] data, boolean isForExternalShare) {
        File img_dir = isForExternalShare ? Constants.Paths.getImageCacheDir(getActivity())
                : new File(Constants.Paths.PLACEBOOK_IMAGES);
        // The result of mkdirs is ignored. If the folder is missing, opening the stream throws
        // IOException, which the catch turns into null.
        img_dir.mkdirs();

        String file_name = isForExternalShare ?
                System.currentTimeMillis()+".jpg" :
                (mPlaceName + "_"
                        + mPhotoId + ".jpg").replace('/', '_');
        File file = new File(img_dir, file_name);
        // Early return skips both the write and the media scan, so an existing file keeps its old
        // content.
        if (file.exists()) {
            return file;
        }

        try {
            // Opened in append mode, but the file does not exist at this point, so the data starts
            // at offset zero.
            FileOutputStream fOut = new FileOutputStream(file, true);
            try {
                fOut.write(data);
            } finally {
                // Closing in finally releases the stream even when write throws. The exception
                // then reaches the catch that deletes the partial file.
                fOut.close();
            }
            // Asks the media scanner to index the new file so galleries can list it. The callback
            // only logs the resulting URI.
            MediaScannerConnection.scanFile(
                    getActivity().getApplicationContext(),
                    new String[] {
                        file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.v(TAG,
                                    "file " + path
                                            + " was scanned seccessfully: "
                                            + uri);
                        }
                    });

            // Also sends the older scan broadcast for the same file URI.
            Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            getActivity().sendBroadcast(intent);
            Log.i(TAG, "Data Saved");
            return file;
        } catch (IOException e1) {
            Log.e(TAG, "Could not write file " + e1.getMessage());
            // Removes a partly written file so a later save does not find it and return it as
            // already saved.
            file.delete();
            return null;
        }
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1, so (0,0) and (30,40) give 50. It needs two
        // pointers, and it is only called on a second finger going down or on a ZOOM move.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event) {
        // Averages the two pointers, so (0,0) and (30,40) give (15,20).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * A double tap forces a refit: it re-arms mOtp and runs init, so the image returns to its
     * centred base scale.
     */
    private GestureDetector gestureDetector = new GestureDetector(
            getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    mOtp = true;
                    init(e);
                    return super.onDoubleTap(e);
                }
            });

    /**
     * First use fits the drawable into the view with ScaleToFit.CENTER. A 1000x500 image in a
     * 500x800 view gets scale 0.5, becomes 500x250 and is moved down 275 to centre it. That scale
     * is stored as the base zoom. Every call then snapshots the matrix and start point and enters
     * DRAG. A missing drawable gives a zero-size source rectangle.
     */
    private void init(MotionEvent event) {
        if (mOtp) {
            mOtp = false;
            // Matrix scale type is required for the image matrix to have any effect on drawing.
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            mImageView.setImageMatrix(mMatrix);
            final Drawable drawable = mImageView.getDrawable();
            final int imgWidth = (drawable != null) ? drawable
                    .getIntrinsicWidth() : 0;
            final int imgHeight = (drawable != null) ? drawable
                    .getIntrinsicHeight() : 0;
            RectF src = new RectF(0, 0, imgWidth, imgHeight);
            RectF dst = new RectF(0, 0, mImageView.getWidth(),
                    mImageView.getHeight());
            mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            final float values[] = new float[9];
            mMatrix.getValues(values);
            mBaseZoomValues[0] = values[Matrix.MSCALE_X];
            mBaseZoomValues[1] = values[Matrix.MSCALE_Y];
        }
        // The snapshot and start point are what each DRAG move rebuilds from.
        mSavedMatrix.set(mMatrix);
        mStart.set(event.getX(), event.getY());
        Log.d(TAG, "mMode=DRAG");
        mMode = DRAG;
    }

    public boolean onTouch(View v, MotionEvent event) {

        ImageView view = (ImageView)v;
                // Masking strips the pointer index bits, so second-finger down and up events match
                // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                        init(event);
                        break;
                case MotionEvent.ACTION_POINTER_DOWN:
                        mOldDist = spacing(event);
                        // A spacing of 10 pixels or less does not start a zoom, which avoids huge
                        // ratios from a near-zero divisor.
                        if (mOldDist > 10f) {
                                mSavedMatrix.set(mMatrix);
                                midPoint(mMid, event);
                                mMode = ZOOM;
                                Log.d(TAG, "mMode=ZOOM");
                        }
                        break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                        // Lifting any finger ends the gesture. Further moves are ignored until a
                        // new ACTION_DOWN calls init.
                        mMode = NONE;
                        Log.d(TAG, "mMode=NONE");
                        break;
                case MotionEvent.ACTION_MOVE:

                        if (mMode == DRAG) {
                            final float values[] = new float[9];
                            mMatrix.getValues(values);

                                float xScale = values[Matrix.MSCALE_X];
                                float yScale = values[Matrix.MSCALE_Y];

                                // Only pan when zoomed in; otherwise let the parent handle the gesture
                                if(xScale > mBaseZoomValues[0] || yScale > mBaseZoomValues[1]) {
                                    // Keeps scrolling parents from taking the move while the
                                    // zoomed image is being panned.
                                    view.getParent().requestDisallowInterceptTouchEvent(true);
                                    mMatrix.set(mSavedMatrix);
                                    // The total offset from the start point is applied to the
                                    // snapshot, so a finger 40 pixels right of its start shifts
                                    // the image 40 pixels.
                                    mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
                                } else {
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                    // Returning here skips the matrix update and the double-tap
                                    // detector for this event and hands the move to the parent.
                                    return false;
                                }

                        } else if (mMode == ZOOM) {

                                float newDist = spacing(event);
                                Log.d(TAG, "newDist=" + newDist);
                                // The same 10-pixel floor applies while pinching. The scale has no
                                // upper or lower bound, and it pivots on the midpoint recorded at
                                // the start.
                                if (newDist > 10f) {
                                        mMatrix.set(mSavedMatrix);
                                        float scale = (newDist / mOldDist);
                                        mMatrix.postScale(scale, scale, mMid.x, mMid.y);
                                }

                        }
                        break;
        }
        // The matrix is pushed to the view after every handled event, including the first after
        // init.
        view.setImageMatrix(mMatrix);
        gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putFloatArray(EXTRA_BASE_ZOOM_VALUES, mBaseZoomValues);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final float values[] = savedInstanceState
                    .getFloatArray(EXTRA_BASE_ZOOM_VALUES);
            // Only a two-element array is accepted, otherwise the default zeros stay.
            if (values != null && values.length == 2) {
                mBaseZoomValues = values;
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

}
