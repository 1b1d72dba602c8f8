/*
 * Shows a card of three photo slots for one place and keeps them in step with the database. A
 * LoaderManager loader queries DbHelper.getPhotos for the current mPlace and hands the array to
 * bind, which spreads it over the three PhotoViewHolder slots. In edit mode a slot's add button
 * passes its index to mPickAction, which records the slot and starts ImagePickHelper. The picked
 * image comes back through onPicked, is decoded and compressed to JPEG on a background thread,
 * stored through DbHelper.addPhoto, then bound into the recorded slot. The recorded slot is
 * written to and read from the instance-state Bundle, and destroy removes the loader.
 */
package com.melranex.places.ui.viewholder;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Toast;

import com.melranex.places.R;
import com.melranex.places.assist.IDestroyer;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.ISaveRestore;
import com.melranex.places.assist.ImagePickHelper;
import com.melranex.places.assist.ObjectAsyncLoader;
import com.melranex.places.assist.Utils;
import com.melranex.places.data.DbHelper;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Photo;
import com.melranex.places.model.Place;

import java.io.ByteArrayOutputStream;

public class PhotoCardHolder implements ImagePickHelper.ImagePickListener, IDestroyer, ISaveRestore {
    public final View itemView;
    private final LoaderManager mLoaderManager;
    /**
     * Fixed at three slots; bind and getPhotos walk these positions in order, so slot i always
     * matches array entry i.
     */
    private final PhotoViewHolder[] mPhotoVhs = new PhotoViewHolder[3];
    private final boolean mEditMode;
    private Context mContext;
    private Place mPlace;
    private final ImagePickHelper mImagePickHelper;
    /**
     * Written by mPickAction just before a pick starts and read in onPicked; it is the only link
     * between a pick result and its slot.
     */
    private int mPhotoRequestedSlot;

    /**
     * Each slot reports its own index here, and the index has to be stored before pick() so that
     * onPicked can find the slot the image belongs to.
     */
    private final IResultListener<Integer> mPickAction = new IResultListener<Integer>() {
        @Override
        public void onResult(Integer result) {
            mPhotoRequestedSlot = result;
            mImagePickHelper.pick();
        }
    };
    private PhotosCallbacks mPhotosCallbacks;

    public PhotoCardHolder(View itemView, ImagePickHelper imagePickHelper, Place place, boolean editMode, LoaderManager loaderManager) {
        this.itemView = itemView;
        this.mContext = itemView.getContext();
        this.mLoaderManager = loaderManager;
        this.mEditMode = editMode;
        this.mPlace = place;
        this.mImagePickHelper = imagePickHelper;
        mPhotoVhs[0] = new PhotoViewHolder(itemView.findViewById(R.id.photo_1), editMode);
        mPhotoVhs[1] = new PhotoViewHolder(itemView.findViewById(R.id.photo_2), editMode);
        mPhotoVhs[2] = new PhotoViewHolder(itemView.findViewById(R.id.photo_3), editMode);
        // Outside edit mode the holders keep index -1 and get no add listener; their add button is
        // hidden in that mode.
        if (mEditMode) {
            for (int i = 0; i < mPhotoVhs.length; i++) {
                PhotoViewHolder holder = mPhotoVhs[i];
                holder.setIndex(i);
                holder.setAddListener(mPickAction);
            }
        }


        this.mPhotosCallbacks = new PhotosCallbacks();
        // The callbacks object's hashCode is the loader id, and updatePlace and destroy pass the
        // same value. As a result each card has its own loader in a shared LoaderManager, and
        // initLoader reuses an existing loader with that id.
        loaderManager.initLoader(this.mPhotosCallbacks.hashCode(), null, this.mPhotosCallbacks);
    }

    /**
     * restartLoader is needed because loadInBackground reads mPlace when it runs, so the query
     * runs again against the new place.
     */
    public void updatePlace(Place place) {
        this.mPlace = place;
        mLoaderManager.restartLoader(this.mPhotosCallbacks.hashCode(), null, mPhotosCallbacks);
    }

    /**
     * Takes null or an array with at least three entries; null clears all three slots. Each
     * non-null photo gets mPlace.name, which the detail screen later receives, so mPlace must be
     * set whenever a photo is present.
     */
    public void bind(Photo[] photo) {
        for (int i = 0; i < mPhotoVhs.length; i++) {
            Photo photo_i = photo == null ? null : photo[i];
            if (photo_i != null) {
                photo_i.place_name = mPlace.name;
            }
            mPhotoVhs[i].bind(photo_i);
        }
    }

