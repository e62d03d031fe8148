package ixnetra.net.serafah.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import ixnetra.net.serafah.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Rows of a manager's clients (getmeclients rows). Each row's buttons carry in their tags what the
 * screen's onClick handlers read: activate "id@active", device "name@id[@devices]", info the lines
 * joined by "@", report "id@name", rstPass and transfer the id, setMngr/unsetMngr "id@parent_id".
 */
public class MerchantListAdapter extends ArrayAdapter<LinkedHashMap<String, String>> {
    private final int layout;

    /** The adapter reads the rows list itself, so rows added to it show after notifyDataSetChanged. */
    public MerchantListAdapter(Context context, int layout, ArrayList<LinkedHashMap<String, String>> rows, String mode) {
        super(context, layout, rows);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            // Rows are recycled, so every text, tag and visibility below is set on each call;
            // otherwise a reused row would keep the previous client's state.
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        LinkedHashMap<String, String> c = getItem(position);
        String id = c.get("client_id"), name = c.get("full_name"), active = c.get("active"), devices = c.get("devices");
        // Only the string "1" counts as manager or active; null or any other value reads as not.
        boolean manager = "1".equals(c.get("is_manager"));
        ((TextView) row.findViewById(R.id.txtclient)).setText(id + " - " + name + " / " + c.get("trade_name")
                + ("1".equals(active) ? "" : " (موقوف)") + (manager ? " (وكيل)" : ""));
        // ClientsActivity hides the activate button once its request succeeds; a reused row shows it again.
        Button activate = row.findViewById(R.id.btnactivate);
        activate.setVisibility(View.VISIBLE);
        activate.setText("1".equals(active) ? "ايقاف" : "تفعيل");
        // Example: active client 17 gives "17@1". A missing active value is concatenated as
        // "null", giving "17@null".
        activate.setTag(id + "@" + active);
        // The devices part is appended only when non-empty, so the handler finds two or three
        // @-separated parts.
        row.findViewById(R.id.btndevice).setTag(name + "@" + id + (devices == null || devices.isEmpty() ? "" : "@" + devices));
        row.findViewById(R.id.btninfo).setTag("رقم الحساب: " + id + "@الاسم: " + name + "@الاسم التجاري: " + c.get("trade_name")
                + "@الجوال: " + c.get("mobile") + "@اسم الدخول: " + c.get("username"));
        row.findViewById(R.id.btnreport).setTag(id + "@" + name);
        row.findViewById(R.id.btnrstpass).setTag(id);
        row.findViewById(R.id.btntransfer).setTag(id);
        View setManager = row.findViewById(R.id.btnsetmngr), unsetManager = row.findViewById(R.id.btnunsetmngr);
        setManager.setTag(id + "@" + c.get("parent_id"));
        unsetManager.setTag(id + "@" + c.get("parent_id"));
        // Exactly one of the two manager buttons shows: set for a plain client, unset for a
        // manager.
        setManager.setVisibility(manager ? View.GONE : View.VISIBLE);
        unsetManager.setVisibility(manager ? View.VISIBLE : View.GONE);
        return row;
    }
}
