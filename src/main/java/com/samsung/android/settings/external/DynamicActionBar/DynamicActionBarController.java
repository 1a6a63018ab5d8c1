/*
 * Builds the metadata Bundle that describes one settings entry and sends content-change
 * notifications when the entry's dynamic title or action button changes. Subclasses supply a key,
 * MetaData and a click handler. setAuthority must run before getBundle or the notify methods,
 * because both build content URIs from the stored authority. getBundle merges MetaData.build()
 * with the key and an authority URI. It adds the title and action-button URI keys only when the
 * subclass implements DynamicTitle or DynamicActionButton.
 */
package com.samsung.android.settings.external.DynamicActionBar;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

public abstract class DynamicActionBarController {
    /**
     * Null until setAuthority is called; it is shared by the bundle URIs and the notification
     * URIs.
     */
    private String mAuthority;

    void setAuthority(String authority) {
        mAuthority = authority;
    }

    /**
     * A null MetaData fails fast with a NullPointerException instead of producing a bundle with no
     * category.
     */
    Bundle getBundle() {
        final MetaData metaData = getMetaData();

        if (metaData == null) {
            throw new NullPointerException("Should not return null in getMetaData()");
        }

        final Bundle bundle = metaData.build();
        final String authority = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(mAuthority)
            .build()
            .toString();

        bundle.putString("com.android.settings.keyhint", getKey());
        bundle.putString("com.android.settings.action_uri", authority);

        // Controllers that do not implement the interface leave this key out of the bundle
        // entirely.
        if (this instanceof DynamicTitle) {
            bundle.putString("com.android.settings.title_uri", authority);
        }

        if (this instanceof DynamicActionButton) {
            bundle.putString("com.android.settings.action_button_uri", authority);
        }

        return bundle;
    }

    /**
     * Does nothing unless this controller implements DynamicTitle, matching the keys getBundle
     * advertises.
     */
    public void notifyTitleChanged(Context context) {
        if (this instanceof DynamicTitle) {
            notifyChanged(context, "getDynamicTitle");
        }
    }

    public void notifyActionButtonChanged(Context context) {
        if (this instanceof DynamicActionButton) {
            notifyChanged(context, "getDynamicActionButton");
        }
    }

    private void notifyChanged(final Context context, final String function) {
        final Uri uri = buildUri(mAuthority, function, getKey());
        context.getContentResolver().notifyChange(uri, null);
    }

    static Uri buildUri(final String authority,
                                final String action, final String key) {

        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authority)
            .appendPath(action)
            .appendPath(key)
            .build();
    }

    public abstract String getKey();

    protected abstract MetaData getMetaData();

    public abstract boolean onActionButtonClicked();

    protected static class MetaData {
        private String mCategory;
        private int mOrder;
        @StringRes
        private int mTitleId;
        private String mTitle;
        @StringRes
        private int mActionButtonId;
        private String mActionButton;

        public MetaData(@NonNull final String category) {
            mCategory = category;
        }

        public MetaData setOrder(final int order) {
            mOrder = order;
            return this;
        }

        public MetaData setTitle(@StringRes final int titleId) {
            mTitleId = titleId;
            return this;
        }

        public MetaData setTitle(final String title) {
            mTitle = title;
            return this;
        }

        public MetaData setActionButton(@StringRes final int actionButtonId) {
            mActionButtonId = actionButtonId;
            return this;
        }

        public MetaData setActionButton(final String actionButton) {
            mActionButton = actionButton;
            return this;
        }

        /**
         * Order defaults to 0 when setOrder is never called. A resource id takes precedence over a
         * string under the same key, and id 0 counts as unset. For example, setTitle(R.string.x)
         * plus setTitle("y") stores the int id and drops "y".
         */
        private Bundle build() {
            final Bundle bundle = new Bundle();
            bundle.putString("com.android.settings.category", mCategory);
            bundle.putInt("com.android.settings.order", mOrder);

            if (mTitleId != 0) {
                bundle.putInt("com.android.settings.title", mTitleId);
            } else if (mTitle != null) {
                bundle.putString("com.android.settings.title", mTitle);
            }

            if (mActionButtonId != 0) {
                bundle.putInt("com.android.settings.actionbutton", mActionButtonId);
            } else if (mActionButton != null) {
                bundle.putString("com.android.settings.actionbutton", mActionButton);
            }

            return bundle;
        }
    }
}
