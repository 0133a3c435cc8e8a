/*
 * Lets the user find an earlier delivery document by its number and date, set return quantities
 * for its lines, and send a return request to the server. The search action calls
 * HttpService.getRN. The JSON reply gives the document code kept in coddoc, the lines that
 * initRecyclerView turns into ProductReturn rows using local database lookups, and the unit
 * records kept in msms. Tapping a row opens Product_Edit with request code 103, and
 * onActivityResult writes the chosen amount, pack and price back into products. The done action is
 * enabled by a successful search; it asks for confirmation, builds an XML order from the rows with
 * a positive amount, and hands it to Task_Send_Order_v2, which posts the order and then a commit,
 * retrying while no reply arrives.
 */
package chpt.ru.franchise;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import chpt.ru.franchise.models.OrderLineReturn;
import chpt.ru.franchise.models.ProductMSM;
import chpt.ru.franchise.models.ProductReturn;
import chpt.ru.franchise.utility.DividerItemDecoration;
import chpt.ru.franchise.utility.FixedDatePickerDialog;
import chpt.ru.franchise.utility.HttpResponseCallback;
import chpt.ru.franchise.utility.HttpService;
import chpt.ru.franchise.utility.OnItemClickListener;
import chpt.ru.franchise.utility.PTI_BASE;
import chpt.ru.franchise.utility.RecyclerItemClickListener;

