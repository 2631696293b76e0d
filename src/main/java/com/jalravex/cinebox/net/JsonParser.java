/*
 * Base for parsers that read a whole input stream as text, turn it into a JSON value with
 * org.json's JSONTokener and pass that value to a subclass's parseJson. A parser is built around
 * either one output object (item) or an output list (items), and readStream refuses to run when
 * both are null. Callers go through parseStream, which NetConnect.download overrides to save the
 * raw stream instead of parsing it.
 */
package com.jalravex.cinebox.net;

import android.util.Log;

import com.jalravex.cinebox.util.DebugUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;

abstract public class JsonParser<ITEM> {
    public ITEM item = null;
    public ArrayList<ITEM> items = null;
    /**
     * Set once at least one line has been read, even if parsing then fails.
     */
    public boolean hasContent = false;

    public JsonParser(ITEM inst) {
        item = inst;
    }

    public JsonParser(ArrayList<ITEM> inst) {
        items = inst;
    }

    /**
     * The default throws, so a subclass that doesn't override it makes readStream return false.
     */
    public void parseJson(Object jsonTokener) throws JSONException {
        throw new JSONException("Not implemented function for parse JSON");
    }

    public boolean parseStream(InputStream inp, String encode) {
        return readStream(inp, encode);
    }

    public boolean readStream(InputStream inp, String encode) {
        if(inp == null) {
            (new Exception("Unable to parse JSON. No input stream.")).printStackTrace();
            return false;
        }
        else if( item == null && items == null ) {
            (new Exception("Unable to parse JSON. No output data.")).printStackTrace();
            return false;
        }
        else {
            //Read request result & build string
            try {
                StringBuilder out = new StringBuilder();
                BufferedReader buf_reader = new BufferedReader(new InputStreamReader(inp, encode));

                String line;
                // Lines are joined without their line breaks; for valid JSON these only separate
                // tokens, so the parsed value is the same.
                while ((line = buf_reader.readLine()) != null) {
                    hasContent = true;
                    out.append(line);
                }

                // nextValue parses only the first JSON value in the text. Returning true means
                // parseJson finished without a JSONException.
                parseJson((new org.json.JSONTokener(out.toString())).nextValue());
                return true;
            } catch (JSONException | IOException ex) {
                Log.e("DS_NetProcess", "Failed to parsing JSON");
                if (DebugUtils.debugMode)
                    ex.printStackTrace();
            }
        }

        return false;
    }
}
