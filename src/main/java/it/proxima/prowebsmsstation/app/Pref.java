/*
 * Wraps one private SharedPreferences file with typed getters and setters. It stores the service
 * flag, the automatic SMS removal settings, the last operator data, a last Google id, a last data
 * source and per-giro values. Every setter writes with commit, which saves synchronously before
 * returning, so a caller on the main thread waits for the write.
 */
package it.proxima.prowebsmsstation.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {
    SharedPreferences sharedpreferences;
    Context con;


    public Pref(Context con){
        this.con=con;
        sharedpreferences=con.getSharedPreferences("prowebsmsstationsession",Context.MODE_PRIVATE);

    }

    public void startListening(){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        editor.putBoolean("listening",true);
        editor.commit();
    }

    public void stopListening(){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        editor.putBoolean("listening",false);
        editor.commit();
    }

    public boolean isListening(){
        // An absent key reads as false, so before the first write the service shows as not
        // running.
        return sharedpreferences.getBoolean("listening",false);
    }

    public void autorimozioneSMS(boolean autoremove){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        editor.putBoolean("autorimozione",autoremove);
        editor.commit();
    }

    public boolean autoRemoveSMS(){
        return sharedpreferences.getBoolean("autorimozione",false);
    }

    public void setAutorimozioneDays(int days){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        editor.putInt("autorimozionedays",days);
        editor.commit();
    }

    public int getAutorimozioneDays(){
        // Defaults to 5 days when it was never set.
        return sharedpreferences.getInt("autorimozionedays",5);
    }

    public void setLastOperatore(String codiceOperatore){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        editor.putString("lastoperatore",codiceOperatore);
        editor.commit();
    }

    public String getLastOperatore(){
        // Returns the text "not found" instead of null when the key is missing; lastOperatoreExist
        // tells a missing key apart from a stored value.
        return sharedpreferences.getString("lastoperatore","not found");
    }

    public void setDescrizioneLastOperatore(String descrizione){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        editor.putString("descrizionelastoperatore",descrizione);
        editor.commit();
    }

    public String getDescrizioneLastOperatore(){
        return sharedpreferences.getString("descrizionelastoperatore","not found");
    }

    /**
     * Checks only that the key is present, so it is true even when the stored value is "not
     * found".
     */
    public boolean lastOperatoreExist(){
        return sharedpreferences.contains("lastoperatore");
    }

    public void storeLastIdGoogle(String idGoogle){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        editor.putString("lastidgoogle",idGoogle);
        editor.commit();
    }

    public String getLastIdGoogle(){
        return sharedpreferences.getString("lastidgoogle","not found");
    }

    public void setLastDataSource(String dataSource){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        editor.putString("lastdatasource",dataSource);
        editor.commit();
    }

    public String getLastDataSource(){
        return sharedpreferences.getString("lastdatasource","not found");
    }

    public void setLastPresaForGiro(String presa,String giro){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        // The giro value itself is the key, in the same file and key space as the fixed keys
        // above.
        editor.putString(giro,presa);
        editor.commit();
    }

    public String getLastPresaForGiro(String giro){
        // A missing giro reads as "notfound", which has no space, unlike the defaults of the other
        // string getters.
        return sharedpreferences.getString(giro,"notfound");
    }

    public void removePresaForGiro(String giro){
        SharedPreferences.Editor editor=sharedpreferences.edit();
        editor.remove(giro);
        editor.commit();
    }
}
