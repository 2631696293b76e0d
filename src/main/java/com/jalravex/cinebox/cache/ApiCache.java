/*
 * Reads JSON responses saved to files into model objects, and builds the file paths those
 * responses are kept under. Each nested parser extends JsonParser and fills either one object or a
 * list passed to its constructor. The load methods open a file, hand the stream to a parser's
 * parseStream and report whether parsing finished. ApiClient downloads a response to a temp file
 * and then calls these load methods, so the parsers here decide which JSON keys the app reads. The
 * path helpers name program and description files by the search text's length and its MD5.
 */
package com.jalravex.cinebox.cache;

import android.content.Context;
import android.util.Log;

import com.jalravex.cinebox.net.JsonParser;
import com.jalravex.cinebox.net.JsonWrapper;
import com.jalravex.cinebox.net.NetConnect;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.util.ConvertUtils;
import com.jalravex.cinebox.util.DebugUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCache {

    /**
     * Fills the RequestResult given to the constructor from the response object. An absent or null
     * "result" gives status 0, and the "password" integer is stored boxed in payload, or 0 when
     * that key is absent.
     */
    public static class ResultParser extends JsonParser<NetConnect.RequestResult> {
        public ResultParser(NetConnect.RequestResult inst) { super(inst); }
        @Override
        public void parseJson(Object jsonTokener) throws JSONException {
            // The cast assumes the top-level JSON value is an object; a top-level array raises a
            // ClassCastException that readStream doesn't catch.
            JsonWrapper json = new JsonWrapper((JSONObject) jsonTokener);
            if( DebugUtils.debugMode )
                Log.v("SAFA_API", jsonTokener.toString());

            item.status = json.optIntOrZero("result");
            item.message = json.optString("message");
            item.payload = json.optInt("password", 0);
        }
    }

    /**
     * Appends one new MediaItem per element of "entries" to the list passed in, reusing the
     * inherited item field for the current entry. A missing or null "entries" adds nothing and
     * still counts as success. Only virtual URLs are filled: the "virtual_url" value first, then
     * each "url_list" string in order.
     */
    public static class ListEntryParser extends JsonParser<MediaItem> {
        public ListEntryParser(ArrayList<MediaItem> inst) { super(inst); }

        @Override
        public void parseJson(Object jsonTokener) throws JSONException {
            JsonWrapper json = new JsonWrapper((JSONObject) jsonTokener);

            if( DebugUtils.debugMode )
                Log.v("SAFA_API", jsonTokener.toString());

            JSONArray entry_list = json.optArray("entries");
            if( entry_list != null ) {
                for(int i=0; i<entry_list.length(); ++i) {
                    // getJSONObject throws JSONException when an element isn't an object, and
                    // entries already appended stay in the list when that happens.
                    JsonWrapper entry = new JsonWrapper(entry_list.getJSONObject(i));

                    item = new MediaItem();
                    item.type = entry.optIntOrZero("type");
                    item.title = entry.optString("title");
                    item.thumbnail = entry.optString("thumbnail");

                    item.virtualUrl = entry.optString("virtual_url");
                    // A virtual URL, when present, is always the first of the virtual URL list.
                    item.addVirtualUrl(item.virtualUrl);

                    JSONArray url_list = entry.optArray("url_list");
                    if( url_list != null ) {
                        for(int i2=0; i2 < url_list.length(); ++i2) {
                            item.addVirtualUrl( url_list.getString(i2) );
                        }
                    }

                    items.add(item);
                }
            }
        }
    }

    /**
     * Same list rules as ListEntryParser. Real URLs come from the entry's "url_list". Virtual URLs
     * come from "vurl_list", or from the virtual URL alone when that array is absent or null.
     */
    public static class EntryListParser extends JsonParser<MediaItem> {
        public EntryListParser(ArrayList<MediaItem> inst) { super(inst); }
        @Override
        public void parseJson(Object jsonTokener) throws JSONException {
            JsonWrapper json = new JsonWrapper((JSONObject) jsonTokener);

            if( DebugUtils.debugMode )
                Log.v("SAFA_API", jsonTokener.toString());

            JSONArray entry_list = json.optArray("entries");
            if( entry_list != null ) {
                for(int i=0; i<entry_list.length(); ++i) {
                    JsonWrapper entry = new JsonWrapper(entry_list.getJSONObject(i));

                    item = new MediaItem();
                    item.type = entry.optIntOrZero("type");
                    item.title = entry.optString("title");
                    item.thumbnail = entry.optString("thumbnail");

                    item.virtualUrl = entry.optString("virtual_url");
                    item.caption = entry.optString("caption");
                    // detailUrl is read from the "description" key, not from a key of its own
                    // name.
                    item.detailUrl = entry.optString("description");

                    JSONArray url_list = entry.optArray("url_list");
                    if( url_list != null ) {
                        for(int i2=0; i2 < url_list.length(); ++i2) {
                            item.addRealUrl( url_list.getString(i2) );
                        }
                    }
                    JSONArray alt_list = entry.optArray("vurl_list");
                    if( alt_list != null ) {
                        for (int i2 = 0; i2 < alt_list.length(); ++i2) {
                            item.addVirtualUrl(alt_list.getString(i2));
                        }
                    } else {
                        // Only a missing or null "vurl_list" falls back to the virtual URL. A
                        // present but empty array adds no virtual URLs at all.
                        item.addVirtualUrl(item.virtualUrl);
                    }

                    items.add(item);
                }
            }
        }
    }

    /**
     * Writes into an existing MediaItem, so subject and overview become null when their keys are
     * absent.
     */
    public static class DetailParser extends JsonParser<MediaItem> {
        public DetailParser(MediaItem inst) { super(inst); }
        @Override
        public void parseJson(Object jsonTokener) throws JSONException {
            JsonWrapper json = new JsonWrapper((JSONObject) jsonTokener);
            if( DebugUtils.debugMode )
                Log.v("SAFA_API", jsonTokener.toString());

            // Keys are read from the top-level object, and "title" fills subject rather than a
            // title field.
            item.subject = json.optString("title");
            item.overview = json.optString("overview");

            // vote_average goes through optString, so a missing or null key passes null to
            // ConvertUtils.parseFloatOrDefault.
            String temp = json.optString("vote_average");
            item.voteAverage = ConvertUtils.parseFloatOrDefault(temp);
        }
    }


    /**
     * Returns "" instead of a path when the app's files directory doesn't exist, so callers must
     * check for an empty result before opening a file.
     */
    public static String getMainMenuPath(Context con) {
        File sd_path = con.getFilesDir();
        if(!sd_path.exists() )
            return "";

        return sd_path.getAbsolutePath() + "/main_menu";
    }

    public static String getProgramPath(Context con, String search) {
        File sd_path = con.getFilesDir();
        if(!sd_path.exists() )
            return "";

        // For search "abc" this gives <files dir>/program/3_ followed by the MD5 of "abc", so the
        // length becomes part of the file name next to the hash.
        return sd_path.getAbsolutePath() + "/program/" + search.length() + "_" + ConvertUtils.md5(search);
    }

    /**
     * Returns true only when the file exists and DetailParser reads it through; data may already
     * be partly updated when false comes back after a parse error.
     */
    public static boolean loadDetail(String result_path, MediaItem data) {
        File check_path = new File(result_path);
        if(check_path.exists()) {
            try (InputStream inp = new FileInputStream(check_path)) {
                DetailParser parser = new DetailParser(data);
                if (parser.parseStream(inp, "UTF-8")) {
                    return true;
                }
            } catch (Exception ex) {
                // Catches failures opening the file as well as exceptions readStream lets through,
                // such as the ClassCastException from a top-level value that isn't an object.
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Appends to data rather than replacing its contents, so a caller that wants a fresh list must
     * clear it first.
     */
    public static boolean loadEntries(String result_path, ArrayList<MediaItem> data) {
        File check_path = new File(result_path);
        if(check_path.exists()) {
            try (InputStream inp = new FileInputStream(check_path)) {
                ListEntryParser parser = new ListEntryParser(data);
                if (parser.parseStream(inp, "UTF-8")) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Uses the same naming as getProgramPath, under "desc" instead of "program".
     */
    public static String getDescPath(Context con, String search) {
        File sd_path = con.getFilesDir();
        if(!sd_path.exists() )
            return "";

        return sd_path.getAbsolutePath() + "/desc/" + search.length() + "_" + ConvertUtils.md5(search);
    }

    /**
     * Uses EntryListParser, the variant that also fills real URLs, caption and detail URL;
     * ApiClient uses this loader for both the main list and program lists.
     */
    public static boolean loadDescEntries(String result_path, ArrayList<MediaItem> data) {
        File check_path = new File(result_path);
        if(check_path.exists()) {
            try (InputStream inp = new FileInputStream(check_path)) {
                EntryListParser parser = new EntryListParser(data);
                if (parser.parseStream(inp, "UTF-8")) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }
}
