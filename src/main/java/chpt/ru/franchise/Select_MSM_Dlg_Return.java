/*
 * Lets the user pick a pack for a return from the JSON array passed in the "MSMS" argument rather
 * than from the database. Each array element is parsed with Gson into a ProductMSM, and the NAME
 * values become the dialog rows. Tapping a row sends its MSMCODE and NAME to the host activity,
 * which must implement OnReturnMSMSelectedListener or attaching fails with ClassCastException.
 */
package chpt.ru.franchise;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import chpt.ru.franchise.models.ProductMSM;
import chpt.ru.franchise.utility.PTI_BASE;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class Select_MSM_Dlg_Return extends DialogFragment {
    Cursor c;
    PTI_BASE dbase;
    Context ctx;
    String GID;
    OnReturnMSMSelectedListener mCallback;
    /**
     * Kept as a field so the click listener can still index it after onCreateDialog has returned.
     */
    ArrayList<ProductMSM> list;

    // Container Activity must implement this interface
    public interface OnReturnMSMSelectedListener {
        void OnMSMSelected(String PackID, String PackName);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    // Called when the fragment is attached to the activity
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and later the Context overload makes this call, so the version check keeps it
        // to older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Deprecated in API 23
            onAttachToContext(activity);
        }
    }


    public void onAttachToContext(Context context) {
        this.ctx = context;
        try {
            this.mCallback = (OnReturnMSMSelectedListener) this.ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.ctx.toString()
                    + " must implement OnReturnMSMSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        GID = getArguments().getString("GID");
        String MSMS = "";
        Bundle bundle = getArguments();
        Set<String> keys = bundle.keySet();
        // If the MSMS key is absent, MSMS stays "", which JSONArray rejects, so the dialog ends up
        // with no rows.
        for (String key:keys) {
            if (key.equals("MSMS")) {
                MSMS = bundle.getString("MSMS");

            }
        }

        list = new ArrayList<ProductMSM>();
        try {
            // A parse error lands in the catch; elements read before it stay in list and are still
            // shown.
            JSONArray arr = new JSONArray(MSMS);

            for (int i = 0; i < arr.length(); i++)
                list.add(new Gson().fromJson(arr.get(i).toString(), ProductMSM.class));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // items follows the order of list, so the tapped index selects the same element in both.
        String[] items = new String[list.size()];
        for (int i=0; i<list.size(); i++)
            items[i]=list.get(i).NAME;

        AlertDialog.Builder adb = new AlertDialog.Builder(this.ctx)
                .setTitle("Выберите грузовое место")
                .setItems(items,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCallback.OnMSMSelected(list.get(which).MSMCODE, list.get(which).NAME);
                            }
                           });
        return adb.create();
    }
}
