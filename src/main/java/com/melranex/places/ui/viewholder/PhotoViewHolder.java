/*
 * Drives one photo slot, which can be in one of three states: a decoded image, a download
 * placeholder for a photo whose bytes are not stored locally, or an empty slot with an add button.
 * bind stores the photo and picks the state; showImage sets visibility, icon, content description
 * and click listener on the image, the action button, the delete button and the progress bar. The
 * add button either reports the slot index to the listener or, when the slot is locked, opens the
 * upgrade screen. download fetches the bytes from Firebase Storage, saves them through DbHelper
 * and shows the image; on a storage error it deletes the photo records.
 */
package com.melranex.places.ui.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melranex.places.AppConstants;
import com.melranex.places.R;
import com.melranex.places.assist.FireBase;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.InAppHelper;
import com.melranex.places.assist.Utils;
import com.melranex.places.data.DbHelper;
import com.melranex.places.model.Photo;
import com.melranex.places.ui.AppScreenActivity;
import com.melranex.places.ui.FullScreenImageFragment;
import com.melranex.places.ui.dialog.UpgradeFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageException;

public class PhotoViewHolder extends RecyclerView.ViewHolder {
    public final ImageView image;
    public final ImageView delete;
    public final ImageView action;
    public final ProgressBar progressBar;
    /**
     * Public and read directly by PhotoCardHolder.getPhotos; bind(null) clears it.
     */
    public Photo photo;
    private IResultListener<Integer> mAddClickListener;
    /**
     * Stays -1 until setIndex is called; isUnlocked treats index 0 as always unlocked.
     */
    public int index = -1;
    private final boolean editMode;

