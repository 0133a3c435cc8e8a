/*
 * Lets the user choose a report period and then opens Report_Activity for it. The range starts as
 * the first of the current month through today. Each calendar button opens a FixedDatePickerDialog
 * seeded from the stored day, month and year; on confirmation it updates those fields and the
 * matching label. The Show button passes both dates as "dd.MM.yyyy" strings in the extras "data1"
 * and "data2" and closes this screen.
 */
package chpt.ru.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import chpt.ru.franchise.utility.FixedDatePickerDialog;

import java.util.Calendar;

public class DateRangeSelect extends AppCompatActivity {

    /**
     * Month fields hold Calendar's zero-based month (0 is January); one is added only when the
     * text is formatted.
     */
    int beg_day, beg_month, beg_year;
    /**
     * Formatted text sent to the report, rewritten together with the int fields whenever a date is
     * confirmed.
     */
    String date_begin, date_end;
    int end_day, end_month, end_year;
    TextView tvBegDate, tvEndDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_range);

        tvBegDate = (TextView) findViewById(R.id.textViewDateBeg);
        tvEndDate = (TextView) findViewById(R.id.textViewDateEnd);

        Calendar calendar = Calendar.getInstance();

        // The start defaults to day 1 of the current month and year.
        beg_day = 1;
        beg_month = calendar.get(Calendar.MONTH);
        beg_year = calendar.get(Calendar.YEAR);

        end_day = calendar.get(Calendar.DATE);
        end_month = calendar.get(Calendar.MONTH);
        end_year = calendar.get(Calendar.YEAR);


        // The +1 turns Calendar's zero-based month into the printed month: on day 5 with MONTH 2,
        // the end string starts "05.03.".
        date_begin = DateToStr(1, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
        date_end = DateToStr(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));

        tvBegDate.setText(date_begin);
        tvEndDate.setText(date_end);

        ImageButton btnDateBeg = (ImageButton) findViewById(R.id.CalendarBeg);
        btnDateBeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeded with the stored start date, so reopening the dialog shows the last
                // choice; the title comes from R.string.recons_start.
                FixedDatePickerDialog calendarPickerDialog = new FixedDatePickerDialog(DateRangeSelect.this, new FixedDatePickerDialog.FixedOnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // The fields change only when isOkSelected() returns true, so dismissing
                        // the dialog keeps the previous start date.
                        if (isOkSelected()) {
                            beg_day = dayOfMonth;
                            beg_month = monthOfYear;
                            beg_year = year;
                            date_begin = DateToStr(beg_day, beg_month + 1, beg_year);
                            tvBegDate.setText(date_begin);
                        }
                    }
                }, beg_year, beg_month, beg_day, getResources().getString(R.string.recons_start)
                );
                calendarPickerDialog.show();
            }
        });

        ImageButton btnDateEnd = (ImageButton) findViewById(R.id.CalendarEnd);
        btnDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start picker, but seeded from and writing to the end fields, with
                // R.string.recons_end as the title.
                FixedDatePickerDialog calendarPickerDialog = new FixedDatePickerDialog(DateRangeSelect.this, new FixedDatePickerDialog.FixedOnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        if (isOkSelected()) {
                            end_day = dayOfMonth;
                            end_month = monthOfYear;
                            end_year = year;
                            date_end = DateToStr(end_day, end_month + 1, end_year);
                            tvEndDate.setText(date_end);
                        }
                    }
                }, end_year, end_month, end_day, getResources().getString(R.string.recons_end)
                );
                calendarPickerDialog.show();
            }
        });

        Button btnShow = (Button) findViewById(R.id.button_show);
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report receives the formatted strings, not the int fields.
                Intent i = new Intent(DateRangeSelect.this, Report_Activity.class);
                i.putExtra("data1", date_begin);
                i.putExtra("data2", date_end);
                startActivity(i);
                // Finishing here removes this screen, so Back from the report does not return to
                // it.
                finish();
            }
        });


    }

    /**
     * Pads day and month to two digits and joins them with dots; the year is not padded. For
     * example, DateToStr(7, 11, 999) gives "07.11.999". The month is expected to be one-based
     * already.
     */
    public String DateToStr(int day, int month, int year) {
        String day_s = "";
        String month_s = "";
        if (day < 10) {
            day_s = "0" + Integer.toString(day) + ".";
        } else {
            day_s = Integer.toString(day) + ".";
        }
        if (month < 10) {
            month_s = "0" + Integer.toString(month);
        } else {
            month_s = Integer.toString(month);
        }
        day_s+=month_s;
        day_s+="." + Integer.toString(year);

        return day_s;
    }
}
