/*
 * Gives typed read and write access to single settings in the provider's table through the
 * ContentResolver and SettingContentProvider.CLIENT_URI. Reads go through loadSettingInfo, which
 * uses checkValueType to read a column as a 0/1 flag, an int or a string. When nothing can be
 * read, it falls back to false, 0 or an empty string. Writes go through updateSettingInfo, which
 * stores booleans as 1 or 0 to satisfy the table's CHECK constraints and updates without a
 * selection.
 */
package com.zennolor.MobileSoftphone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

public class SettingInfo {
    private Context mContext;
    private static final String Tag = "SettingInfo";

    private static void trace(String msg) {
    }

    public SettingInfo(Context context) {
        mContext = context;
    }

    /**
     * クライアントテーブルからキーを指定してデータを抽出する(String型)
     * @param key キー
     * @return Stringデータ
     */
    public String getString(String key){
        // A key mapped to BOOLEAN or INT returns a non-String, and this cast then throws
        // ClassCastException; a key not listed in checkValueType is read as text.
        return (String)loadSettingInfo(key);
    }

    /**
     * クライアントテーブルからキーを指定してデータを抽出する(int型)
     * @param key キー
     * @return int型データ
     */
    public int getInt(String key){
        // The key must map to INT in checkValueType; a BOOLEAN key yields a Boolean, and this cast
        // throws ClassCastException.
        return (Integer)loadSettingInfo(key);
    }

    /**
     * クライアントテーブルからキーを指定してデータを抽出する(boolean型)
     * @param key キー
     * @return boolean型データ
     */
    public boolean getBoolean(String key){
        // Only keys mapped to BOOLEAN can be read here, for the same cast reason as getInt.
        return (Boolean)loadSettingInfo(key);
    }

