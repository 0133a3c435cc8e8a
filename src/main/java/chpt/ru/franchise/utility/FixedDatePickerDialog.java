/*
 * A DatePickerDialog that tells its listener whether the positive button was the one pressed. The
 * constructor sets both buttons to route clicks to this dialog's onClick. onClick records the
 * choice on the listener and then passes the click on to DatePickerDialog. A listener's onDateSet
 * can therefore check isOkSelected to tell a confirmed choice from any other call.
 */
package chpt.ru.franchise.utility;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

public class FixedDatePickerDialog extends DatePickerDialog {
    private final FixedOnDateSetListener fixedCallback;

    public FixedDatePickerDialog(Context context,
                                 FixedOnDateSetListener callBack,
                                 int year,
                                 int monthOfYear,
                                 int dayOfMonth,
                                 String title) {
       super(context, callBack, year, monthOfYear, dayOfMonth);
        this.fixedCallback = callBack;
        // Registering this dialog as the handler for both buttons makes every button click pass
        // through onClick below.
        setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", this);
        setButton(DialogInterface.BUTTON_POSITIVE, "Выбрать", this);
        this.setTitle(title);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fixedCallback.setOkSelected(true);
        } else {
            fixedCallback.setOkSelected(false);
        }
        // The flag is set before super.onClick, so it is already current if that call reaches
        // onDateSet.
        super.onClick(dialog, which);
    }

    abstract static public class FixedOnDateSetListener implements DatePickerDialog.OnDateSetListener {

        /**
         * Starts false, so it reads false until a button click has gone through onClick.
         */
        private boolean okSelected = false;

        public void setOkSelected(boolean okSelectedValue) {
            okSelected = okSelectedValue;
        }

        public boolean isOkSelected() {
            return okSelected;
        }

        @Override
        abstract public void onDateSet(DatePicker view, int year, int month, int dayOfMonth);
    }
}
