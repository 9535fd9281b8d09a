package nl.melvinor.app.sms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.SmsManager
import androidx.core.content.ContextCompat

object SimSms {
    fun compose(context: Context, phone: String, message: String) {
        // NEW_TASK lets a non-Activity context open the SMS app; encoding keeps + or # in the
        // number.
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)))
                .putExtra("sms_body", message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun sendAutomatic(context: Context, phone: String, message: String) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) throw IllegalStateException("SEND_SMS permission ontbreekt")
        // Null intents: no sent or delivery result is reported back. A message longer than one
        // SMS goes out in parts, cut in the format of the default SMS subscription.
        val parts = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()).divideMessage(message)
        SmsManager.getDefault().sendMultipartTextMessage(phone, null, parts, null, null)
    }
}
