/*
 * Builds an SMS compose intent carrying the text in the sms_body extra, addressed to the given
 * number or to no recipient.
 */
package mimeno.wishingwell.ui.utils;

import android.content.Intent;
import android.net.Uri;

public class ShareUtil {

	public static Intent shareBySMS(String text,String address){
		Uri smsToUri =null;
		// A null or empty address gives the bare "smsto:" URI, so the user picks the recipient.
		if(address==null||"".equals(address)){
			smsToUri = Uri.parse("smsto:");
		}else{
			smsToUri = Uri.parse("smsto:" + address);
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", text);
		return intent;
	}
}
