/*
 * Declares the contract for changing the user's name and photo separately. Observers hear success
 * or a VolleyError for each, plus an end-of-updating callback. Query methods report whether either
 * update, or any update, is in progress.
 */
package com.valterio.pext;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

public interface NameAndPhotoUpdater {
    public interface Observer {
        public void didFinishUpdatingName(NameAndPhotoUpdater nameAndPhotoUpdater);
        public void didFailToUpdateName(NameAndPhotoUpdater nameAndPhotoUpdater, VolleyError error);
        public void didFinishUpdatingPhoto(NameAndPhotoUpdater nameAndPhotoUpdater);
        public void didFailToUpdatePhoto(NameAndPhotoUpdater nameAndPhotoUpdater, VolleyError error);
        public void didEndUpdating(NameAndPhotoUpdater nameAndPhotoUpdater);
    }
    public void addObserver(Observer observer);
    public void removeObserver(Observer observer);
    public void updateName(String newName);
    public void updatePhoto(Bitmap newBitmap);
    public boolean nameIsUpdating();
    public boolean photoIsUpdating();
    public boolean isUpdating();

}
