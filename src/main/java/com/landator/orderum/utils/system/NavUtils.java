/*
 * Passes an address or a phone number to other apps through implicit intents. When the input is
 * blank, or no app can handle the intent, it shows a short toast instead.
 */
package com.landator.orderum.utils.system;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.landator.orderum.R;

public class NavUtils {

    public static void showOnMap(Context context, String address) {
        if (address == null || address.trim().isEmpty()) {
            Toast.makeText(
                    context,
                    R.string.msg_no_address,
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // geo:0,0?q= asks the map app to search the query text rather than show coordinates.
        // Uri.encode escapes spaces and punctuation, so "Main St 5" becomes "Main%20St%205".
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets startActivity work when the context is not an Activity, such as an
        // application context.
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    context,
                    R.string.msg_no_map_app,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Открывает Dialer с указанным номером телефона.
     * В случае отсутствия номера или приложения Dialer, выводит соответствующее сообщение.
     *
     * @param context текущий контекст
     * @param phoneNumber номер телефона (может быть null или пустым)
     */
    public static void callClient(Context context, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            Toast.makeText(
                    context,
                    R.string.msg_no_phone_number,
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        try {
            // DIAL opens the dialer with the number filled in and leaves the call to the user, so
            // no CALL_PHONE permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL); // Используем DIAL вместо CALL
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(callIntent);
        } catch (Exception e) {
            Toast.makeText(
                    context,
                    R.string.error_call,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