    /**
     * Shared by every holder; it shows the content description as a Toast and returns true, so the
     * long press is consumed.
     */
    private static final View.OnLongClickListener sLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            CharSequence description = v.getContentDescription();
            if (!TextUtils.isEmpty(description)) {
                Toast.makeText(v.getContext(), description, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    /**
     * Reached only when the action button is visible, which for an empty slot happens only in edit
     * mode, where PhotoCardHolder has already set mAddClickListener.
     */
    private final View.OnClickListener mAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isUnlocked()) {
                mAddClickListener.onResult(index);
            } else {
                Bundle extras = UpgradeFragment.getExtras(4);
                itemView.getContext().startActivity(
                        AppScreenActivity.getLaunchIntent(itemView.getContext(), 6, extras));


            }
        }
    };

    /**
     * Clears only this holder's state and view; the database is not touched here, and the slot
     * then shows as empty with an add button.
     */
    private final View.OnClickListener mDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bind(null);
        }
    };

    /**
     * True from the start of a download until its callback runs; showImage shows the progress bar
     * in place of the download button while it is set.
     */
    private boolean isDownloading;


    private final View.OnClickListener mDownloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            download();
        }
    };

    /**
     * Opens the full-screen view by photo id and place name; an empty slot shows the sfc_empty
     * message.
     */
    private final View.OnClickListener mDetailClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (photo != null) {
                v.getContext().startActivity(FullScreenImageFragment.getLaunchIntent(v
                        .getContext(), photo.id, photo.place_name));
            } else {
                Toast.makeText(v.getContext(), R.string.sfc_empty,Toast.LENGTH_SHORT).show();
            }
        }
    };

    public PhotoViewHolder(LayoutInflater inflater, ViewGroup container) {
        // The inflated grid item always uses view mode (editMode false).
        this(inflater.inflate(R.layout.griditem_photo, container, false), false);
    }

    public PhotoViewHolder(View view, boolean editMode) {
        super(view);
        this.editMode = editMode;
        image = (ImageView) itemView.findViewById(R.id.image);
        delete = (ImageView) itemView.findViewById(R.id.action_delete);
        action = (ImageView) itemView.findViewById(R.id.action_add);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        Utils.applyFilter(action, R.color.appTheme);
        action.setOnLongClickListener(sLongClick);
        delete.setOnLongClickListener(sLongClick);
        delete.setOnClickListener(mDeleteClick);
    }

    /**
     * Three states: hasImage with data shows the bitmap, hasImage without data shows the download
     * placeholder, and !hasImage shows the empty add slot.
     */
    private void showImage(boolean hasImage, byte[] data) {
        if (hasImage) {
            delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (data != null) {
                //To Do Avoid decoding in main thread
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                image.setImageBitmap(bitmap);
                image.setBackgroundColor(Color.TRANSPARENT);
                // In edit mode tapping the image does nothing; in view mode it opens the detail
                // screen.
                image.setOnClickListener(editMode ? null : mDetailClick);
                action.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

            } else {
                image.setBackgroundResource(R.drawable.bg_house);
                image.setImageBitmap(null);
                image.setOnClickListener(null);
                Utils.applyFilter(action, R.color.iconColor);
                action.setContentDescription("Download");
                action.setImageResource(R.drawable.ic_action_download);
                action.setOnClickListener(mDownloadClick);
                // The download button and the progress bar are mutually exclusive, chosen by
                // isDownloading.
                action.setVisibility(!isDownloading ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(isDownloading ? View.VISIBLE : View.GONE);

            }

        } else {
            image.setImageBitmap(null);
            image.setOnClickListener(null);
            image.setBackgroundColor(Color.TRANSPARENT);
            // This second call replaces the null set two lines up, so tapping an empty slot
            // reaches mDetailClick, which shows the sfc_empty toast.
            image.setOnClickListener(mDetailClick);
            Utils.applyFilter(action, R.color.appTheme);
            action.setContentDescription("Add Photo");
            action.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The icon changes with isUnlocked: add for slot 0 or once feature 4 is purchased, buy
            // otherwise.
            action.setImageResource(isUnlocked() ? R.drawable.ic_action_add : R.drawable
                    .ic_action_buy);
            action.setOnClickListener(mAddClick);
            delete.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void download() {
        // Kept for the callback, as the slot may be cleared or rebound before it runs.
        final Photo photo = this.photo;
        // Without a photo there is nothing to fetch.
        if (photo == null) return;
        // Set before showImage so the placeholder shows the progress bar and not the download
        // button.
        isDownloading = true;
        showImage(true, null);
        // getBytes fails when the stored object is larger than AppConstants.MAX_SIZE_PHOTO bytes.
        FireBase.getInstance().getPhotoRef(photo).getBytes(AppConstants.MAX_SIZE_PHOTO).addOnCompleteListener(new
                                                                                                     OnCompleteListener<byte[]>() {
            @Override
            public void onComplete(@NonNull Task<byte[]> task) {
                // Cleared before any showImage call below, so a failed download shows the download
                // button again and not the spinner.
                isDownloading = false;
                if (task.isSuccessful()) {
                    // The bytes are put on the captured photo object and saved with its existing
                    // record before display.
                    photo.data = task.getResult();
                    DbHelper.addPhoto(itemView.getContext(), photo, true);
                    showImage(true, photo.data);
                } else {
                    // Handle any errors
                    boolean del = task.getException() instanceof StorageException;
                    if (del) {
                        DbHelper.removeLinkedPhoto(itemView.getContext(), photo, true);
                        DbHelper.deletePhoto(itemView.getContext(), photo.id,true);
                    }
                    showImage(!del, null);
                    Toast.makeText(itemView.getContext(), task.getException().getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void bind(Photo photo) {
        this.photo = photo;
        // A photo with status 2 is shown as an empty slot, but this.photo still holds it, so
        // getPhotos still returns it.
        if (photo == null || photo.status == 2) {
            showImage(false, null);
        } else {
            showImage(true, photo.data);
        }
    }


    public void setAddListener(IResultListener<Integer> addClickListener) {
        this.mAddClickListener = addClickListener;
    }

    /**
     * Feature 4 purchased, or the first slot, which is free.
     */
    private boolean isUnlocked() {
        return InAppHelper.isFeaturePurchased(4)
                || index == 0;
    }

    public void setIndex(int i) {
        index = i;
    }
}
