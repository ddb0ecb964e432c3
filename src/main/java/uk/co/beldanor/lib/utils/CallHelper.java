/*
 * Places phone calls to numbers stored as string resources: each public method resolves its
 * resource through the held context and launches an ACTION_CALL intent with a tel: URI.
 */
package uk.co.beldanor.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import uk.co.beldanor.lib.R;

public class CallHelper
{  

    private final Context mContext;

    public CallHelper(Context context) {
        mContext = context;
    }

    public void callSupport() {
        call(R.string.support_num);
    }  
    
    public void callDriver() {
        call(R.string.driver_num);
        // Logged only after startActivity returns, so a launch that throws records no tap.
        Analytics.logEvent(Analytics.CALL_DRIVER_TAPPED);
    }  
    
    private void call(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));                
        mContext.startActivity(callIntent);   
    }
    
    private void call(int resIdPhoneNumber) {
        String phoneNumber = mContext.getString(resIdPhoneNumber);
        call(phoneNumber);
    }
}
