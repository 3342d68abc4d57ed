/*
 * Static helpers for network code. readStream drains an InputStream into a string, and
 * isNetworkAvailable checks the device's active connection. The class also holds three public
 * empty byte arrays and a shared date format.
 */
package lk.dialog.ewallet.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

public class NetworkUtils {

    public static byte emptyBytesA[] = new byte[0];
    public static byte emptyBytesB[] = new byte[0];
    public static byte emptyBytesC[] = new byte[0];
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public static String readStream(InputStream is){

        // The reader decodes with the platform default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();
        String line;

        try{

            while((line=bufferedReader.readLine())!=null){
                // Every line gets "\n" appended, so "a\r\nb" becomes "a\nb\n" and any non-empty
                // result ends with a newline.
                response.append(line + "\n");
            }

        }catch(IOException e){
            // A read error returns the text read so far instead of throwing.
            e.printStackTrace();
        }finally {
            try{
                // The stream is closed even after a failure, so callers must not reuse it.
                is.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }

        return response.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = null;
            if (connectivityManager != null) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }
            // A network that is still connecting counts as available.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } catch (Exception e){
            // Any exception, such as a SecurityException, is reported as no network.
            return false;
        }
    }

}
