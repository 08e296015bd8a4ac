/*
 * Reads and writes app settings as key/value rows through the database's configuration DAO, each
 * key being the text of a string resource. Secret, screen id and playlist URI are cached in static
 * fields, so every instance shares them after the first read or write; the other settings hit the
 * database on every call. Integer settings are stored as their decimal string and parsed back on
 * read.
 */
package com.lannevex.reklamoid.utils;

import android.content.Context;

import com.lannevex.reklamoid.R;
import com.lannevex.reklamoid.models.entity.ConfigurationEntity;
import com.lannevex.reklamoid.services.data.database.ReklamoDatabase;

public class DbPreferenceHelper implements IPreferencesHelper {

    private final Context mContext;

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Static caches shared by all instances: null means not yet loaded, so a getter queries the
     * database again on each call until a non-null value is read or set.
     */
    private static String mSecret;
    private static String mScreenId;
    private static String mPlaylistUri;

    public DbPreferenceHelper(Context context){
        mContext = context;
    }


    @Override
    public synchronized String getSecret() {
        if(mSecret == null){
            // Loaded on first call; if the database holds no value, null is returned and the next
            // call queries again.
            mSecret =  getStringPreferences(R.string.server_secret);
        }
        return mSecret;
    }

    @Override
    public synchronized void setSecret(String secret) {
        // The cache is updated before the database write, so this process sees the new value even
        // if the write throws.
        mSecret = secret;
        setStringPreferences(R.string.server_secret,secret);
    }


    @Override
    public synchronized String getScreenId(){
        if(mScreenId == null){
            mScreenId = getStringPreferences(R.string.screen_id);
        }
        return mScreenId;
    }

    @Override
    public synchronized void setScreenId(String screenId){
        mScreenId = screenId;
        setStringPreferences(R.string.screen_id, mScreenId);
    }

    @Override
    public String getApkDownloadState() {
        return getStringPreferences(R.string.apk_download_state);
    }

    @Override
    public void setApkDownloadState(String apkDownloadState) {
        setStringPreferences(R.string.apk_download_state,apkDownloadState);
    }

    @Override
    public String getApkChecksum() {
        return getStringPreferences(R.string.apk_checksum);
    }

    @Override
    public void setApkChecksum(String apkChecksum) {
        setStringPreferences(R.string.apk_checksum,apkChecksum);
    }

    @Override
    public void setApkVersionSendState(String apkVersionSendState) {
        setStringPreferences(R.string.apk_info_send_state,apkVersionSendState);
    }

    @Override
    public String getApkVersionSendState() {
        return getStringPreferences(R.string.apk_info_send_state);
    }


    @Override
    public Integer getMediaDbVersion(){
        return getIntegerPreferences(R.string.reklamoid_media_dbversion);
    }

    @Override
    public void setMediaDbVersion(int dbVersion){
        // Negative versions are clamped: setMediaDbVersion(-3) stores "0", setMediaDbVersion(7)
        // stores "7".
        if(dbVersion<0){
            setIntegerPreferences(R.string.reklamoid_media_dbversion,0);
        } else {
            setIntegerPreferences(R.string.reklamoid_media_dbversion,dbVersion);
        }
    }

    @Override
    public synchronized String getPlaylistUri(){
        if(mPlaylistUri == null){
            mPlaylistUri = getStringPreferences(R.string.reklamoid_playlist_uri);
        }
        return mPlaylistUri;
    }

    @Override
    public synchronized void setPlaylistUri(String uri) {
        mPlaylistUri = uri;
        setStringPreferences(R.string.reklamoid_playlist_uri, mPlaylistUri);
    }


    private void setStringPreferences(int valueId, String value){
        // The key is the resource's text, not its numeric id, so changing that text would leave
        // rows saved under the old key unread.
        ConfigurationEntity configurationEntity = new ConfigurationEntity(mContext.getString(valueId),value);
        ReklamoDatabase.getInstance(mContext).configurationDao().create(configurationEntity);
    }

    private String getStringPreferences(int stringId){
        return ReklamoDatabase.getInstance(mContext).configurationDao().get(mContext.getString(stringId));
    }

    private void setIntegerPreferences(int valueId, Integer value){
        // String.valueOf turns a null Integer into the text "null", which the integer reader then
        // fails to parse and returns as null.
        ConfigurationEntity configurationEntity = new ConfigurationEntity(mContext.getString(valueId),String.valueOf(value));
        ReklamoDatabase.getInstance(mContext).configurationDao().create(configurationEntity);
    }

    private Integer getIntegerPreferences(int stringId){
        Integer retValue;
        try{
            String readValue = ReklamoDatabase.getInstance(mContext).configurationDao().get(mContext.getString(stringId));

            // Missing, empty or non-numeric values all come back as null: "12" gives 12, while ""
            // or "abc" gives null.
            if(readValue !=null && !readValue.isEmpty()){
                retValue = Integer.parseInt(readValue);
            } else {
                retValue = null;
            }
        } catch (NumberFormatException ex){
            retValue = null;
        }
        return retValue;
    }
}
