/*
 * Issues HTTP GET requests and hands each successful response body to a JsonParser, either to
 * parse JSON or, for downloads, to write the raw bytes to a file. execute does the request and is
 * shared by request, which returns the HTTP status, and by download, which returns whether the
 * file was saved. Before connecting it reads NetworkMonitor.currentNetwork, so a request is
 * refused for lack of network only after the monitor has recorded that state.
 */
package com.jalravex.cinebox.net;

import android.content.Context;
import android.util.Log;

import com.jalravex.cinebox.util.AppGlobals;
import com.jalravex.cinebox.util.DebugUtils;
import com.jalravex.cinebox.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

public class NetConnect {

    /**
     * Shared result holder. ResultParser fills status, message and payload, while download uses
     * success and keeps the destination path in payload.
     */
    public static class RequestResult {
        public boolean success = false;
        public int code = 0;
        public int status = 0;
        public String message = null;
        public Object payload = null;
    }

    /**
     * Returns the HTTP response code whether or not the parser succeeded, or
     * NetworkMonitor.NETWORK_W_NONE without connecting when no network is recorded; callers learn
     * the parse outcome only from the parser's own state. currentNetwork is 0 until the monitor
     * sets it, which doesn't match the no-network value, so requests go ahead before any
     * detection.
     */
    private static int execute(String addr, final JsonParser<?> parser, boolean is_stream) throws IOException {
        if(NetworkMonitor.currentNetwork == NetworkMonitor.NETWORK_W_NONE) {
            Log.w("DS_NetConnect", "Network not available...");
            return NetworkMonitor.NETWORK_W_NONE;
        }

        Charset utfcs = Charset.forName("UTF-8");

        if( DebugUtils.debugMode )
            Log.v("DS_NetConnect", addr);

        URL url = new URL(addr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestProperty("Content-Type", "application/json;charset="+utfcs.name());
        // Connecting may take up to 3 seconds, and each read may wait up to 30 seconds before a
        // SocketTimeoutException.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(30000);

        connection.setDoInput(true); //Default: true
        connection.setUseCaches(false);
        connection.setDoOutput(false); //Default: false
        connection.setRequestMethod("GET");

        //Start
        int response = connection.getResponseCode();
        // Only codes below 400 have their body read, so error bodies never reach the parser.
        if(response < HttpURLConnection.HTTP_BAD_REQUEST) {
            InputStream inp = connection.getInputStream();

            //In debug mode, dump the response to a file and read it from there
            if( DebugUtils.debugMode && !is_stream && inp != null ) {
                // The !is_stream test keeps downloads out of this dump, since download wants the
                // body saved to its own destination.
                Context con = AppGlobals.getContext();
                if (con != null) {
                    File file_path = con.getExternalFilesDir("WebAPI");
                    if (file_path != null && file_path.exists()) {
                        String[] tkn = addr.split("/");
                        // The file is named after the last path segment, including any query
                        // string, so ".../check_access" becomes "check_access.txt".
                        String out_file_path = file_path.getAbsolutePath() + File.separator + tkn[tkn.length - 1] + ".txt";

                        FileUtils.saveStream(inp, out_file_path);
                        inp.close();
                        inp = null;

                        //read again
                        File inf = new File(out_file_path);
                        // If the saved file is missing, inp stays null and the parser is handed
                        // null, which parseStream treats as failure.
                        if (inf.exists())
                            inp = new FileInputStream(inf);
                    }
                }
            }

            // A null parser counts as success, so the body is only closed and never read.
            if(parser == null || parser.parseStream(inp, utfcs.name())) {
                if(inp != null)
                    inp.close();

                connection.disconnect();
                return response;
            } else
                if(inp != null)
                    inp.close();
        }

        connection.disconnect();
        return response;
    }

    public static int request(String addr, JsonParser<?> parser) {
        // Stays the result when execute throws before returning, so each caught exception reports
        // this value.
        int response_code = 54798;
        try {
            response_code = execute(addr, parser, false);

            // Both branches return the same code; the check only decides whether an error response
            // is logged in debug mode.
            if(response_code < HttpURLConnection.HTTP_BAD_REQUEST)
                return response_code;
            else if( DebugUtils.debugMode )
                Log.w("DS_NetConnect", "HTTP response has error: "+response_code+" ("+addr+")");
            return response_code;
        } catch (UnknownHostException ex) {
            if (DebugUtils.debugMode) {
                ex.printStackTrace();
                return response_code;
            }
            Log.w("DS_NetConnect", "UnknownHostException");
            return response_code;
        } catch (SocketTimeoutException ex) {
            if (DebugUtils.debugMode) {
                ex.printStackTrace();
                return response_code;
            }
            Log.w("DS_NetConnect", "SocketTimeoutException");
            return response_code;
        } catch (Exception ex) {
            if (DebugUtils.debugMode) {
                ex.printStackTrace();
                return response_code;
            } else
                Log.w("DS_NetConnect", "Network exception occur");
            return response_code;
        }
    }

    /**
     * The outcome comes from result.success, which only the overriding parseStream sets. A code of
     * 400 or more, no network, or an IOException leaves it false. Runtime exceptions other than
     * IOException are not caught here.
     */
    public static boolean download(String addr, String dest) {
        final RequestResult result = new RequestResult();
        result.success = false;
        // Slot 0 carries the destination path into the anonymous parser.
        result.payload = new Object[] { dest, null };

        if( DebugUtils.debugMode )
            Log.i("DS_NetConnect", "Start download file");
        try {
            execute(addr, new JsonParser<RequestResult>(result) {
                @Override
                public boolean parseStream(InputStream inp, String encode) {
                    if(inp == null) {
                        (new Exception("Failed to download file. Input stream not found.")).printStackTrace();
                        return false;
                    } else if( DebugUtils.debugMode )
                        Log.v("DS_NetConnect", "Has input stream, try to save");

                    Object[] out = (Object[])item.payload;
                    item.success = FileUtils.saveStream(inp, (String)out[0]);
                    return item.success;
                }
            }, true);
            return result.success;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result.success;
    }
}
