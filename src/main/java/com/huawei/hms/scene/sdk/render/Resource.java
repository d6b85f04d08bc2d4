/*
 * Declares the resource type, with a listener that receives either the loaded result or an
 * exception. Its builder collects a Uri and string options into RequestData, which a subclass's
 * load then reads, as Model.Builder does.
 */
package com.huawei.hms.scene.sdk.render;

import android.content.Context;
import android.net.Uri;

import com.huawei.hms.scene.common.base.utils.lang.Optional;

import java.util.HashMap;
import java.util.Map;

public interface Resource {
    /**
     * OnLoadEventListener
     *
     */
    public interface OnLoadEventListener<T extends Resource> {
        /**
         * onException
         */
        void onException(Exception exception);

        /**
         * onLoaded
         */
        void onLoaded(T result);
    }

    /**
     * RequestData
     *
     */
    public static class RequestData {
        /**
         * A repeated key replaces the earlier value.
         */
        private final Map<String, String> options = new HashMap<>();

        /**
         * Starts absent until setUri is called.
         */
        private Optional<Uri> uri = Optional.ofNullable(null);

        Optional<Uri> getUri() {
            return uri;
        }

        void putOption(String key, String value) {
            options.put(key, value);
        }

        void setUri(Uri uri) {
            this.uri = Optional.of(uri);
        }
    }

    /**
     * Builder
     *
     */
    public abstract static class Builder<T extends Resource> {
        /**
         * Each builder owns one request; setUri and addOption change it and return the builder, so
         * calls can be chained before load.
         */
        private final RequestData request = new RequestData();

        /**
         * addOption
         *
         * @return builder
         */
        public Builder<T> addOption(String key, String value) {
            request.putOption(key, value);
            return this;
        }

        /**
         * load
         */
        public abstract void load(Context context, OnLoadEventListener<T> listener);

        RequestData getRequest() {
            return request;
        }

        /**
         * setUri
         *
         * @return Builder
         */
        public Builder<T> setUri(Uri uri) {
            // A later call replaces any Uri set before.
            request.setUri(uri);
            return this;
        }
    }
}
