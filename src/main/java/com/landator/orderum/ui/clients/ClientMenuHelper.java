/*
 * Builds a popup for one client that holds call and map entries and shows only the actions passed
 * in. Each visible entry is enabled, disabled or retitled according to the client's phone,
 * coordinates and address. A click hands the raw phone, or a location string worked out before
 * showing, to NavUtils. All state lives in the single call, and the click listener captures its
 * locals.
 */
package com.landator.orderum.ui.clients;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.landator.orderum.R;
import com.landator.orderum.utils.system.NavUtils;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class ClientMenuHelper {
    private static final String TAG = "ClientMenuHelper";

    public enum Action {
        CALL, MAP
    }

    /**
     * Plain mutable holder. Coordinates count as absent when either one is within 0.001 of zero.
     */
    public static class ClientData {
        public String name;
        public String phone;
        public String contactName;
        public String address;
        public double lat;
        public double lon;
    }

    /**
     * With no actions given, both the call and map entries are hidden.
     */
    public static void showActionMenu(Context context, View anchor, ClientData client, Action... actions) {
        PopupMenu popup = new PopupMenu(context, anchor, Gravity.END);
        popup.inflate(R.menu.menu_client_actions);

        Menu menu = popup.getMenu();
        MenuItem callItem = menu.findItem(R.id.action_call);
        MenuItem mapItem = menu.findItem(R.id.action_map);

        // -------------------------------------------------------------------------
        // CALL Logic (Using NavUtils)
        // -------------------------------------------------------------------------
        List<Action> allowedActions = Arrays.asList(actions);
        if (allowedActions.contains(Action.CALL)) {
            callItem.setVisible(true);

            // A whitespace-only number counts as missing, so the entry stays visible but disabled
            // and shows a message instead of a name.
            if (client.phone == null || client.phone.trim().isEmpty()) {
                // Phone number is empty/null, or only whitespace
                callItem.setTitle(context.getString(R.string.msg_no_phone_number));
                callItem.setEnabled(false);
            } else {
                // Get the displayed name or the phone number as fallback
                String displayName = (client.contactName != null && !client.contactName.isEmpty())
                        ? client.contactName
                        : client.phone;

                // The label prefers the contact name and falls back to the phone itself. With no
                // contact name, the title is the call string, a space, then the number.
                String title = context.getString(R.string.action_call) + " " + displayName;
                callItem.setTitle(title);
                callItem.setEnabled(true);
            }
        } else {
            callItem.setVisible(false);
        }

        // -------------------------------------------------------------------------
        // MAP Logic (Using NavUtils)
        // -------------------------------------------------------------------------
        final String mapLocation;
        if (allowedActions.contains(Action.MAP)) {
            mapItem.setVisible(true);

            // Map enabled if: (lat/lon) OR (address) is available
            boolean hasCoordinates = Math.abs(client.lat) > 0.001 && Math.abs(client.lon) > 0.001;
            boolean hasAddress = client.address != null && !client.address.isEmpty();

            // Coordinates win over the address. With lat 45.1 and lon 0.0005, the longitude is
            // within 0.001 of zero, so the address is used, or no location at all if it is empty.
            String geoString = null;
            if (hasCoordinates) {
                // Prioritize coordinates for accuracy
                geoString = client.lat + "," + client.lon + "(" + client.name + ")";
            } else if (hasAddress) {
                // Fallback to address string
                geoString = client.address;
            }

            // Assigned once in each branch so the click lambda can capture it.
            mapLocation = geoString;
            mapItem.setEnabled(mapLocation != null);

        } else {
            mapItem.setVisible(false);
            mapLocation = null;
        }

        // -------------------------------------------------------------------------
        // Click Listener
        // -------------------------------------------------------------------------
        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();

            if (itemId == R.id.action_call) {
                // Only reachable when the entry is enabled, so the phone is non-blank here. It is
                // passed untrimmed.
                NavUtils.callClient(context, client.phone); // Pass raw string to NavUtils
                return true;
            }

            if (itemId == R.id.action_map) {
                // Show on map
                NavUtils.showOnMap(context, mapLocation);
                return true;
            }

            // Returning false for other items leaves them unhandled by this listener.
            return false;
        });

        ViewUtils.enablePopupIcons(popup);
        popup.show();
    }
}