    public void setVisibility(int vis) {
        itemView.setVisibility(vis);
    }

    /**
     * Builds a new array from what each slot holds now. A slot the user deleted holds null,
     * because the delete button calls bind(null).
     */
    public Photo[] getPhotos() {
        Photo[] arr = new Photo[mPhotoVhs.length];
        for (int i = 0; i < mPhotoVhs.length; i++) {
            arr[i] = mPhotoVhs[i].photo;
        }
        return arr;
    }

    @Override
    public void onPicked(final Bitmap bitmap, final Uri inputStreamUri, final int orientation) {
        try {
            if (inputStreamUri != null) {
                // Copied into a final local so the background task uses the slot chosen for this
                // pick even if mPhotoRequestedSlot changes before it finishes.
                final int slot = mPhotoRequestedSlot;
                new AsyncTask<Void, Void, Void>() {
                    boolean noBitmap;
                    Photo newPhoto;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Decoding runs off the main thread; a null result sets noBitmap and skips
                        // the database write.
                        Bitmap bitmap = Utils.getBitmap(mContext, inputStreamUri.toString(), 512 * 1024, orientation);
                        if (bitmap != null) {
                            // The new record takes -1L as its id and the current place's id, and
                            // it is written through DbHelper.addPhoto before the slot is bound.
                            newPhoto = new Photo(-1L, mPlace.id);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // Re-encodes at JPEG quality 100 whatever format the source image had,
                            // so the stored bytes are always JPEG.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            newPhoto.data = out.toByteArray();
                            // Stores height, width, pick source and slot index as string metadata
                            // next to the image bytes.
                            newPhoto.metadata.put("h", String.valueOf(bitmap.getHeight()));
                            newPhoto.metadata.put("w", String.valueOf(bitmap.getWidth()));
                            newPhoto.metadata.put("src", mImagePickHelper.getSource());
                            newPhoto.metadata.put("slot", String.valueOf(slot));
                            DbHelper.addPhoto(mContext, newPhoto, false);
                        } else {
                            noBitmap = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // onPostExecute runs on the main thread, which is why the Toast and the
                        // view binding are done here and not in doInBackground.
                        if (noBitmap) {
                            Toast.makeText(mContext, "Failed to load image", Toast.LENGTH_SHORT).show();
                        } else {
                            mPhotoVhs[slot].bind(newPhoto);
                        }
                        super.onPostExecute(aVoid);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(mContext, "Failed to load image, imvalid url", Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        // Uses the same hashCode id as the constructor, so this removes this card's loader only.
        mLoaderManager.destroyLoader(mPhotosCallbacks.hashCode());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the pending slot index is saved; photos are reloaded from the database by the
        // loader.
        outState.putInt("indPhto", mPhotoRequestedSlot);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // getInt returns 0 when the key is missing, which points at the first slot.
        mPhotoRequestedSlot = savedInstanceState.getInt("indPhto");
    }

    /**
     * Loader callbacks; the loader reloads through a content observer on the files table and
     * passes each result to bind.
     */
    private class PhotosCallbacks implements LoaderManager.LoaderCallbacks<ObjectAsyncLoader.Result> {

        @Override
        public Loader<ObjectAsyncLoader.Result> onCreateLoader(int id, Bundle args) {
            return new ObjectAsyncLoader(mContext) {

                @Override
                protected void registerContentObserver(ContentObserver observer) {
                    // The notifyForDescendants flag is true, so a change to the files URI or to
                    // any URI below it reaches the observer.
                    mContext.getContentResolver().registerContentObserver(Tables.Files.CONTENT_URI, true,
                            observer);
                }

                @Override
                protected void unRegisterContentObserver(ContentObserver observer) {
                    mContext.getContentResolver().unregisterContentObserver(observer);
                }

                @Override
                public Result loadInBackground() {
                    Result result = new Result();
                    // mPlace is read when the load runs, not when the loader is created, which is
                    // how updatePlace takes effect.
                    result.object = DbHelper.getPhotos(mContext, mPlace);
                    return result;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ObjectAsyncLoader.Result> loader, ObjectAsyncLoader.Result data) {
            // The loader's generic object is cast back to the Photo[] that loadInBackground
            // stored.
            bind((Photo[]) data.object);
        }

        @Override
        public void onLoaderReset(Loader<ObjectAsyncLoader.Result> loader) {

        }
    }
}
