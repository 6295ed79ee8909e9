/*
 * Builds the URLs and decode bounds for each kind of image and routes every fetch and cache lookup
 * through one lazily created ImageLoader. Each parameters subclass fixes a URL and a maximum width
 * and height, and the static helpers pass those three values to the loader. The loader's cache
 * keeps weak references to every stored bitmap and strong references to recent ones within a byte
 * budget.
 */
package com.valterio.pext;

import android.graphics.Bitmap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valterio.pext.model.Contact;
import com.valterio.pext.model.Group;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class ImageRequests {
    private static ImageLoader imageLoader = null;

    /**
     * Created on first use and reused afterwards, so the cache lives as long as the loader.
     */
    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(Requests.getRequestQueue(), new ImageLoader.ImageCache() {
                // Weak references let a bitmap still be found after its strong reference is
                // dropped, as long as something else holds it.
                Map<String, WeakReference<Bitmap>> allBitmaps = Maps.newHashMap();
                // Strong references in insertion order; sizeOfReferencedBitmaps is their byte
                // total.
                List<Bitmap> referencedBitmaps = Lists.newLinkedList();
                int sizeOfReferencedBitmaps;

                @Override
                public Bitmap getBitmap(String url) {
                    WeakReference<Bitmap> bitmapReference = allBitmaps.get(url);
                    if (bitmapReference != null) {
                        Bitmap bitmap = bitmapReference.get();
                        if (bitmap != null) {
                            return bitmap;
                        }
                        // A cleared reference is pruned and reported as a miss.
                        allBitmaps.remove(url);
                    }
                    return null;
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    sizeOfReferencedBitmaps += bitmap.getByteCount();
                    referencedBitmaps.add(bitmap);
                    allBitmaps.put(url, new WeakReference<Bitmap>(bitmap));
                    // 10 MiB. With 8 MiB held, adding a 4 MiB bitmap makes 12 MiB, so the oldest
                    // strong references are dropped until the total is at most 10 MiB; a single
                    // bitmap larger than the budget ends up dropping itself too.
                    final int capacity = 10485760;
                    while (sizeOfReferencedBitmaps > capacity) {
                        sizeOfReferencedBitmaps -= referencedBitmaps.remove(0).getByteCount();
                    }
                }
            });
        }
        return imageLoader;
    }

    /**
     * The private constructor limits subclasses to those nested here; url, maxWidth and maxHeight
     * are exactly what the loader is called with.
     */
    public static class ImageRequestParams {
        private String url;
        private int maxWidth;
        private int maxHeight;

        private ImageRequestParams(String url, int maxWidth, int maxHeight) {
            this.url = url;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }
    }

    /**
     * Decode bound of 640 by 1136, also the size threshold ImageProvider uses to choose the
     * bounded request.
     */
    public static class NormalImageRequestParams extends ImageRequestParams {
        public static final int DEFAULT_MAX_WIDTH = 640;
        public static final int DEFAULT_MAX_HEIGHT = 1136;

        public NormalImageRequestParams(String url) {
            super(url, DEFAULT_MAX_WIDTH, DEFAULT_MAX_HEIGHT);
        }
    }

    /**
     * Fetches through a resize service asking for at most 640 by 1136 without enlarging, then
     * decodes within the same bounds.
     */
    public static class BoundedToScreenSizeImageRequestParams extends ImageRequestParams {
        public BoundedToScreenSizeImageRequestParams(String url) {
            super(boundedToScreenSizeUrl(url), NormalImageRequestParams.DEFAULT_MAX_WIDTH, NormalImageRequestParams.DEFAULT_MAX_HEIGHT);
        }

        private static String boundedToScreenSizeUrl(String url) {
            // The service base can be overridden with the pext.server system property.
            return System.getProperty("pext.server", "http://i.embed.ly") + "/1/display/resize?key=" + "YOUR_EMBEDLY_API_KEY" + "&url=" + url + "&height=" + NormalImageRequestParams.DEFAULT_MAX_HEIGHT + "&width=" + NormalImageRequestParams.DEFAULT_MAX_WIDTH + "&grow=false";
        }
    }

    /**
     * Profile pictures decode within 400 by 400.
     */
    public static class ProfileImageRequestParams extends ImageRequestParams {
        public ProfileImageRequestParams(long phoneNumber) {
            super(urlForProfileImage(phoneNumber), 400, 400);
        }

        private static String urlForProfileImage(long phoneNumber) {
            // ppid stays 0 when the contact is unknown; as it is part of the URL, a changed ppid
            // gives a different URL.
            int ppid = 0;
            Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber(phoneNumber);
            if (contact != null) {
                ppid = contact.ppid;
            }
            // The phone number is split into country code and national number, and the user's
            // token is added to the query.
            String url =  System.getProperty("pext.server", "https://" + "api.service.example") + "/user/get/profilepic?token=" + Account.userAccount().userToken() + "&country_code=" + PextPhoneNumberUtil.countryCodeForLong(phoneNumber) + "&phone=" + PextPhoneNumberUtil.nationalNumberForLong(phoneNumber) + "&ppid=" + ppid;
            return url;
        }
    }

    public static class GroupProfileImageRequestParams extends ImageRequestParams {
        public GroupProfileImageRequestParams(long groupId) {
            super(urlForGroupProfileImage(groupId), 400, 400);
        }

        private static String urlForGroupProfileImage(long groupId) {
            // Same as for contacts, using the group's ppid and its id.
            int ppid = 0;
            Group group = ContactsDatabase.sharedDatabase().groupForGroupId(groupId);
            if (group != null) {
                ppid = group.ppid;
            }
            String url = System.getProperty("pext.server", "https://" + "api.service.example") + "/group/get/profilepic?token=" + Account.userAccount().userToken() + "&id=" + Long.toString(groupId) + "&ppid=" + ppid;
            return url;
        }
    }

    /**
     * The returned container is what callers cancel; results reach the listener.
     */
    public static ImageLoader.ImageContainer imageContainerForParams(ImageRequestParams imageRequestParams, ImageLoader.ImageListener imageListener) {
        return getImageLoader().get(imageRequestParams.url, imageListener, imageRequestParams.maxWidth, imageRequestParams.maxHeight);
    }

    /**
     * Looks up the memory cache only, with no request made.
     */
    public static Bitmap imageFromMemoryCache(ImageRequestParams imageRequestParams) {
        return getImageLoader().getFromMemoryCache(imageRequestParams.url, imageRequestParams.maxWidth, imageRequestParams.maxHeight);
    }

    public static Bitmap imageFromMemoryOrDiskCache(ImageRequestParams imageRequestParams) {
        return getImageLoader().getFromMemoryOrDiskCache(imageRequestParams.url, imageRequestParams.maxWidth, imageRequestParams.maxHeight);
    }
}
