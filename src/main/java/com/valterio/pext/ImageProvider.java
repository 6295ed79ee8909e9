/*
 * Keeps an ordered list of image entries and loads each entry's full image and thumbnail, limiting
 * network requests to entries inside two caller-set index ranges. Each entry wraps the caller's
 * ImageInfo with its loaded bitmap, failure flag and pending request for both kinds. Changes to
 * the ranges or the list, and each non-immediate load or any failure, run
 * cancelAndCreateRequestsForRanges. That method picks up to three entries per kind from the center
 * of each range outward, keeps requests still wanted, starts new ones and cancels the rest.
 * Observers hear of loads and failures by current index, while the getters return only what is
 * already held, in the memory cache, or an android.resource image.
 */
package com.valterio.pext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import android.util.Range;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public class ImageProvider {
    /**
     * Caps on concurrent requests per kind; the walk stops once the new request list reaches this
     * size, counting kept requests as well as new ones.
     */
    private static final int MAX_NUMBER_OF_IMAGE_REQUESTS = 3;
    private static final int MAX_NUMBER_OF_THUMBNAIL_IMAGE_REQUESTS = 3;

    private List<ImageProviderImageInfo> imageInfos;
    /**
     * Entries whose full-image request was pending after the last recompute; the recompute cancels
     * any left here that it did not carry over.
     */
    private List<ImageProviderImageInfo> imageInfosWithActiveImageRequests;
    private List<ImageProviderImageInfo> imageInfosWithActiveThumbnailImageRequests;
    /**
     * Inclusive index ranges that requests are limited to; both start as [0, 0], and nothing is
     * requested until a method that calls the recompute runs.
     */
    private Range<Integer> activeImageRange;
    private Range<Integer> activeThumbnailImageRange;

    private ObserverList<Observer> observerList = ObserverListUtil.createObserverList(Observer.class);

    /**
     * Callback for the center-out walk; returning false stops the walk.
     */
    private interface Enumeratee<T> {
        boolean call(T element);
    }

    public interface Observer {
        void imageProviderDidLoadImageAtIndex(int index);
        void imageProviderDidFailToLoadImageAtIndex(int index);
        void imageProviderDidLoadThumbnailImageAtIndex(int index);
        void imageProviderDidFailToLoadThumbnailImageAtIndex(int index);
    }

    /**
     * Per-entry state: a copy of the base fields plus, for both the full image and the thumbnail,
     * the loaded bitmap, a failure flag that keeps it from being requested again, and the pending
     * request.
     */
    private static class ImageProviderImageInfo extends ImageInfo {
        ImageInfo baseImageInfo;
        Bitmap image;
        boolean imageFailed;
        ImageLoader.ImageContainer imageRequest;

        Bitmap thumbnailImage;
        boolean thumbnailImageFailed;
        ImageLoader.ImageContainer thumbnailImageRequest;

        ImageProviderImageInfo(ImageInfo imageInfo) {
            // Kept so imageInfos() and imageInfoAtIndex can hand back the caller's own objects
            // instead of the wrappers.
            baseImageInfo = imageInfo;
            imageUrl = imageInfo.imageUrl;
            phoneNumber = imageInfo.phoneNumber;
            groupId = imageInfo.groupId;
            size = imageInfo.size;
            thumbnailUrl = imageInfo.thumbnailUrl;
        }
    }

    public ImageProvider() {
        imageInfos = Lists.newArrayList();
        imageInfosWithActiveImageRequests = Lists.newArrayList();
        imageInfosWithActiveThumbnailImageRequests = Lists.newArrayList();
        activeImageRange = new Range<Integer>(0, 0);
        activeThumbnailImageRange = new Range<Integer>(0, 0);
    }

    /**
     * Wraps each given info in order; no requests start until the ranges are set or the list
     * changes.
     */
    public ImageProvider(List<ImageInfo> imageInfos) {
        this();
        for (ImageInfo imageInfo : imageInfos) {
            this.imageInfos.add(new ImageProviderImageInfo(imageInfo));
        }
    }

    public void addObserver(Observer observer) {
        observerList.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        observerList.removeObserver(observer);
    }

    /**
     * Builds a new list on each call, so changing it does not touch the provider's entries.
     */
    public List<ImageInfo> imageInfos() {
        List<ImageInfo> baseImageInfos = Lists.newArrayList();
        for (ImageProviderImageInfo imageInfo : imageInfos) {
            baseImageInfos.add(imageInfo.baseImageInfo);
        }
        return baseImageInfos;
    }

    private ImageProviderImageInfo infoAtIndex(final int index) {
        return imageInfos.get(index);
    }

    /**
     * Returns the held bitmap, else a memory-cache hit for the entry's request parameters with no
     * network use, else for android.resource URLs decodes the resource synchronously through the
     * content resolver and keeps it. A memory-cache hit is not stored on the entry, so it is
     * looked up again next time and the recompute may still request it.
     */
    public Bitmap imageAtIndex(final int index) {
        ImageProviderImageInfo info = infoAtIndex(index);
        Bitmap image;
        if (info.image != null) {
            image = info.image;
        } else {
            // Null parameters mean a local android.resource URL, which is read directly instead of
            // from the cache.
            ImageRequests.ImageRequestParams params = getImageRequestParamsForImageInfo(info, false);
            if (params != null) {
                image = ImageRequests.imageFromMemoryCache(params);
            } else if (info.imageUrl.contains("android.resource")) {
                Uri uri = Uri.parse(info.imageUrl);
                InputStream inputStream = null;
                try {
                    inputStream = Application.getDefaultApplicationContext().getContentResolver().openInputStream(uri);
                    image = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (FileNotFoundException e) {
                    // A failed open or read returns null without storing anything, so the next
                    // call tries again.
                    Log.e("", "", e);
                    return null;
                } catch (IOException e) {
                    Log.e("", "", e);
                    return null;
                }
                info.image = image;
            } else {
                image = null;
            }
        }
        return image;
    }

    public ImageInfo imageInfoAtIndex(final int index) {
        return infoAtIndex(index).baseImageInfo;
    }

    /**
     * Same lookup order as imageAtIndex but for the thumbnail; when thumbnailUrl is null the
     * parameters fall back to the group or phone-number profile picture.
     */
    public Bitmap thumbnailImageAtIndex(final int index) {
        ImageProviderImageInfo info = infoAtIndex(index);
        Bitmap thumbnailImage;
        if (info.thumbnailImage != null) {
            thumbnailImage = info.thumbnailImage;
        } else {
            ImageRequests.ImageRequestParams params = getImageRequestParamsForImageInfo(info, true);
            if (params != null) {
                thumbnailImage = ImageRequests.imageFromMemoryCache(params);
            } else if (info.thumbnailUrl.contains("android.resource")) {
                Uri uri = Uri.parse(info.thumbnailUrl);
                InputStream inputStream = null;
                try {
                    inputStream = Application.getDefaultApplicationContext().getContentResolver().openInputStream(uri);
                    thumbnailImage = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (FileNotFoundException e) {
                    Log.e("", "", e);
                    return null;
                } catch (IOException e) {
                    Log.e("", "", e);
                    return null;
                }
                info.thumbnailImage = thumbnailImage;
            } else {
                thumbnailImage = null;
            }
        }
        return thumbnailImage;
    }

    /**
     * Replacing the range recomputes at once: entries now outside it lose their pending requests
     * and new ones start from its center.
     */
    public void setActiveRange(Range<Integer> range) {
        activeImageRange = range;
        cancelAndCreateRequestsForRanges();
    }

    public void setActiveThumbnailRange(Range range) {
        activeThumbnailImageRange = range;
        cancelAndCreateRequestsForRanges();
    }

    public int count() {
        return imageInfos.size();
    }

    /**
     * Rebuilds the active request lists for both kinds. Each entry visited center-out that still
     * needs an image either keeps its pending request, by moving from the old list to the new one,
     * or gets a new request. Whatever remains in the old list is cancelled, which covers entries
     * now outside the range, beyond the cap, or removed from the provider.
     */
    private void cancelAndCreateRequestsForRanges() {
        List<ImageProviderImageInfo> newImageInfosWithActiveImageRequests = Lists.newArrayList();
        enumerateObjectsStartingFromCenterOfRange(imageInfos, activeImageRange, new Enumeratee<ImageProviderImageInfo>() {
            @Override
            public boolean call(ImageProviderImageInfo imageInfo) {
                // An entry qualifies only if it has no image, has not failed, and has something to
                // request by: a URL, a phone number or a group id.
                if (imageInfo.image == null && !imageInfo.imageFailed && (imageInfo.imageUrl != null || imageInfo.phoneNumber != 0 || imageInfo.groupId != 0)) {
                    if (imageInfo.imageRequest != null) {
                        // Taking it out of the old list is what spares its request from the cancel
                        // loop below.
                        imageInfosWithActiveImageRequests.remove(imageInfo);
                        newImageInfosWithActiveImageRequests.add(imageInfo);
                    } else {
                        // Null for android.resource URLs, which imageAtIndex loads locally; such
                        // entries are not counted toward the cap.
                        imageInfo.imageRequest = imageRequestForImageInfo(imageInfo);
                        if (imageInfo.imageRequest != null) {
                            newImageInfosWithActiveImageRequests.add(imageInfo);
                        }
                    }
                }
                // Returning false ends the walk once the cap is reached; in a five-entry range
                // where only the middle two need images, the walk visits all five and ends with
                // two requests.
                return newImageInfosWithActiveImageRequests.size() != MAX_NUMBER_OF_IMAGE_REQUESTS;
            }
        });
        for (ImageProviderImageInfo imageInfo : imageInfosWithActiveImageRequests) {
            if (imageInfo.imageRequest != null) {
                imageInfo.imageRequest.cancelRequest();
                imageInfo.imageRequest = null;
            }
        }
        imageInfosWithActiveImageRequests = newImageInfosWithActiveImageRequests;

        List<ImageProviderImageInfo> newImageInfosWithActiveThumbnailImageRequests = Lists.newArrayList();
        enumerateObjectsStartingFromCenterOfRange(imageInfos, activeThumbnailImageRange, new Enumeratee<ImageProviderImageInfo>() {
            @Override
            public boolean call(ImageProviderImageInfo imageInfo) {
                // A thumbnail request needs a thumbnailUrl; there is no profile fallback when
                // starting one.
                if (imageInfo.thumbnailImage == null && !imageInfo.thumbnailImageFailed && imageInfo.thumbnailUrl != null) {
                    if (imageInfo.thumbnailImageRequest != null) {
                        imageInfosWithActiveThumbnailImageRequests.remove(imageInfo);
                        newImageInfosWithActiveThumbnailImageRequests.add(imageInfo);
                    } else {
                        imageInfo.thumbnailImageRequest = thumbnailImageRequestForImageInfo(imageInfo);
                        if (imageInfo.thumbnailImageRequest != null) {
                            newImageInfosWithActiveThumbnailImageRequests.add(imageInfo);
                        }
                    }
                }
                return newImageInfosWithActiveThumbnailImageRequests.size() != MAX_NUMBER_OF_THUMBNAIL_IMAGE_REQUESTS;
            }
        });
        for (ImageProviderImageInfo imageInfo : imageInfosWithActiveThumbnailImageRequests) {
            if (imageInfo.thumbnailImageRequest != null) {
                imageInfo.thumbnailImageRequest.cancelRequest();
                imageInfo.thumbnailImageRequest = null;
            }
        }
        imageInfosWithActiveThumbnailImageRequests = newImageInfosWithActiveThumbnailImageRequests;
    }

    /**
     * Chooses how an image is fetched: with no URL, the group picture if groupId is nonzero and
     * otherwise the phone number's picture; none for android.resource URLs; otherwise a plain
     * request, or a screen-bounded one for full images larger than 640 by 1136. A full image 800
     * wide and 600 high exceeds the width bound and gets the bounded request, while its thumbnail
     * always gets the plain one.
     */
    private ImageRequests.ImageRequestParams getImageRequestParamsForImageInfo(ImageProviderImageInfo imageInfo, boolean thumbnail) {
        String url = thumbnail ? imageInfo.thumbnailUrl : imageInfo.imageUrl;
        ImageRequests.ImageRequestParams params;
        if (url == null) {
            if (imageInfo.groupId != 0) {
                params = new ImageRequests.GroupProfileImageRequestParams(imageInfo.groupId);
            } else {
                params = new ImageRequests.ProfileImageRequestParams(imageInfo.phoneNumber);
            }
        } else if (url.contains("android.resource")) {
            params = null;
        } else {
            if ((imageInfo.size.getHeight() <= ImageRequests.NormalImageRequestParams.DEFAULT_MAX_HEIGHT && imageInfo.size.getWidth() <= ImageRequests.NormalImageRequestParams.DEFAULT_MAX_WIDTH) || thumbnail) {
                params = new ImageRequests.NormalImageRequestParams(url);
            } else {
                params = new ImageRequests.BoundedToScreenSizeImageRequestParams(url);
            }
        }
        return params;
    }

    /**
     * Starts the full-image request; the listener updates the entry, drops it from the active list
     * and, by its index at callback time, tells observers before recomputing so the freed slot is
     * reused.
     */
    private ImageLoader.ImageContainer imageRequestForImageInfo(final ImageProviderImageInfo info) {
        ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate response updates the entry but neither notifies nor recomputes;
                // only a later one does.
                info.image = response.getBitmap();
                info.imageRequest = null;
                imageInfosWithActiveImageRequests.remove(info);
                // Looked up at callback time because inserts and removals shift indices; -1 means
                // the entry was removed, and then nothing is reported.
                int index = imageInfos.indexOf(info);
                if (index >= 0 && !isImmediate) {
                    observerList.proxy().imageProviderDidLoadImageAtIndex(index);
                    cancelAndCreateRequestsForRanges();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                info.imageRequest = null;
                // Marks the entry failed so the recompute skips it until a clear method resets the
                // flag.
                info.imageFailed = true;
                imageInfosWithActiveImageRequests.remove(info);
                int index = imageInfos.indexOf(info);
                if (index >= 0) {
                    observerList.proxy().imageProviderDidFailToLoadImageAtIndex(index);
                    cancelAndCreateRequestsForRanges();
                }
            }
        };
        ImageRequests.ImageRequestParams params = getImageRequestParamsForImageInfo(info, false);
        return params != null ? ImageRequests.imageContainerForParams(params, imageListener) : null;
    }

    /**
     * Thumbnail counterpart of imageRequestForImageInfo, updating the thumbnail fields and list
     * and calling the thumbnail observer methods.
     */
    private ImageLoader.ImageContainer thumbnailImageRequestForImageInfo(final ImageProviderImageInfo info) {
        ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                info.thumbnailImage = response.getBitmap();
                info.thumbnailImageRequest = null;
                imageInfosWithActiveThumbnailImageRequests.remove(info);
                int index = imageInfos.indexOf(info);
                if (index >= 0 && !isImmediate) {
                    observerList.proxy().imageProviderDidLoadThumbnailImageAtIndex(index);
                    cancelAndCreateRequestsForRanges();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                info.thumbnailImageRequest = null;
                // No method here resets this flag, so a failed thumbnail is not requested again.
                info.thumbnailImageFailed = true;
                imageInfosWithActiveThumbnailImageRequests.remove(info);
                int index = imageInfos.indexOf(info);
                if (index >= 0) {
                    observerList.proxy().imageProviderDidFailToLoadThumbnailImageAtIndex(index);
                    cancelAndCreateRequestsForRanges();
                }
            }
        };
        ImageRequests.ImageRequestParams params = getImageRequestParamsForImageInfo(info, true);
        return params != null ? ImageRequests.imageContainerForParams(params, imageListener) : null;
    }

    // Visits the objects in the range alternately outward from its center until the enumeratee returns false.
    private <T> void enumerateObjectsStartingFromCenterOfRange(List<T> objects, Range<Integer> range, Enumeratee<T> enumeratee) {
        // An empty list would make the objects range [0, -1], which Range rejects, and a range
        // starting past the end has nothing to visit.
        if (objects.size() == 0 || range.getLower() >= objects.size()) {
            return;
        }

        Range<Integer> objectsRange = new Range<Integer>(0, objects.size() - 1);
        // Clips the range to valid indices.
        range = range.intersect(objectsRange);
        int lowerIndex, upperIndex;
        // Starts at the midpoint, rounded down, and its right neighbour; for range [2, 6] the
        // order is 4, 5, 3, 6, 2, and for [0, 0] only 0 is visited.
        lowerIndex = (range.getUpper() + range.getLower()) / 2;
        upperIndex = lowerIndex + 1;
        boolean didEnumerateAnIndex = true;
        // Loops until neither side can move further inside the range.
        while (didEnumerateAnIndex) {
            didEnumerateAnIndex = false;
            if (range.contains(lowerIndex) && objectsRange.contains(lowerIndex)) {
                if (!enumeratee.call(objects.get(lowerIndex))) {
                    break;
                }
                didEnumerateAnIndex = true;
                lowerIndex--;
            }
            if (range.contains(upperIndex) && objectsRange.contains(upperIndex)) {
                if (!enumeratee.call(objects.get(upperIndex))) {
                    break;
                }
                didEnumerateAnIndex = true;
                upperIndex++;
            }
        }
    }

    /**
     * Recomputes so that a new entry inside an active range can get a request straight away.
     */
    public void addImageInfo(ImageInfo imageInfo) {
        imageInfos.add(new ImageProviderImageInfo(imageInfo));
        cancelAndCreateRequestsForRanges();
    }

    /**
     * Shifts later entries up by one; since the ranges are indices, the recompute may then pick
     * different entries.
     */
    public void insertImageInfo(ImageInfo imageInfo, int index) {
        imageInfos.add(index, new ImageProviderImageInfo(imageInfo));
        cancelAndCreateRequestsForRanges();
    }

    /**
     * A pending request of the removed entry is cancelled by the recompute, because the entry
     * stays in the old active list and is never visited again.
     */
    public void removeImageAtIndex(int index) {
        imageInfos.remove(index);
        cancelAndCreateRequestsForRanges();
    }

    // Resets loaded, pending or failed images for the given phone numbers so they are requested again.
    public void clearImagesAndRequestsOnImageInfosWithPhoneNumbers(Set<Long> phoneNumbersToReset) {
        for (ImageProviderImageInfo imageInfo : imageInfos) {
            // Only entries with something to reset are touched, and thumbnails are left as they
            // are; clearing the failure flag lets the recompute request the image again if it lies
            // in the active range.
            if ((imageInfo.image != null || imageInfo.imageRequest != null || imageInfo.imageFailed) && phoneNumbersToReset.contains(imageInfo.phoneNumber)) {
                imageInfo.image = null;
                if (imageInfo.imageRequest != null) {
                    imageInfo.imageRequest.cancelRequest();
                    imageInfo.imageRequest = null;
                }
                imageInfo.imageFailed = false;
            }
        }
        cancelAndCreateRequestsForRanges();
    }

    // Resets loaded, pending or failed images for the given group ids so they are requested again.
    public void clearImagesAndRequestsOnImageInfosWithGroupIds(Set<Long> groupIdsToReset) {
        for (ImageProviderImageInfo imageInfo : imageInfos) {
            // Same reset as for phone numbers, matched on groupId; thumbnails are left as they
            // are.
            if ((imageInfo.image != null || imageInfo.imageRequest != null || imageInfo.imageFailed) && groupIdsToReset.contains(imageInfo.groupId)) {
                imageInfo.image = null;
                if (imageInfo.imageRequest != null) {
                    imageInfo.imageRequest.cancelRequest();
                    imageInfo.imageRequest = null;
                }
                imageInfo.imageFailed = false;
            }
        }
        cancelAndCreateRequestsForRanges();
    }
}
