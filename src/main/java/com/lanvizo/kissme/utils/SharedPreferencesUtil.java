/*
 * Stores a list as string entries in the "KidsMe" preferences file, as one count entry plus one
 * entry per index, and reads it back the same way.
 */
package com.lanvizo.kissme.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.briveto.net.fastdevelop.utils.FDSharedPreferencesUtil;

import java.util.ArrayList;

public class SharedPreferencesUtil {
    /**
     * Writes tag+"count" and tag+0 through tag+(n-1) in one commit, storing each element by
     * toString, and returns commit's success flag. Entries past a shorter new count stay stored
     * but are never read, because getArray stops at the count.
     */
    public static boolean saveArray(ArrayList<Object> picList, Context context,
                                    String tag) {
        SharedPreferences sp = FDSharedPreferencesUtil.getSharedPreferences(
                context, "KidsMe");

        SharedPreferences.Editor mEdit1 = sp.edit();

        mEdit1.putInt(tag + "count", picList.size());

        for (int i = 0; i < picList.size(); i++) {
            mEdit1.remove(tag + i);
            mEdit1.putString(tag + i, picList.get(i).toString());
        }

        return mEdit1.commit();

    }

    public static ArrayList<Object> getArray(Context context, String tag) {
        SharedPreferences sp = FDSharedPreferencesUtil.getSharedPreferences(
                context, "KidsMe");

        ArrayList<Object> picList = new ArrayList<Object>();

        int mSize = sp.getInt(tag + "count", 0);

        for (int i = 0; i < mSize; i++) {
            if (!sp.getString(tag + i, "").equals("")) {
                picList.add(sp.getString(tag + i, ""));
            }
        }
        if (picList.size()==0) {
            picList.add("http://null");
        }

        return picList;
    }

}
