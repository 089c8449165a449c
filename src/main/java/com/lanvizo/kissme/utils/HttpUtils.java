/*
 * Posts form parameters to a URL through FDNetUtil and turns the JSON reply into a list of maps,
 * shaped by a tag list the caller supplies. getUrlContext copies the values into an array, posts
 * them with a timeout of 30000, reads the whole body through readStream, and then walks tagName.
 * String tags pick top-level fields into one shared map, which is added last. HashMap tags, with
 * "name" and "tag" keys, pick rows out of a top-level array or out of a named array. The instance
 * is created lazily and reached through get().
 */
package com.lanvizo.kissme.utils;

import android.content.Context;
import android.util.Log;

import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;
import com.briveto.net.fastdevelop.utils.FDNetUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {

    private static final String DEBUG_TAG = "HttpUtils";
    /**
     * Single shared instance, created on the first call to get() and not replaced afterwards.
     */
    private static HttpUtils httpUtils = null;

    private HttpUtils() {

    }

    public static HttpUtils get() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }

        return httpUtils;
    }

    /**
     * Each tagName entry is either a String naming a top-level field of a JSON object reply, or a
     * HashMap. For a HashMap, name "NULL" means the reply itself is an array of objects read with
     * the tag list; tag "NULL" means name is an array of plain strings; otherwise name is an array
     * of objects read with the tag list. Returns the collected maps, an empty list if nothing
     * matched, or null for a non-200 status or a failed request.
     */
    public ArrayList<HashMap<String, Object>> getUrlContext(Context con,
                                                            String[] pnames, ArrayList<String> pValues, String strUrl,
                                                            ArrayList<Object> tagName, FDNetworkExceptionListener listener) {
        InputStream is = null;

        ArrayList<HashMap<String, Object>> elementMap = new ArrayList<HashMap<String, Object>>();
        // Collects the values of the plain string tags
        HashMap<String, Object> map = null;
        try {
            FDNetUtil netUtil = new FDNetUtil();

            // Stays null when pValues is null, so the post gets a null value array; otherwise the
            // values are copied in order, matching pnames by index.
            String[] args = null;
            if (pValues != null) {
                args = new String[pValues.size()];
                for (int i = 0; i < pValues.size(); i++) {
                    args[i] = pValues.get(i);
                }
            }
            // 30000 is the timeout argument FDNetUtil takes, and listener is handed on unchanged.
            HttpURLConnection urlConnection = netUtil
                    .postDataForHttpURLConnection(con, pnames, args, strUrl,
                            30000, listener);

            // Reading the status first lets a non-200 reply return null below.
            int response = urlConnection.getResponseCode();
            Log.d(DEBUG_TAG, "The response is: " + response);
            is = urlConnection.getInputStream();

            // Convert the InputStream into a string
            if (response == HttpURLConnection.HTTP_OK) {
                // The whole body is buffered and decoded with the platform default charset;
                // readStream also closes the stream.
                String str = new String(readStream(is));
                System.out.println("json:::" + str);
                // Both parsed forms are built lazily and reused across tags, so the body is parsed
                // at most once as an object and at most once as an array.
                JSONObject jsonObject = null;
                JSONArray jsonArray = null;
                for (int i = 0; i < tagName.size(); i++) {
                    // Each tag is handled in its own try, so a missing field or a wrong shape
                    // skips only that tag and the loop goes on.
                    try {
                        if (tagName.get(i) instanceof String) {
                            if (jsonObject == null) {
                                jsonObject = new JSONObject(str);
                            }
                            if (map == null) {
                                map = new HashMap<String, Object>();
                            }
                            // jsonObject.get throws when the key is absent, which drops only this
                            // tag; values keep their JSON type rather than being turned into
                            // strings.
                            map.put(tagName.get(i).toString(), jsonObject.get(tagName
                                    .get(i).toString()));
                        } else if (tagName.get(i) instanceof HashMap) {
                            HashMap<String, Object> hMap = (HashMap<String, Object>) tagName
                                    .get(i);

                            // A missing "name" key throws here and is caught by the per-tag catch,
                            // skipping the tag.
                            if (hMap.get("name").equals("NULL")) {
                                if (jsonArray == null) {
                                    jsonArray = new JSONArray(str);
                                }
                                ArrayList<String> tagList = (ArrayList<String>) hMap
                                        .get("tag");
                                // An empty or missing tag list adds nothing for this entry.
                                if (tagList != null && tagList.size() > 0) {
                                    for (int m = 0; m < jsonArray.length(); m++) {
                                        try {
                                            // A non-object element throws ClassCastException,
                                            // which the catch below handles, so only that row is
                                            // skipped.
                                            JSONObject jsonObjectValues = (JSONObject) jsonArray
                                                    .get(m);
                                            // For a reply [{"id":"1","t":"a"},{"id":"2"}] with
                                            // tags [id, t], the rows become {id=1, t=a} and
                                            // {id=2}; each row goes straight into elementMap, not
                                            // under a key.
                                            HashMap<String, Object> rowMap = new HashMap<String, Object>();

                                            for (int n = 0; n < tagList.size(); n++) {
                                                try {
                                                    // getString throws for a missing field; the inner
                                                    // catch leaves that key out of the row and keeps the
                                                    // other fields.
                                                    rowMap.put(tagList.get(n), jsonObjectValues
                                                            .getString(tagList.get(n)));
                                                    System.out.println("name===" + tagList.get(n));
                                                    System.out.println("value==="
                                                            + jsonObjectValues.getString(tagList
                                                            .get(n)));
                                                } catch (Exception e) {
                                                    System.err.println("nulll");
                                                }
                                            }

                                            elementMap.add(rowMap);
                                        } catch (Exception e) {
                                            System.out.println("httpUtil::::::::::::::::::::"
                                                    + e.toString());
                                        }
                                    }
                                }
                            } else if ("NULL".equals(hMap.get("tag"))) {
                                if (jsonObject == null) {
                                    jsonObject = new JSONObject(str);
                                }
                                // The named field must be an array, and each element is read with
                                // getString; for example {"pics":["a","b"]} with name pics gives
                                // one map {pics=[a, b]}.
                                JSONArray js_temp = jsonObject
                                        .getJSONArray(hMap.get("name").toString());
                                HashMap<String, Object> mMap = new HashMap<String, Object>();
                                ArrayList<String> list = new ArrayList<String>();
                                for (int k = 0; k < js_temp.length(); k++) {
                                    list.add(js_temp.getString(k));
                                }
                                mMap.put(hMap.get("name").toString(), list);
                                elementMap.add(mMap);
                            } else {
                                if (jsonObject == null) {
                                    jsonObject = new JSONObject(str);
                                }
                                // Unlike the top-level-array branch, rows here are gathered into
                                // one list stored under the array's name, giving a single map
                                // {name=[row, row, ...]}.
                                JSONArray tempArray = jsonObject.getJSONArray(hMap.get(
                                        "name").toString());

                                ArrayList<HashMap<String, Object>> lMap = new ArrayList<HashMap<String, Object>>();

                                HashMap<String, Object> mapp = new HashMap<String, Object>();
                                ArrayList<String> list = (ArrayList<String>) hMap.get("tag");
                                // With an empty or missing tag list, mapp is never added, so this
                                // entry contributes nothing.
                                if (list != null && list.size() > 0) {
                                    for (int m = 0; m < tempArray.length(); m++) {
                                        // There is no per-row try here: a non-object element
                                        // throws to the per-tag catch and discards every row
                                        // already read for this entry.
                                        JSONObject jsonObjectValues = (JSONObject) tempArray
                                                .get(m);
                                        HashMap<String, Object> rowMap = new HashMap<String, Object>();

                                        for (int n = 0; n < list.size(); n++) {

                                            try {
                                                rowMap.put(list.get(n), jsonObjectValues
                                                        .getString(list.get(n)));
                                                System.out.println("name===" + list.get(n));
                                                System.out
                                                        .println("value==="
                                                                + jsonObjectValues
                                                                .getString(list
                                                                        .get(n)));
                                            } catch (Exception e) {
                                                System.err.println("nulll");
                                            }
                                        }
                                        lMap.add(rowMap);
                                    }
                                    mapp.put(hMap.get("name").toString(), lMap);
                                    elementMap.add(mapp);
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }
                // The shared map of plain-string tags goes after all array results, whatever their
                // position in tagName.
                if (map != null) {
                    elementMap.add(map);
                }
            } else {
                return null;// 未连接成功
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while connecting, reading or parsing outside the per-tag handling returns
            // null rather than a partial list.
            return null;
        } finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (is != null) {
                // Runs on every path; on success readStream has already closed the stream, so this
                // is a second close.
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return elementMap;
    }

    public void getArrayData(ArrayList<HashMap<String, Object>> elementMap,
                             Object tag) {
        if (tag instanceof String) {

        } else if (tag instanceof Object) {

        }
    }

    /**
     * 从inputStream流中读取数据
     */

    public static byte[] readStream(InputStream inStream) throws Exception {
        // Copies the stream in 1024-byte chunks until read returns -1, then closes both streams,
        // so the caller's stream is no longer usable afterwards.
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        // read may fill less than the buffer, so only len bytes are written each pass.
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        outSteam.close();
        inStream.close();
        return outSteam.toByteArray();
    }

}