import com.google.gson.Gson;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class ReturnOrderActivity extends AppCompatActivity {
    RecyclerView rvList;
    private static final String TAG = "ReturnOrderActivity";
    Toolbar toolbar;
    /**
     * Date of the return request. It starts from the "order_date" extra, can be replaced through
     * the change-date menu, is shown as the toolbar subtitle, and is written as the doc_date
     * element of the XML.
     */
    String _data;
    /**
     * Menu item captured in onCreateOptionsMenu. The search callback enables it and makes it
     * visible, and checks it for null because the menu may not exist yet.
     */
    MenuItem done;
    /**
     * Date of the document being searched for. It starts at yesterday, is read and updated by
     * RunDateSelection, and is formatted into dateNakl by UpdateDateTextView.
     */
    Calendar current_date;
    TextView tvData;
    EditText etNumNakl;
    PTI_BASE dbase;
    String dateNakl = ""; // данные с календаря
    String numNakl = ""; // номер накладной
    /**
     * Holds the "success" value of the last successful search reply and is sent as the coddoc
     * element; it stays empty until a search succeeds.
     */
    String coddoc = "";
    /**
     * Rows shown in the list, indexed by adapter position. initRecyclerView replaces them,
     * onActivityResult updates them in place, and getBox filters them for sending.
     */
    ArrayList<ProductReturn> products = new ArrayList<>();
    /**
     * Unit records for every line of the last found document; a row tap filters them by goods code
     * before passing them to the editor.
     */
    ArrayList<ProductMSM> msms = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_order);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        tvData = (TextView) findViewById(R.id.tvDate);
        etNumNakl = (EditText) findViewById(R.id.etNumNakl);
        rvList = (RecyclerView) findViewById(R.id.rvMain);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvList.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        rvList.setItemAnimator(itemAnimator);
        rvList.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this, R.drawable.divider), false, false));

        current_date = Calendar.getInstance();
        // Yesterday is the default, so the calendar button opens on the day before today. tvData
        // and dateNakl stay empty until the user confirms a date, and until then search refuses to
        // run.
        current_date.add(Calendar.DATE, -1);

        Intent intent = getIntent();
        _data = intent.getStringExtra("order_date");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.returnorder_date);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle(_data);

        ImageButton calendar_button = (ImageButton) findViewById(R.id.Calendar);
        calendar_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RunDateSelection();
            }
        });

        // The database stays open for the life of the activity because initRecyclerView queries it
        // on every search; onDestroy closes it.
        dbase = new PTI_BASE(this);
        dbase.open();

        rvList.addOnItemTouchListener(new RecyclerItemClickListener(this, rvList,
            new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int i) {
                    ProductReturn prod = products.get(i);

                    // A row whose GID is "-1" is not editable, so the tap is ignored.
                    if (prod.GID.equals("-1")) return;

                    Intent intent = new Intent(ReturnOrderActivity.this, Product_Edit.class);

                    intent.putExtra("ReturnItem", false);
                    intent.putExtra("GDS_Name", prod.name);
                    intent.putExtra("GDS_ID", prod.GID);
                    intent.putExtra("PACK_Name", prod.pack);
                    intent.putExtra("PACK_ID", prod.pack_id);
                    intent.putExtra("PRICE", prod.price);
                    // POSITION is the key onActivityResult uses to find the row to update, so it
                    // must be the index into products.
                    intent.putExtra("POSITION", i);
                    // The current return amount is passed along, so the editor receives what the
                    // user entered before.
                    intent.putExtra("Amount", prod.xAmount);
                    // Only the unit records whose GDSCODE equals this row's GID are sent,
                    // serialized with Gson as a JSON string under "MSMS".
                    ArrayList<ProductMSM> msmsarr = new ArrayList<>();
                    for (int ii = 0; ii < msms.size(); ii++) {
                        if (msms.get(ii).GDSCODE.equals(prod.GID))
                            msmsarr.add(msms.get(ii));
                    }
                    Gson gson = new Gson();
                    String msmarr = gson.toJson(msmsarr);
                    intent.putExtra("MSMS", msmarr);

                    // Request code 103 must match the check in onActivityResult, or the editor's
                    // result is dropped.
                    startActivityForResult(intent, 103);
                }

                @Override
                public void onLongItemClick(View view, int position) {

                }
            }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_returnorder, menu);
        // The reference is kept so the asynchronous search callback can enable this item after the
        // menu has been built.
        done = menu.findItem(R.id.action_doc);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_changedate) {
            Calendar calendar = Calendar.getInstance();
            // This picker always opens on yesterday, whatever _data currently holds.
            calendar.add(Calendar.DATE, -1);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            FixedDatePickerDialog.FixedOnDateSetListener listener = new FixedDatePickerDialog.FixedOnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Only a confirmed choice changes the date; any other close of the dialog
                    // leaves _data as it was.
                    if (!isOkSelected()) return;

                    // Builds dd.MM.yyyy with zero padding. For example, day 5 and zero-based month
                    // 2 give "05.03." followed by the year.
                    String ddata = "";
                    if (day < 10)
                        ddata += "0" + Integer.toString(day) + ".";
                    else
                        ddata += Integer.toString(day) + ".";
                    // DatePicker months are zero-based, so one is added before formatting.
                    int _month = month + 1;
                    if (_month < 10)
                        ddata += "0" + Integer.toString(_month);
                    else
                        ddata += Integer.toString(_month);
                    ddata += ".";
                    ddata += Integer.toString(year);

                    // Only the request date changes here; dateNakl, which is used for searching,
                    // stays untouched.
                    _data = ddata;
                    toolbar.setSubtitle(_data);
                }
            };
            FixedDatePickerDialog dialog = new FixedDatePickerDialog(this, listener, year, month, day, getResources().getString(R.string.action_changedate));
            dialog.show();
            return true;
        }

        // Search needs both a date chosen through the calendar button (dateNakl) and a typed
        // document number. A missing value shows a toast and consumes the event by returning true.
        if(id == R.id.action_search) {
            if(etNumNakl != null) {
                numNakl = etNumNakl.getText().toString();

                if(TextUtils.isEmpty(dateNakl)) {
                    Toast.makeText(ReturnOrderActivity.this,"Введите дату накладной!",Toast.LENGTH_LONG).show();
                    return true;
                }

                if(TextUtils.isEmpty(numNakl)) {
                    Toast.makeText(ReturnOrderActivity.this,"Введите номер накладной!",Toast.LENGTH_LONG).show();
                    return true;
                }

                searchNaklProcess(numNakl, dateNakl);
            }
        }

        // Sending always goes through a confirmation dialog first.
        if (id == R.id.action_doc) {
            SendDocumentReturnConfirm();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. OK dismisses the dialog and
     * then builds and sends the XML.
     */
    private void SendDocumentReturnConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Подтверждение")
                .setMessage("Отправить заявку на возврат на сервер?")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();

                        SendDocumentReturn();
                    }
                }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the picker on current_date. On confirmation it stores the picked day and calls
     * UpdateDateTextView, which also fills dateNakl.
     */
    public void RunDateSelection() {
        int mYear = current_date.get(Calendar.YEAR);
        int mMonth = current_date.get(Calendar.MONTH);
        int mDay = current_date.get(Calendar.DAY_OF_MONTH);

        FixedDatePickerDialog.FixedOnDateSetListener listener = new FixedDatePickerDialog.FixedOnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int myear, int mmonth, int mday) {
                if (!isOkSelected()) return;

                current_date.set(myear, mmonth, mday);
                UpdateDateTextView();
            }
        };
        FixedDatePickerDialog dialog = new FixedDatePickerDialog(this, listener, mYear, mMonth, mDay, "Выберите дату накладной");
        dialog.show();
    }

    /**
     * Formats current_date as dd.MM.yyyy, the same way the change-date listener does. It stores
     * the result in dateNakl for the search request and shows it in tvData.
     */
    private void UpdateDateTextView() {
        String ddata = "";
        if (current_date.get(Calendar.DATE) < 10)
            ddata += "0" + Integer.toString(current_date.get(Calendar.DATE)) + ".";
        else
            ddata += Integer.toString(current_date.get(Calendar.DATE)) + ".";
        if (current_date.get(Calendar.MONTH) + 1 < 10)
            ddata += "0" + Integer.toString(current_date.get(Calendar.MONTH) + 1);
        else
            ddata += Integer.toString(current_date.get(Calendar.MONTH) + 1);
        ddata += ".";
        ddata += Integer.toString(current_date.get(Calendar.YEAR));
        dateNakl = ddata;
        tvData.setText(ddata);
    }

    /**
     * Asks the server for the document and, on a valid reply, replaces coddoc, msms and the list.
     * Error codes and malformed replies only show a dialog.
     */
    private void searchNaklProcess(String numNakl, String dateNakl) {
        HttpService httpService = new HttpService(this);

        httpService.getRN(numNakl, dateNakl, new HttpResponseCallback() {
            @Override
            public void onCompleteHttpResponse(String response, String requestUrl, int type) {
                Log.d("ReturnOrderActivity",response);

                try {
                    JSONObject json = new JSONObject(response);
                    // The "success" field carries the document code. The value -100 means more
                    // than one document matched, and -101 means none matched; both stop processing
                    // before any state changes.
                    String mcoddoc = json.getString("success");
                    if(mcoddoc.equals("-100")) {
                        showErrorDialog("В выборке более одного документа, укажите номер документа точнее.");
                        return;
                    }
                    if(mcoddoc.equals("-101")) {
                        showErrorDialog("Нет соответствующего документа.");
                        return;
                    }

                    ArrayList<OrderLineReturn> lines = new ArrayList<>();
                    // Each element of "orderitems" becomes an OrderLineReturn through Gson. A
                    // missing array throws JSONException and ends in the error dialog.
                    JSONArray jlines = json.getJSONArray("orderitems");
                    for(int i=0; i < jlines.length(); i++) {
                        Gson gson = new Gson();
                        OrderLineReturn obj = gson.fromJson(jlines.get(i).toString(), OrderLineReturn.class);
                        lines.add(obj);
                    }

                    ArrayList<ProductMSM> docmsms = new ArrayList<>();
                    // Each element of "ordermsm" becomes a ProductMSM in the same way.
                    JSONArray jmsmlines = json.getJSONArray("ordermsm");
                    for(int i=0;i < jmsmlines.length(); i++) {
                        Gson gson = new Gson();
                        ProductMSM msm = gson.fromJson(jmsmlines.get(i).toString(), ProductMSM.class);
                        docmsms.add(msm);
                    }
                    // здесь мы знаем coddoc и его строки
                    coddoc = mcoddoc;
                    // Shared state is replaced only after both arrays have parsed, so a failed
                    // reply keeps the previous document.
                    msms = docmsms;
                    initRecyclerView(lines);

                    // The menu may not have been created yet, hence the null check.
                    if(done != null) {
                        done.setEnabled(true);
                        done.setVisible(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any JSON problem in the reply, including a missing "success" field, is
                    // reported as an invalid server response.
                    showErrorDialog("Неверный ответ сервера.");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        dbase.close();
        super.onDestroy();
    }

    /**
     * Shows a modal, non-cancelable error dialog whose OK button only dismisses it.
     */
    private void showErrorDialog(String errtext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error)
                .setMessage(errtext)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds products from the server lines. For each line it looks up the unit name and the
     * goods name in the local database. A line whose goods code has no local row is dropped, so
     * the list can be shorter than lines, and positions follow products rather than lines.
     */
    private void initRecyclerView(ArrayList<OrderLineReturn> lines) {
        products.clear();

        for(int i=0; i<lines.size();i++) {
            String msm_name = dbase.getMSMTovarbyID(lines.get(i).GDSCODE, lines.get(i).MSMCODE);
            Log.d("ReturnOrderActivity", msm_name);

            Cursor cursor = dbase.getTovarbyID(lines.get(i).GDSCODE);
            if(cursor.moveToFirst()) {
                products.add(new ProductReturn(lines.get(i).GDSCODE, cursor.getString(cursor.getColumnIndex("name")), msm_name, msm_name, lines.get(i).MSMCODE, "0.00", 0, lines.get(i).AMOUNT));
            }
            // The cursor is closed for each line, whether or not it returned a row.
            cursor.close();
        }

        // A new adapter is attached on each search; it reads products directly, so no data is
        // copied into it.
        RecyclerView.Adapter adapter = new RecyclerViewAdapter();
        rvList.setAdapter(adapter);
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Every row is built with the product_item_return layout as a ProductHolder, which is
            // why onBindViewHolder can cast without checking.
            return new ProductHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item_return, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            final ProductReturn prod = products.get(position);
            ProductHolder prodHolder = (ProductHolder) holder;
            prodHolder.GDSNAME.setText(prod.name);
            // Shows the document quantity together with the row's edizm text.
            prodHolder.AMOUNT.setText(prod.Amount+" ("+prod.edizm+")");

            // расчет
            double xamount = 0;
            // An empty or non-numeric xAmount counts as zero.
            try {
                if(!TextUtils.isEmpty(prod.xAmount))
                    xamount = Double.parseDouble(prod.xAmount);
            } catch (NumberFormatException e) {
                xamount = 0;
            }

            // The extra section appears only for a positive return amount and shows that amount
            // with the chosen pack name xPack. For example, "2" is shown, while "0" or "" hides
            // the section.
            if(xamount > 0) {
                prodHolder.hiddenLinear.setVisibility(View.VISIBLE);
                prodHolder.etAmountBack.setText(prod.xAmount + " (" + prod.xPack + ")");
            } else {
                prodHolder.hiddenLinear.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }

    /**
     * Caches the row's views once per holder so binding does not search the view tree again.
     */
    static class ProductHolder extends ViewHolder {

        private LinearLayout hiddenLinear;
        private TextView GDSNAME;
        private TextView MSMNAME;
        private TextView AMOUNT;
        private TextView etAmountBack;
        private TextView PRICE;

        ProductHolder(View itemView) {
            super(itemView);

            hiddenLinear = (LinearLayout) itemView.findViewById(R.id.linearAdditional2);
            GDSNAME = (TextView) itemView.findViewById(R.id.tvName);
            MSMNAME = (TextView) itemView.findViewById(R.id.tvEdIzm);
            AMOUNT = (TextView) itemView.findViewById(R.id.etAmount);
            etAmountBack = (TextView) itemView.findViewById(R.id.etAmountBack);
        }
    }

    /**
     * Common base type the adapter is declared with; it adds nothing to RecyclerView.ViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Collects the rows to send: those whose xAmount parses to a positive number. For example,
     * "1.5" is included, while "0" and "abc" are left out.
     */
    ArrayList<ProductReturn> getBox() {
        ArrayList<ProductReturn> order = new ArrayList<>();

        for(ProductReturn prod : products) {
            double xamount = 0;

            try {
                xamount = Double.parseDouble(prod.xAmount);
            } catch(NumberFormatException e) {
                xamount = 0;
            }
            if(xamount > 0) {
                order.add(prod);
            }
        }

        return order;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Franchise_QQ", "onActivityResult - RESULT received!");
        // An editor that returns no Intent leaves the list unchanged.
        if (data == null)
            return;

        if ((resultCode == RESULT_OK) && (requestCode == 103)) {
            // The row is found by the POSITION the editor echoes back, and its return amount, pack
            // name, pack id and price are overwritten with the editor's values.
            ProductReturn product = products.get(data.getIntExtra("POSITION", -1));
            product.xAmount = data.getStringExtra("Amount");
            product.xPack = data.getStringExtra("PACK_NAME");
            product.xPackID = data.getStringExtra("PACK_ID");
            product.price = data.getStringExtra("PRICE");

            products.set(data.getIntExtra("POSITION", -1), product);
            // Only the changed row is rebound, which re-evaluates whether its return section is
            // visible.
            rvList.getAdapter().notifyItemChanged(data.getIntExtra("POSITION", 0));
        }
    }

    private void SendDocumentReturn() {
        ArrayList<ProductReturn> order = getBox();

        // Nothing is sent when no row has a positive amount; a toast explains why.
        if(order.size() == 0) {
            Toast.makeText(this, R.string.error_no_order_items, Toast.LENGTH_LONG).show();
            return;
        }

        // Builds doc_order with doc_date (val=_data), coddoc (val=coddoc) and a tovars list that
        // has one tov per selected row. Each tov carries the goods id, the pack id chosen in the
        // editor, and the amount as attributes.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Declares UTF-8 encoding and standalone="yes".
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "doc_order");
            {
                serializer.startTag("", "doc_date");
                serializer.attribute("", "val", _data);
                serializer.endTag("", "doc_date");
                serializer.startTag("", "coddoc");
                serializer.attribute("", "val", coddoc);
                serializer.endTag("", "coddoc");
                serializer.startTag("", "tovars");
                for (ProductReturn p : order) {
                    serializer.startTag("", "tov");
                    serializer.attribute("", "id", p.GID);
                    serializer.attribute("", "msm", p.xPackID);
                    serializer.attribute("", "cnt", p.xAmount);
                    serializer.endTag("", "tov");
                }
                serializer.endTag("", "tovars");
            }
            serializer.endTag("", "doc_order");
            serializer.endDocument();
            Log.d("Franchise_QQ", writer.toString());

            // The finished XML string is handed to the background task, which does all network
            // work off the UI thread.
            new Task_Send_Order_v2(this, writer.toString()).execute();
        } catch (Exception e) {
            Log.d("Franchise_QQ", e.toString());
            // Any serializer error is logged and rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the return in two phases: the order is posted with command ORDER_RETURN, and then the
     * id the server returns is posted with ORDER_RETURN_COMMIT. Each phase repeats after a
     * ten-second countdown while no reply is received.
     */
    private class Task_Send_Order_v2 extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;

        Context mCtx;
        /**
         * Set by the dialog's Cancel button on the UI thread and polled by the background loops. A
         * request already in flight still runs to completion.
         */
        boolean taskCanceled;
        String xmlOrder;
        /**
         * Phase status: 0 means no reply (retry), 1 means accepted, and -1 means rejected or an
         * unusable reply (stop).
         */
        int successed;
        /**
         * Text shown in the failure toast after the task ends.
         */
        String ErrorText;

        private static final String TAG_SUCCESS = "success";
        private static final String TAG_MESSAGE = "message";
        private static final String TAG_ID = "coddoc";

        Task_Send_Order_v2(Context ctx, String xml) {
            mCtx = ctx;
            xmlOrder = xml;
        }

        /**
         * Перед началом фонового потока Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // State is reset here because each send creates a new task.
            successed = 0;
            ErrorText = "";
            taskCanceled = false;

            pDialog = new ProgressDialog(mCtx);
            pDialog.setMessage("Передача документа на сервер");
            pDialog.setIndeterminate(false);
            // Back and outside touches cannot close the dialog, so Cancel is the only way to stop,
            // and it works only through taskCanceled.
            pDialog.setCancelable(false);
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            taskCanceled = true;
                        }
                    });
            // Two steps, matching the two phases; onProgressUpdate sets 1 for the commit phase.
            pDialog.setMax(2);
            pDialog.setProgress(0);
            pDialog.show();
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {
            if ((pDialog != null) && pDialog.isShowing())
                pDialog.dismiss();

            // A cancel takes precedence over any result.
            if (!taskCanceled) {
                // The result is "1" only when both phases were accepted.
                if (result.equals("1")) {
                    Toast.makeText(mCtx, "Документ успешно передан на сервер!", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(ReturnOrderActivity.this, MainActivity.class);
                    // With CLEAR_TOP, if MainActivity is already in the task, the activities above
                    // it, including this one, are finished.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Toast.makeText(mCtx, "Ошибка - " + ErrorText, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mCtx, "Передача документа отменена!", Toast.LENGTH_LONG).show();
            }
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            // Progress codes: "0" means sending, "1" means confirming, "2" means success, and "-1"
            // means waiting to retry, with the seconds left in progress[1].
            if (progress[0].equals("0")) {
                pDialog.setMessage("Передача документа на сервер");
            }
            if (progress[0].equals("1")) {
                pDialog.setMessage("Подтверждение успешной передачи");
                pDialog.setProgress(1);
            }
            if (progress[0].equals("2")) {
                pDialog.setMessage("Успех!");
                pDialog.setProgress(2);
            }
            if (progress[0].equals("-1")) {
                pDialog.setMessage("Неудачная передача. Повторная попытка через " + progress[1] + " секунд");
            }
        }

        /**
         * Отправка документа и подтверждение, с повтором при отсутствии связи
         * */
        protected String doInBackground(String... args) {
            // Stays "0" unless both phases succeed without a cancel.
            String rc = "0";
            // Document id assigned by the server in the first phase and sent in the commit.
            String mcoddoc = "0";

            JSONObject jsonObj;

            // JSON parser class
            JSONParser jsonParser = new JSONParser();

            List<NameValuePair> params  = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("order", xmlOrder));
            params.add(new BasicNameValuePair("command", "ORDER_RETURN"));
            params.add(new BasicNameValuePair("version", "2.06"));
            params.add(new BasicNameValuePair("device", HttpService.android_id));
            params.add(new BasicNameValuePair("phone", MainActivity.phone_number));

            // getting JSON string from URL
            do {
                // First phase: post the order until a reply arrives, the server rejects it, or the
                // user cancels.
                publishProgress("0");
                jsonObj = jsonParser.makeHttpRequest(HttpService.server("http://lk.franchise-host.example/franchise5.php"), "POST", params);
                // LoadSuccess 0 means no reply was obtained, which is the only case that loops
                // again.
                if(jsonParser.LoadSuccess == 0) {
                    successed = 0;
                    ErrorText = jsonParser.ExceptionText;
                    Log.d("Franchise_QQ","successed=0, Error = " + ErrorText);
                } else {
                    successed = 1;
                    Log.d("Franchise_QQ",jsonObj.toString());

                    try {
                        // An accepted reply carries the document id under "coddoc"; any other
                        // value stops with the server's message.
                        if(jsonObj.getInt(TAG_SUCCESS) == 1) {
                            Log.d("Franchise_QQ","Передача документа успешно завершена");
                            mcoddoc = jsonObj.getString(TAG_ID);
                        } else {
                            Log.d("Franchise_QQ","Данные не переданы, ответ сервера: "+jsonObj.getString(TAG_MESSAGE));
                            successed = -1;
                            ErrorText = jsonObj.getString(TAG_MESSAGE);
                        }
                    } catch (JSONException ex) {
                        successed = -1;
                        ErrorText = ex.toString();
                        Log.d("Franchise_QQ", ex.toString());
                    } catch (NullPointerException ex) {
                        ErrorText = "Нет связи";
                        successed = -1;
                    }
                }
                // Counts down from 10 to 1, one second per step, checking for a cancel after each
                // step. For example, a cancel with 4 seconds left breaks out at once and the loop
                // condition then exits.
                if ( !(taskCanceled) && (successed == 0) ) {
                    for (int i=10; i>=1; i--) {
                        publishProgress("-1", Integer.toString(i));
                        sleep(1000);
                        if (taskCanceled) break;
                    }
                }
            } while ( !(taskCanceled) && (successed == 0) );

            // The commit runs only after the order was accepted; successed is reset so the commit
            // loop starts from "no reply".
            if ( (successed == 1) && !(taskCanceled) ) {
                successed = 0;

                List<NameValuePair> params2  = new ArrayList<NameValuePair>();
                // The commit refers to the id returned by the first phase.
                params2.add(new BasicNameValuePair("id", mcoddoc));
                params2.add(new BasicNameValuePair("command", "ORDER_RETURN_COMMIT"));
                params2.add(new BasicNameValuePair("version", "2.06"));
                params2.add(new BasicNameValuePair("device", HttpService.android_id));
                params2.add(new BasicNameValuePair("phone", MainActivity.phone_number));

                do {
                    publishProgress("1");
                    jsonObj = jsonParser.makeHttpRequest(HttpService.server("http://lk.franchise-host.example/franchise5.php"), "POST", params2);
                    if (jsonParser.LoadSuccess == 0) {
                        successed = 0;
                        ErrorText =  jsonParser.ExceptionText;
                        Log.d("Franchise_QQ", "successed=0, Error = " + ErrorText);
                    } else {
                        successed = 1;
                        Log.d("Franchise_QQ", jsonObj.toString());

                        try {
                            if (jsonObj.getInt(TAG_SUCCESS) == 1) {
                                Log.d("Franchise_QQ","Передача документа успешно завершена");
                            } else {
                                Log.d("Franchise_QQ","Данные не переданы, ответ сервера: "+jsonObj.getString(TAG_MESSAGE));
                                successed = -1;
                                ErrorText = jsonObj.getString(TAG_MESSAGE);
                            }
                        } catch(JSONException ex) {
                            successed = -1;
                            ErrorText = ex.toString();
                            Log.d("Franchise_QQ", ex.toString());
                        } catch (NullPointerException ex) {
                            ErrorText = "Нет связи";
                            // Unlike the first phase, a null reply here is treated as no
                            // connection and retried.
                            successed = 0;
                        }
                    }
                    if ((!taskCanceled) && (successed == 0)) {
                        for (int i=10; i>=1; i--) {
                            publishProgress("-1", Integer.toString(i));
                            sleep(1000);
                            if (taskCanceled) break;
                        }
                    }
                } while ((!taskCanceled) && (successed == 0));

                // Only an accepted commit without a cancel makes the task report success.
                if ((successed == 1) && !(taskCanceled)) rc="1";
            }

            return rc;
        }

        /**
         * Pauses the background thread for the countdown. An interruption is logged and shortens
         * only that step.
         */
        private void sleep(long delay) {
            try{
                Thread.sleep(delay);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }
}
