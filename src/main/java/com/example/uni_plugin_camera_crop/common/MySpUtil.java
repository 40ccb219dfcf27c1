/*
 * Wraps one private SharedPreferences file, "sp_uni_plugin", in a lazily created singleton with
 * typed put and get helpers. Each put opens an editor, writes one value and commits synchronously,
 * so the value is on disk when the call returns, at the cost of blocking the calling thread. The
 * single-argument getters fall back to an empty string, false, 0, 0L or 0.0f.
 */
package com.example.uni_plugin_camera_crop.common;

import android.content.Context;
import android.content.SharedPreferences;

public class MySpUtil {
    private static final String KEY = "sp_uni_plugin";

    /**
     * Both fields are static, so every caller shares the one instance and the one preferences
     * file.
     */
    private static MySpUtil sharedPreferenceUtil;
    /**
     * Set only by the constructor, so the Context given to the first getInstance call decides
     * which preferences object is used.
     */
    private static SharedPreferences sharedPreferences;

    private MySpUtil(Context context){
        sharedPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }

    /**
     * Builds the instance only on the first call. The Context argument is ignored after that.
     */
    public static MySpUtil getInstance(Context context){
        if(sharedPreferenceUtil==null){
            sharedPreferenceUtil=new MySpUtil(context);
        }
        return sharedPreferenceUtil;
    }
    /**
     * Uses commit rather than apply, so the write finishes before the method returns. The same
     * holds for each put below.
     */
    public void putString(String key,String value){
        SharedPreferences.Editor editSP=sharedPreferences.edit();//获取编辑器
        editSP.putString(key,value);
        editSP.commit();//提交修改
    }
    public void putLong(String key,long value){
        SharedPreferences.Editor editSP=sharedPreferences.edit();//获取编辑器
        editSP.putLong(key,value);
        editSP.commit();//提交修改
    }
    public void putInt(String key,int value){
        SharedPreferences.Editor editSP=sharedPreferences.edit();//获取编辑器
        editSP.putInt(key,value);
        editSP.commit();//提交修改
    }
    public void putBoolean(String key,boolean value){
        SharedPreferences.Editor editSP=sharedPreferences.edit();//获取编辑器
        editSP.putBoolean(key,value);
        editSP.commit();//提交修改
    }
    public void putFloat(String key,float value){
        SharedPreferences.Editor editSP=sharedPreferences.edit();//获取编辑器
        editSP.putFloat(key,value);
        editSP.commit();//提交修改
    }
    public String getString(String key){
        return getString(key,"");
    }
    public String getString(String key, String defValue){
        return sharedPreferences.getString( key, defValue );
    }
    public boolean getBoolean(String key){
        return getBoolean(key,false);
    }
    public boolean getBoolean(String key, boolean defValue){
        return sharedPreferences.getBoolean( key, defValue );
    }
    public int getInt(String key){
        return getInt(key,0);
    }
    public int getInt(String key, int defValue){
        return sharedPreferences.getInt( key, defValue );
    }
    public long getLong(String key){
        return getLong(key,0L);
    }
    /**
     * The boxed Long default is unboxed for the platform call, so passing null throws
     * NullPointerException. getFloat below has the same rule.
     */
    public long getLong(String key, Long defValue){
        return sharedPreferences.getLong( key, defValue );
    }
    public float getFloat(String key){
        return getFloat(key,0.0f);
    }
    public float getFloat(String key, Float defValue){
        return sharedPreferences.getFloat( key, defValue );
    }

    public boolean contains(String key){
        return sharedPreferences.contains( key );
    }
    /**
     * Behaves exactly like contains.
     */
    public boolean has(String key){
        return sharedPreferences.contains( key );
    }
    /**
     * Returns commit's result: true when the removal was written to storage.
     */
    public boolean remove(String key){
        SharedPreferences.Editor editSP=sharedPreferences.edit();//获取编辑器
        editSP.remove(key);
        return editSP.commit();//提交修改
    }
}
