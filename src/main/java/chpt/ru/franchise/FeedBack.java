/*
 * Collects a rating for one order and sends it to the server. The order list arrives as a
 * parcelable extra and gets a placeholder at index 0. It then fills a spinner, whose selection
 * stores that order's CODDOC in selected. Three radio groups work as a cascade: the overall rating
 * sets Kach and either shows Send or reveals the department group. The department sets Dep and
 * relabels the reason buttons, and a reason sets Reason and shows Send. Sending checks selected
 * and posts the codes and comment through HttpService.
 */
package chpt.ru.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import chpt.ru.franchise.models.Order;
import chpt.ru.franchise.utility.HttpResponseCallback;
import chpt.ru.franchise.utility.HttpService;

import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBack extends AppCompatActivity {

    /**
     * Index 0 is the placeholder Order, so spinner positions index this list directly.
     */
    ArrayList<Order> orderList;
    Spinner spinner;
    /**
     * CODDOC of the order chosen in the spinner; empty until the spinner reports a selection.
     */
    String selected = "";
    RadioGroup globalSelect;
    RadioGroup groupReasonSelect;
    RadioGroup reasonSelect;
    TextView headReasonSelect;
    RadioButton reason1, reason2, reason3, reason4;
    LinearLayout badReply;
    LinearLayout linReason;
    Button btnSend;
    EditText reasonComment;
    /**
     * The codes are sent as plain numbers: Kach 1 for good and 2 for bad, Dep 1 to 3 by
     * department, Reason 1 to 4. Each keeps its last value until a listener overwrites it, and 0
     * means never chosen.
     */
    int Kach = 0; //оценка-качество
    int Dep = 0; //подразделение
    int Reason = 0; //причина

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        Intent i = getIntent();
        Log.d("FeedBack_QQ", "start activity");
        if (i != null) {
            Log.d("FeedBack_QQ", "i != null");
            if (i.hasExtra("orders")) {
                orderList = i.getParcelableArrayListExtra("orders");
                // The placeholder lets the spinner open on a "no order selected" row at position
                // 0.
                orderList.add(0, new Order()); //заглушка возникновения спинера
            }
            // If the "orders" extra is absent, orderList stays null and initViews finishes the
            // activity after wiring the views.
            if (orderList != null) {
                    Log.d("FeedBack_QQ", "" + orderList.size());
            }
        }
        initViews();
    }

    private void initViews() {
        globalSelect = (RadioGroup) findViewById(R.id.rgGlobal);
        groupReasonSelect = (RadioGroup) findViewById(R.id.radioOverAll);
        reasonSelect = (RadioGroup) findViewById(R.id.radioReasonGroup);
        headReasonSelect = (TextView) findViewById(R.id.tvHeaderReason);
        reason1 = (RadioButton) findViewById(R.id.radioReason1);
        reason2 = (RadioButton) findViewById(R.id.radioReason2);
        reason3 = (RadioButton) findViewById(R.id.radioReason3);
        reason4 = (RadioButton) findViewById(R.id.radioReason4);
        badReply = (LinearLayout) findViewById(R.id.bad_reply_layout);
        linReason = (LinearLayout)findViewById(R.id.linearReason);
        reasonComment = (EditText) findViewById(R.id.etComment);
        btnSend = (Button) findViewById(R.id.buttonSend);
        // проинициализировали
        badReply.setVisibility(View.GONE);
        btnSend.setVisibility(View.GONE);

        globalSelect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbGroupGlobalBad:
                        btnSend.setVisibility(View.GONE);
                        linReason.setVisibility(View.GONE);
                        badReply.setVisibility(View.VISIBLE);
                        // clearCheck calls the department listener with -1, whose default branch
                        // hides linReason. Choosing "bad" again therefore always starts the
                        // cascade from the department step.
                        groupReasonSelect.clearCheck();
                        Kach = 2;
                        break;
                    case R.id.rbGroupGlobalGood:
                        btnSend.setVisibility(View.VISIBLE);
                        badReply.setVisibility(View.GONE);
                        // Falls through into default, which only breaks. A good rating needs no
                        // department or reason, so Send is shown at once.
                        Kach = 1;
                    default:
                        break;
                }
            }
        });

        groupReasonSelect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clearing the reason group calls its listener with -1, which hides Send, so each
                // new department needs a fresh reason.
                reasonSelect.clearCheck();
                switch (checkedId) {
                    case R.id.overAllLogist:
                        reason4.setVisibility(View.VISIBLE);
                        headReasonSelect.setText(R.string.g1head);
                        reason1.setText(R.string.g1reason1);
                        reason2.setText(R.string.g1reason2);
                        reason3.setText(R.string.g1reason3);
                        reason4.setText(R.string.g1reason4);
                        linReason.setVisibility(View.VISIBLE);
                        Dep = 1;
                        break;
                    case R.id.overAllCommun:
                        // This department has three reasons, so the fourth button is hidden; its
                        // label is left as it was.
                        reason4.setVisibility(View.GONE);
                        headReasonSelect.setText(R.string.g2head);
                        reason1.setText(R.string.g2reason1);
                        reason2.setText(R.string.g2reason2);
                        reason3.setText(R.string.g2reason3);
                        linReason.setVisibility(View.VISIBLE);
                        Dep = 2;
                        break;
                    case R.id.overAllQuality:
                        reason4.setVisibility(View.VISIBLE);
                        headReasonSelect.setText(R.string.g3head);
                        reason1.setText(R.string.g3reason1);
                        reason2.setText(R.string.g3reason2);
                        reason3.setText(R.string.g3reason3);
                        reason4.setText(R.string.g3reason4);
                        linReason.setVisibility(View.VISIBLE);
                        Dep = 3;
                        break;
                    default:
                        linReason.setVisibility(View.GONE);
                        break;
                }
            }
        });

        reasonSelect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Controls visibility only; the -1 from clearCheck reaches default and hides Send.
                switch (checkedId ) {
                    case R.id.radioReason1:
                    case R.id.radioReason2:
                    case R.id.radioReason3:
                    case R.id.radioReason4:
                        btnSend.setVisibility(View.VISIBLE);
                        break;
                    default:
                        btnSend.setVisibility(View.GONE);
                }
                // Records the reason code; -1 matches no case, so Reason keeps its previous value.
                switch (checkedId) {
                    case R.id.radioReason1:
                        Reason = 1;
                        break;
                    case R.id.radioReason2:
                        Reason = 2;
                        break;
                    case R.id.radioReason3:
                        Reason = 3;
                        break;
                    case R.id.radioReason4:
                        Reason = 4;
                        break;
                }

            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedBack();
            }
        });

        //если списка заказов нет, то продолжать работать нечего
        if (orderList == null) {
            finish();
            return;
        }

        // Builds the spinner labels in the same order as orderList: position 0 shows the
        // placeholder text and the others show NUMDOC, SKLAD and SUMMA.
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < orderList.size(); i++) {
            if (i != 0) {
                items.add(orderList.get(i).NUMDOC + " (" + orderList.get(i).SKLAD + ") " + "Сумма: " + orderList.get(i).SUMMA);
            } else {
                items.add("< заказ не выбран >");
            }

        }

        spinner = (Spinner) findViewById(R.id.spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_itemlist);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                       long id) {
                // position indexes orderList directly because items was built in parallel with it.
                Order order = orderList.get(position);
                // Position 0 still overwrites selected, with the placeholder's CODDOC.
                if (position != 0) {
                    Log.d("FeedBack_QQ", order.CODDOC + ", Сумма: " + order.SUMMA);
                }
                //записываем CODDOC
                selected = order.CODDOC;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Sends nothing unless an order is chosen: an empty code or "0" shows an error toast and
     * returns.
     */
    private void sendFeedBack() {
        //проверка код заказа
        if (selected.isEmpty() || selected.equals("0")) {
            Toast.makeText(this, R.string.error_order_select, Toast.LENGTH_LONG).show();
            return;
        }
        HttpService http = new HttpService(this);
        // Only success == 1 shows the success toast and closes the screen; otherwise the server's
        // message is shown and the screen stays. requestUrl and type are not read.
        http.sendFeedBack(selected, Kach, Dep, Reason, reasonComment.getText().toString(), new HttpResponseCallback() {
            @Override
            public void onCompleteHttpResponse(String response, String requestUrl, int type) {
                try {
                    // If the body is not JSON or lacks "success", getInt throws and control goes
                    // to the catch. There the generic error is shown and the screen stays open.
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("success") != 1) {
                        Toast.makeText(FeedBack.this, json.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(FeedBack.this, R.string.error, Toast.LENGTH_LONG).show();
                    return;
                }
                //поп-ап окно с подтверждением приема отзыва
                Toast.makeText(FeedBack.this, R.string.feedback_ok, Toast.LENGTH_LONG).show();
                // The screen closes only after a confirmed success, so a failed send keeps every
                // selection for a retry.
                finish();
            }
        });


    }

}
