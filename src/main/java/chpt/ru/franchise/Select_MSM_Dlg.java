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
 * Lists the packs stored for GID and hands the chosen id_msm, not the _id, to the host.
 */
public class Select_MSM_Dlg extends DialogFragment {
    Cursor c;
    PTI_BASE dbase;
    Context ctx;
    String GID;
    OnMSMSelectedListener mCallback;

    // Container Activity must implement this interface
    public interface OnMSMSelectedListener {
        void OnMSMSelected(String PackId);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        // The framework also routes this through onAttach(Activity), which skips the work on API
        // 23 and above.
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
            this.mCallback = (OnMSMSelectedListener) this.ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.ctx.toString()
                    + " must implement OnMSMSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        GID = getArguments().getString("GID");

        dbase = new PTI_BASE(this.ctx);
        dbase.open();

        // The cursor backs the list, so it and the database stay open until a row is tapped or the
        // dialog is dismissed.
        c = dbase.getMSMbyID(GID);

        // формируем и возвращаем AlertDialog с Курсором
        AlertDialog.Builder adb = new AlertDialog.Builder(this.ctx)
                .setTitle("Выберите грузовое место")
                .setCursor(c, myClickListener, "name");
        return adb.create();
    }

    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            c.moveToPosition(which);
            // The value is read before the close. Product_Edit then recomputes the price for this
            // pack.
            String PackId = c.getString(c.getColumnIndex("id_msm"));
            c.close();
            dbase.close();
            mCallback.OnMSMSelected(PackId);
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
