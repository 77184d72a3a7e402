package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * WarplyReferrerReceiver class for the Referrer Micro App
 */
public class WarplyReferrerReceiver extends BroadcastReceiver {

    private String mreferrer;
    private String[] mreferrer_parts;

    @Override
    public void onReceive(Context context, Intent intent) {

        // get the refrrer
        mreferrer = intent.getStringExtra("referrer");
        if (mreferrer == null) {
            return;
        }
        Log.e("url is ", mreferrer);

        referrer_spliter();

    }

    public void referrer_spliter(){
        // Splitting on "=" first, then keeping the text before "&" in each piece, turns "a=1&b=2"
        // into ["a", "1", "2"].
        mreferrer_parts = mreferrer.split("=");
        // Keep only the value part of each "key=value&..." piece
        for (int i =0; i < mreferrer_parts.length; i++){
            String splited_str = mreferrer_parts[i];
            String[] seprated_url_param = splited_str.split("&");
            mreferrer_parts[i] = seprated_url_param[0];
        }
        // Log the value of each url parameter
        for(int i =1; i < mreferrer_parts.length; i++){
            String splited_str = mreferrer_parts[i];
            Log.e("parts is",splited_str );
        }
    }

}
