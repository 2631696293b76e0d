/*
 * Downloads API responses from a server on port 9981 at a given IP into timestamped files under
 * the cache directory's "temp" folder, then parses them with ApiCache. Each fetch method returns
 * the saved file's path when both download and parse succeed, deletes the file when only the parse
 * fails, and returns null otherwise. checkAccess skips the file and parses the response directly
 * through NetConnect.request.
 */
package com.jalravex.cinebox.cache;

import android.content.Context;
import android.net.Uri;

import com.jalravex.cinebox.net.NetConnect;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ApiClient {
    private static String TAG = "SAFA_API";

    public static String fetchMainList(Context con, String ip, ArrayList<MediaItem> results) {
        File cache_path = con.getCacheDir();
        if( !cache_path.exists() )
            return null;

        String url_str = "http://" + ip + ":9981/check_main";
        // The millisecond timestamp keeps successive downloads from sharing a file name.
        String result_path = cache_path.getAbsolutePath() + "/temp/main_" + System.currentTimeMillis();

        //Load and save
        if(NetConnect.download(url_str, result_path)) {
            // The main list goes through the same EntryListParser as program lists, so its JSON
            // must have the same shape.
            if( ApiCache.loadDescEntries(result_path, results) )
                return result_path;

            FileUtils.deleteFile(result_path);
        }

        return null;
    }

    public static String fetchProgramList(Context con, String ip, String search , ArrayList<MediaItem> results) {
        File cache_path = con.getCacheDir();
        if( !cache_path.exists() )
            return null;

        // Uri.encode percent-escapes the search text so it can travel as the list_url query value.
        String url_str = "http://" + ip + ":9981/vod/load_list?list_url=" + Uri.encode(search);
        String result_path = cache_path.getAbsolutePath() + "/temp/prog_" + System.currentTimeMillis();

        //Load and save
        if(NetConnect.download(url_str, result_path)) {
            if( ApiCache.loadDescEntries(result_path, results) )
                return result_path;

            FileUtils.deleteFile(result_path);
        }

        return null;
    }

    /**
     * Unlike the list fetches, the caller supplies the full URL, so no IP or port is added.
     */
    public static String fetchDescFile(Context con, String url, MediaItem data) {
        File cache_path = con.getCacheDir();
        if( !cache_path.exists() )
            return null;

        String result_path = cache_path.getAbsolutePath() + "/temp/desc_" + System.currentTimeMillis();

        //Load and save
        if(NetConnect.download(url, result_path)) {
            if( ApiCache.loadDetail(result_path, data) )
                return result_path;

            FileUtils.deleteFile(result_path);
        }

        return null;
    }

    public static boolean checkAccess(String ip, NetConnect.RequestResult status_out) {
        String url_str = "http://"+ip+":9981/check_access";
        int status = NetConnect.request(url_str, new ApiCache.ResultParser(status_out));
        // request returns the HTTP code even when the body fails to parse, so any response below
        // 400 counts as access. The no-network value and the exception fallback from NetConnect
        // are both above 400 and give false.
        return (status < 400);
    }
}
