package com.gardavex.oxeplayer.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.ox.player.exo.player.VideoInfoModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleUtil {

    /**
     * The playlist from the config's "data" array: each object gives title, thumb, url, screenScale,
     * index, vid, uid and optional request headers ("headers"); isLive is every item's live flag.
     * Entries that are not objects are skipped; null gives an empty list.
     */
    public static List<VideoInfoModel> getfixdList(JSONArray data, boolean isLive) {
        List<VideoInfoModel> list = new ArrayList<>();
        // The null check sits in the loop condition, so null data gives an empty list instead of
        // throwing.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Missing keys give "" or a screenScale of 0 rather than an exception.
            VideoInfoModel model = new VideoInfoModel(item.optString("title", ""), item.optString("thumb", ""),
                    item.optString("url", ""), isLive, item.optInt("screenScale", 0),
                    item.optString("index", ""), item.optString("vid", ""), item.optString("uid", ""));
            // A "headers" that is not an object is ignored, and the model's headers are left
            // unset.
            JSONObject headers = item.optJSONObject("headers");
            if (headers != null) {
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // optString turns non-string values, such as numbers, into their text.
                    map.put(key, headers.optString(key));
                }
                model.setHeaders(map);
            }
            list.add(model);
        }
        return list;
    }

    /** The bitmap as a JPEG, Base64-encoded without line breaks. */
    public static String base64String(Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("no frame");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 of 100. compress returns false when the bitmap can't be encoded.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            throw new IOException("frame not encoded");
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
