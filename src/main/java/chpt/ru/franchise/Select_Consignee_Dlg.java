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

import chpt.ru.franchise.utility.PTI_BASE;

/**
 * Lists the consignees returned for GID and hands the chosen _id and name to the host activity.
 */
public class Select_Consignee_Dlg extends DialogFragment {
    Cursor c;
    PTI_BASE dbase;
    Context ctx;
    String GID;
    OnConsigneeSelectedListener mCallback;

    // Container Activity must implement this interface
    public interface OnConsigneeSelectedListener {
        void OnSelected(String GId, String GNm);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        // On API 23 and above, the framework's onAttach(Context) also calls onAttach(Activity), so
        // that overload skips the work to avoid running it twice.
        super.onAttach(context);
        onAttachToContext(context);
    }

    // Called when the fragment is attached to the activity
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 only this overload is called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Deprecated in API 23
            onAttachToContext(activity);
        }
    }


    public void onAttachToContext(Context context) {
        this.ctx = context;
        try {
            // Fails at attach time with a clear message if the host lacks the listener.
            this.mCallback = (OnConsigneeSelectedListener) this.ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.ctx.toString()
                    + " must implement OnConsigneeSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        GID = getArguments().getString("GID");

        dbase = new PTI_BASE(this.ctx);
        dbase.open();

        // setCursor's adapter needs an _id column. The cursor backs the list, so it and the
        // database stay open until a row is tapped or the dialog is dismissed.
        c = dbase.getConsignees(GID);

        // формируем и возвращаем AlertDialog с Курсором
        AlertDialog.Builder adb = new AlertDialog.Builder(this.ctx)
                .setTitle("Выберите адрес")
                .setCursor(c, myClickListener, "name");
        return adb.create();
    }

    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            c.moveToPosition(which);
            // Both values are read before the cursor closes; the callback runs after the close.
            String GUID = c.getString(c.getColumnIndex("_id"));
            String GNM =  c.getString(c.getColumnIndex("name"));
            c.close();
            dbase.close();
            mCallback.OnSelected(GUID, GNM);
        }
    };

    // Closes the cursor and the database however the dialog goes: a cancel, a recreation, or a
    // row tap, which has closed them already.
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        c.close();
        dbase.close();
    }
}
