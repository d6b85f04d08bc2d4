/*
 * Keeps loaded bytes in memory under numbered handles. loadFile and loadAsset read the whole
 * input, store it with keep and pass the new handle to the callback's onLoaded; on IOException
 * they call onFailed with ErrorCode.RESOURCE_ERR and a message naming the path. release drops the
 * bytes for a handle.
 */
package com.huawei.hms.scene.sdk.render;

import android.content.Context;

import com.huawei.hms.scene.common.base.error.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The kit's resource memory: each loaded file's bytes under a new handle (never 0) until it is
 * destroyed. Loads read the file and report to their callback on the calling thread.
 */
class ResourceStore {
    /**
     * Handles come from getAndIncrement under the store's lock: first 1, then 2 and so on;
     * released numbers are not reused.
     */
    private final AtomicLong nextHandle = new AtomicLong(1);
    private final Map<Long, byte[]> contents = new HashMap<>();

    void loadFile(String path, LoadCallback<?> callback) {
        try (InputStream in = new FileInputStream(path)) {
            // keep runs only after read has consumed the whole input, so a read error stores
            // nothing and no handle is spent.
            callback.onLoaded(path, keep(read(in)));
        } catch (IOException e) {
            callback.onFailed(ErrorCode.RESOURCE_ERR, "failed to read " + path + ": " + e.getMessage());
        }
    }

    void loadAsset(String path, Context context, LoadCallback<?> callback) {
        String assetName = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream in = context.getAssets().open(assetName)) {
            callback.onLoaded(path, keep(read(in)));
        } catch (IOException e) {
            callback.onFailed(ErrorCode.RESOURCE_ERR, "failed to read asset " + path + ": " + e.getMessage());
        }
    }

    synchronized long keep(byte[] data) {
        long handle = nextHandle.getAndIncrement();
        contents.put(handle, data);
        return handle;
    }

    synchronized void release(long handle) {
        contents.remove(handle);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 8192-byte chunks until read signals end of stream.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
