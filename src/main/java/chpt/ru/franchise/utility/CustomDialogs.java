/*
 * Shows and hides a borderless progress dialog, and shows short toasts, for the Context given at
 * construction. The dialog lives in a static field shared by all instances. showProgressDialog
 * does nothing while a dialog is already showing, and hideProgressDialog dismisses it and clears
 * the field. Show and hide should be paired; an exception in either is only printed.
 */
package chpt.ru.franchise.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import chpt.ru.franchise.R;

public class CustomDialogs {

    /**
     * Static, so a hide called on one instance closes a dialog that another instance showed.
     */
    private static Dialog alertDialog;
    private Context mContext;


    public CustomDialogs(Context context) {
        this.mContext = context;
    }

    public void showProgressDialog() {
        try{
            if (alertDialog != null && alertDialog.isShowing())
                return;
            alertDialog = new Dialog(this.mContext);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));

            View view = LayoutInflater.from(this.mContext).inflate(
                    R.layout.progress_dialog_layout, null);

            alertDialog.setContentView(view);
            // Not cancelable, so the back key cannot close it; only hideProgressDialog does.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try{
            if ((alertDialog != null) && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this.mContext, message, Toast.LENGTH_SHORT).show();
   }





}