    /**
     * クライアントテーブルからキーを指定してデータを抽出する
     * @param key キー
     * @return 抽出データ(キーを設定したデータに合う型でキャストしてください)
     */
    public Object loadSettingInfo(String key){
        // This call runs before the try, so a null key throws NullPointerException from the string
        // switch instead of returning a default.
        valueType type = checkValueType(key);
        try{
            Uri uri = SettingContentProvider.CLIENT_URI;
            ContentResolver resolver = mContext.getContentResolver();

            // Only the requested column is projected, with no selection, so the provider's single
            // row supplies the value.
            Cursor cursor = resolver.query(uri, new String[]{key}, null, null, null);
            if(cursor == null){
                Configurations.errorTrace(Tag, "Cursor read error: key=" + key);
            }
            try{
                // Only the first row is read; a null or empty cursor falls through to the default
                // below.
                if(cursor != null && cursor.moveToFirst()){
                    if(type == valueType.BOOLEAN){
                        // Any nonzero stored value reads as true.
                        return (cursor.getInt(cursor.getColumnIndex(key)) == 0 ? false : true);
                    }
                    else if(type == valueType.INT){
                        return cursor.getInt(cursor.getColumnIndex(key));
                    }
                    else{
                        // Keys typed STRING and keys typed ERROR both read the column as text.
                        return cursor.getString(cursor.getColumnIndex(key));
                    }
                }
            }
            finally{
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        Configurations.errorTrace(Tag, "Has no data and use default for key=" + key);
        // Reached when the cursor is null or empty or the read threw: key_133 gives 0 and key_121
        // gives false. key_121's table default is 1, so this fallback can differ from the column
        // default.
        return (type == valueType.BOOLEAN ? false : (type == valueType.INT ? 0 : ""));
    }

    /**
     * ERROR marks keys that checkValueType does not list; they are read and defaulted the same way
     * as STRING.
     */
    enum valueType{
        BOOLEAN,
        INT,
        STRING,
        ERROR
    }
    /**
     * Must stay in step with the column types in SettingContentProvider.CreateTableSql. BOOLEAN
     * covers exactly the columns with 0/1 CHECK constraints.
     */
    private valueType checkValueType(String key){
        valueType type;
        switch(key){
            case SettingContentProvider.VIDEO_CALL:
            case SettingContentProvider.PUSH_NOTIFICATION:
            case SettingContentProvider.AG722:
            case SettingContentProvider.AG729a:
            case SettingContentProvider.VUSE_VIDEO_ON_MOBILE_NETWORK:
            case SettingContentProvider.DC_ZERO_DELETION:
            case SettingContentProvider.SHOWN_SETTING_MESSAGE:
            case SettingContentProvider.HIKARI_SETTINGS_AUTO_ANSWER:
            case SettingContentProvider.KEY_PUSH:
            case SettingContentProvider.HIKARI_LICENSE_CHECK:
            case SettingContentProvider.KEY_VIDEO_UNAVAILABLE:
            case SettingContentProvider.KEY_AUDIO_CONNECT_FOR_VIDEO:
            case SettingContentProvider.MISSED_CALLEXISTED:
                type = valueType.BOOLEAN;
                break;
            case SettingContentProvider.APP_VERSION:
            case SettingContentProvider.ADTMF_TYPE:
            case SettingContentProvider.VBitrate:
            case SettingContentProvider.VFrameRate:
            case SettingContentProvider.VResolution:
            case SettingContentProvider.DC_EXTENTIONAL_NUM_MIN_LENGTH:
            case SettingContentProvider.HIKARI_SETTINGS_FIXED_AMOUNT_TIME:
                type = valueType.INT;
                break;
            case SettingContentProvider.DC_SPECIAL_NUMBER:
            case SettingContentProvider.DC_NO_SETTING:
            case SettingContentProvider.CONVERSION:
            case SettingContentProvider.KEY_PROMOTION_CODE_FOR_SAVING:
            case SettingContentProvider.HIKARI_SETTINGS_TALK_TIME:
            case SettingContentProvider.PREF_TOKEN_ID:
                type = valueType.STRING;
                break;
            default:
                type = valueType.ERROR;
                break;
        }
        return type;
    }

    /**
     * クライアントテーブルにキーを指定してデータを格納する(String型)
     * @param key キー
     * @param putValue 格納データ
     * @return 成功：CallConstants.Result.SUCCESSFUL 失敗：CallConstants.Result.PROGRAM_ERROR
     */
    public CallConstants.Result putString(String key, String putValue) {
        return updateSettingInfo(key, putValue);
    }

    /**
     * クライアントテーブルにキーを指定してデータを格納する(int型)
     * @param key キー
     * @param putValue 格納データ
     * @return 成功：CallConstants.Result.SUCCESSFUL 失敗：CallConstants.Result.PROGRAM_ERROR
     */
    public CallConstants.Result putInt(String key, int putValue) {
        return updateSettingInfo(key, putValue);
    }

    /**
     * クライアントテーブルにキーを指定してデータを格納する(boolean型)
     * @param key キー
     * @param putValue 格納データ
     * @return 成功：CallConstants.Result.SUCCESSFUL 失敗：CallConstants.Result.PROGRAM_ERROR
     */
    public CallConstants.Result putBoolean(String key, boolean putValue) {
        return updateSettingInfo(key, putValue);
    }


    /**
     * クライアントテーブルにキーを指定してデータを格納する
     * @param key 格納先のキー
     * @param putValue 格納データ
     * @return 成功：CallConstants.Result.SUCCESSFUL 失敗：CallConstants.Result.PROGRAM_ERROR
     */
    public CallConstants.Result updateSettingInfo(String key, Object putValue){
        ContentResolver resolver = mContext.getContentResolver();
        // A null resolver returns PROGRAM_ERROR before anything is written.
        if(resolver == null){
            Configurations.errorTrace(Tag, "ContentResolver not found");
            return CallConstants.Result.PROGRAM_ERROR;
        }
        ContentValues contentValue = new ContentValues();
        // Booleans become 1 or 0 because the flag columns accept only those values.
        if(putValue instanceof Boolean) {
            if((Boolean)putValue) {
                contentValue.put(key, 1);
            }
            else{
                contentValue.put(key,0);
            }
        }
        else if(putValue instanceof Integer){
            contentValue.put(key,Integer.valueOf((Integer)putValue));
        }
        else{
            // Any other type is cast to String, so a Long, for example, throws ClassCastException;
            // a null putValue stores SQL NULL.
            contentValue.put(key, (String)putValue);
        }
        // The returned row count is discarded, so the result only reflects that a resolver was
        // available.
        resolver.update(SettingContentProvider.CLIENT_URI, contentValue, null, null);
        contentValue.clear();
        return CallConstants.Result.SUCCESSFUL;
    }

}
