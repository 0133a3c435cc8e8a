/*
 * Builds an order for one consignee on a screen listing the products linked to it, grouped under
 * section headers, and sends the order to the server. onCreate reads the date, contract and
 * consignee, fills the shared products list from the local database through fillData, and attaches
 * the adapter, which renders that same list. Tapping a row opens Product_Edit, and
 * onActivityResult writes the returned amount and pack back into the list. The check menu item
 * works in two presses: the first validates the order and prunes the list, and the second
 * serializes the rows with positive amounts to XML. Task_Send_Order_v2 then sends that XML in a
 * create request followed by a commit request, retrying each while the transport fails.
 */
package chpt.ru.franchise;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import chpt.ru.franchise.models.Product;
import chpt.ru.franchise.utility.DividerItemDecoration;
import chpt.ru.franchise.utility.FixedDatePickerDialog;
import chpt.ru.franchise.utility.HttpService;
import chpt.ru.franchise.utility.OnItemClickListener;
import chpt.ru.franchise.utility.PTI_BASE;
import chpt.ru.franchise.utility.RecyclerItemClickListener;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Receives the consignee chosen in Select_Consignee_Dlg through OnSelected; all methods read and
 * mutate the single products list, and the isWarned and listCleaned flags steer the check/send
 * menu flow.
 */
public class Make_Order_Table extends AppCompatActivity implements Select_Consignee_Dlg.OnConsigneeSelectedListener {

    private static final String TAG = "Make_Order_Table_QQ";
    TextView tvSummary,tvHeader;
    RecyclerViewAdapter boxAdapter;
    RecyclerView lvMain;
    /**
     * Backing list for the adapter: section headers (rows whose GID is "-1") interleaved with
     * product rows; getBox, getSummSelected and getVKI_Weight all derive their results by scanning
     * it.
     */
    ArrayList<Product> products = new ArrayList<>();

    Toolbar toolbar;

    /**
     * _data is the order date text shown as the toolbar subtitle and written as doc_date;
     * consignee_id selects which products fillData loads and is sent as order_consignee.
     */
    String _contract, _data, consignee_id, consignee_name;

    int mode_list;

    PTI_BASE dbase;

    /**
     * Set when the low weight warning is shown and never reset, so the warning can block the check
     * action at most once per screen instance.
     */
    boolean isWarned = false;
    /**
     * True after the first check press replaced the list with only the rows that have amounts;
     * while true the next check press sends the order, and OnSelected resets it.
     */
    boolean listCleaned = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_table);

        // Fixed to portrait, so rotation does not recreate the activity with its in-memory list.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // создаем объект для работы с базой данных
        dbase = new PTI_BASE(this);
        dbase.open();
        Intent i = getIntent();
        mode_list = 1;

        // Saved preferences give the default consignee; extras in the launching intent override
        // them below.
        consignee_name = sp.getString("consignee_name", "");
        consignee_id = sp.getString("consignee_id", "");

        _data = i.getStringExtra("order_date");
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.neworder_date);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle(_data);
        if (i.hasExtra("consignee_id")) {
            consignee_name = i.getStringExtra("consignee_name");
            consignee_id = i.getStringExtra("consignee_id");
        }
        tvHeader = findViewById(R.id.tvInformation);
        tvHeader.setText(consignee_name);
        // Contract id comes only from preferences and is written into the order XML as
        // order_contract.
        _contract = sp.getString("contract_id", "");
        tvSummary = findViewById(R.id.tvSumma);

        // Header taps are consumed here (the listener always returns true), and only a release
        // over the trailing drawable area opens the consignee picker.
        tvHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.d("Franchise_QQ", "onTouch");
                if(event.getAction() == MotionEvent.ACTION_UP ) {
                    //проверяем нажатие на drawableEnd - как на viewview
                    if (event.getRawX() >= (tvHeader.getRight()-tvHeader.getTotalPaddingRight())) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Make_Order_Table.this);
                        boolean isChangeAddrAllowed = sp.getBoolean("changeaddr", false);
                        // Changing the consignee is gated by the "changeaddr" preference, which
                        // defaults to false when absent.
                        if(!isChangeAddrAllowed) {
                            Toast.makeText(Make_Order_Table.this,R.string.changeaddr_notallowed,Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String contragent_id = sp.getString("contragent_id", "");
                        // Without a saved contragent id nothing opens and no message is shown;
                        // when the dialog opens, its choice arrives through OnSelected.
                        if(!contragent_id.isEmpty()) {
                            FragmentManager manager = getFragmentManager();
                            Select_Consignee_Dlg mDialog = new Select_Consignee_Dlg();
                            Bundle args = new Bundle(1);
                            args.putString("GID",contragent_id);
                            mDialog.setArguments(args);
                            mDialog.show(manager, "dialog");
                        }
                    }
                }
                return true;
            }
        });

        Log.d("Franchise_QQ", "Оформляем заявку, от " + _data + ", Грузополучатель: " + consignee_name);

        // Fills products before the adapter is created so the first layout already shows the
        // consignee's rows.
        fillData(consignee_id);

        // заполняем адаптер
        Log.d("Franchise_QQ", "Size of product, records = " + Integer.toString(products.size()));
        boxAdapter = new RecyclerViewAdapter();
        Log.d("Franchise_QQ", "Size of Product_Adapter, records = " + Integer.toString(boxAdapter.getItemCount()));
        lvMain = findViewById(R.id.lvMain);
        lvMain.setAdapter(boxAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        lvMain.setLayoutManager(mLayoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        lvMain.setItemAnimator(itemAnimator);

        //если версия андроида 5 и выше - добавляем разделители
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){lvMain.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.divider), true, true));}

        // A row tap opens Product_Edit in edit mode with the row's current values and its list
        // position; onActivityResult uses that position to update the same row.
        lvMain.addOnItemTouchListener(new RecyclerItemClickListener(this, lvMain, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Product p = products.get(position);
                // Section headers are not editable, so taps on them are ignored.
                if (p.GID.equals("-1")) return;
                Intent i = new Intent(Make_Order_Table.this, Product_Edit.class);
                i.putExtra("AddNewItem",false);
                i.putExtra("GDS_Name", p.name);
                i.putExtra("GDS_ID", p.GID);
                i.putExtra("PACK_Name", p.pack);
                i.putExtra("PACK_ID", p.pack_id);
                i.putExtra("PRICE", p.price);
                i.putExtra("POSITION", position);
                i.putExtra("Amount", p.Amount);
                i.putExtra("consignee_id", consignee_id);

                startActivityForResult(i, REQ_NewProduct);
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));
        // Hides the summary when no row has an amount yet, or shows totals for amounts already
        // present in the loaded rows.
        UpdateSummary();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // закрываем подключение при выходе
        dbase.close();
    }

    /**
     * Appends to products without clearing it, so callers clear the list first. A header is
     * inserted whenever vidtov differs from the previous row's, which assumes the cursor is
     * ordered by vidtov: rows with vidtov A, A, B yield header A, two products, header B, one
     * product.
     */
    void fillData(String _consignee_id) {

        Cursor cursor = dbase.getLinksConsignee(_consignee_id);
        if(cursor.moveToFirst()){
            int index_gdsid = cursor.getColumnIndex("gdsid");
            int index_name = cursor.getColumnIndex("name");
            int index_ed = cursor.getColumnIndex("ed");
            int index_mml = cursor.getColumnIndex("mml");
            int index_pack = cursor.getColumnIndex("pack");
            int index_pack_id = cursor.getColumnIndex("pack_id");
            int index_price = cursor.getColumnIndex("price");
            int index_vidtov = cursor.getColumnIndex("vidtov");
            // Starting from "-1" makes the first row always open a header unless its own vidtov is
            // "-1".
            String curVidtov = "-1";
            do{
                if(!curVidtov.equals(cursor.getString(index_vidtov))) {
                    // The single-argument Product is used as the group header; the rest of the
                    // class tells headers apart by GID "-1".
                    products.add(new Product(cursor.getString(index_vidtov)));
                    curVidtov = cursor.getString(index_vidtov);
                }
                products.add(new Product(cursor.getString(index_gdsid),cursor.getString(index_name),cursor.getString(index_ed),cursor.getString(index_pack),cursor.getString(index_pack_id),cursor.getString(index_price),cursor.getInt(index_mml)));
            }while(cursor.moveToNext());
        } else
            Log.d("Franchise_QQ","0 rows, consignee = "+_consignee_id);
        // The cursor is closed on both the empty and non-empty paths.
        cursor.close();
    }

    /**
     * Sends only rows with a positive amount, because getBox filters out headers and zero or
     * unparsable amounts; an empty selection shows a message and sends nothing.
     */
    private void clickCreateOrder() {
        if (boxAdapter.getBox().size() == 0) {
            Toast.makeText(this, R.string.error_no_order_items, Toast.LENGTH_LONG).show();
            return;
        }
        //в документ попадают только записи с количеством товара больше 0

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // UTF-8 with standalone set to true; header elements carry their value in a "val"
            // attribute, before the tovars list.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "doc_order");
            serializer.startTag("", "doc_date");
            serializer.attribute("", "val", _data);
            serializer.endTag("", "doc_date");
            serializer.startTag("", "order_contract");
            serializer.attribute("", "val", _contract);
            serializer.endTag("", "order_contract");
            serializer.startTag("", "order_consignee");
            serializer.attribute("", "val", consignee_id);
            serializer.endTag("", "order_consignee");
            serializer.startTag("", "SellFromTU");
            serializer.attribute("", "val", "0");
            serializer.endTag("", "SellFromTU");
            serializer.startTag("", "tovars");

            ArrayList<Product> box = boxAdapter.getBox();
            // Each selected row becomes a tov element with the product GID, the pack id as msm and
            // the amount text exactly as entered as cnt.
            for (Product product : box) {
                serializer.startTag("", "tov");
                serializer.attribute("", "id", product.GID);
                serializer.attribute("", "msm", product.pack_id);
                serializer.attribute("", "cnt", product.Amount);
                serializer.endTag("", "tov");
            }

            serializer.endTag("", "tovars");
            serializer.endTag("", "doc_order");
            serializer.endDocument();
            Log.d("Franchise_QQ", writer.toString());
            // The network exchange runs off the UI thread; its outcome is reported in
            // Task_Send_Order_v2.onPostExecute.
            Task_Send_Order_v2 asyncTask = new Task_Send_Order_v2(this, writer.toString());
            asyncTask.execute();
        } catch (Exception e) {
            Log.d("Franchise_QQ", e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * One request code serves both adding and editing; the AddNewItem extra in the result tells
     * the two apart.
     */
    static final int REQ_NewProduct = 103;

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        Log.d("Franchise_QQ", "onActivityResult - RESULT received!");
        // A result without data, such as when the editor is left without saving, changes nothing.
        if(data==null) return;
        if (resultCode == RESULT_OK) {
            switch (reqCode) {
                case (REQ_NewProduct):
                    // A missing AddNewItem extra defaults to the add path; added products are
                    // appended at the end of the list, after the last section rather than under a
                    // group header.
                    if(data.getBooleanExtra("AddNewItem",true)) {
                        products.add(new Product(data.getStringExtra("GDS_ID"), data.getStringExtra("GDS_NAME"), data.getStringExtra("PACK_NAME"), data.getStringExtra("PACK_NAME"), data.getStringExtra("PACK_ID"), data.getStringExtra("PRICE"), 0, data.getStringExtra("Amount")));
                        boxAdapter.notifyItemInserted(products.size()-1);
                    }else {
                        // The edit path mutates the Product at the position sent when the editor
                        // was opened, so it relies on products not being reordered or pruned in
                        // between.
                        Product currentProduct = products.get(data.getIntExtra("POSITION", -1));
                        currentProduct.Amount = data.getStringExtra("Amount");
                        currentProduct.edizm = data.getStringExtra("PACK_NAME");
                        currentProduct.pack = data.getStringExtra("PACK_NAME");
                        currentProduct.pack_id = data.getStringExtra("PACK_ID");
                        currentProduct.price = data.getStringExtra("PRICE");
                        products.set(data.getIntExtra("POSITION", -1), currentProduct);

                        // Rebinding the row recomputes its sum text and shows or hides its extra
                        // block by the new amount.
                        boxAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
                    }
                    UpdateSummary();
                    break;
            }
        }
    }

    /**
     * Counts rows with positive amounts and, when there are any, shows the count, total sum and,
     * if present, the weight line. For amounts 3 at 10.5 and 1 at 4 it shows "Наименований: 2, на
     * сумму: 35.5".
     */
    public void UpdateSummary() {
        int NumSelected = boxAdapter.getBox().size();
        if(NumSelected==0) tvSummary.setVisibility(View.GONE);else {
            tvSummary.setVisibility(View.VISIBLE);
            String summa = boxAdapter.getSummSelected();
            String Summary = "Наименований: " + Integer.toString(NumSelected) + ", на сумму: " + summa;
            String vki = boxAdapter.getVKI_Weight();
            if (vki != null)
                Summary += "\nЗаказ по ВКИ: " + vki + " кг";
            tvSummary.setText(Summary);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_neworder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Opens the editor in add mode; the new product arrives in onActivityResult.
        if (id == R.id.action_addproduct) {
            Intent i = new Intent(this, Product_Edit.class);
            i.putExtra("AddNewItem",true);
            i.putExtra("consignee_id", consignee_id);
            startActivityForResult(i, REQ_NewProduct);
        }

        // First press: reject an empty order, warn once if the weight is under 15, then prune the
        // list. Second press, with listCleaned true, calls clickCreateOrder.
        if (id == R.id.action_check) {
            if(!listCleaned){
                if (boxAdapter.getBox().size() == 0) {
                    Toast.makeText(this, R.string.error_no_order_items, Toast.LENGTH_LONG).show();
                    return true;
                }

                String vki = boxAdapter.getVKI_Weight();
                // The check runs only before the warning was shown: a weight of "12.5" shows it
                // and stops, and because isWarned is then true the next press skips straight to
                // pruning.
                if (!(isWarned) && (vki != null)) {
                    try {
                        double weight = Double.parseDouble(vki);
                        if (weight < 15) {
                            showVkiWarning(vki);
                            return true;
                        }
                    } catch (NumberFormatException ex) {
                        //реакция не нужна
                    }
                }

                // Replaces the list with only the rows that have positive amounts, dropping
                // headers and empty rows, so the user reviews exactly what will be sent.
                ArrayList<Product> box = boxAdapter.getBox();
                products.clear();
                for (Product product: box)
                    products.add(product);
                boxAdapter.notifyDataSetChanged();
                listCleaned = true;
                Toast.makeText(this, R.string.order_check_items, Toast.LENGTH_LONG).show();
            }
            else
                clickCreateOrder();
        }

        // Opens the picker on tomorrow's date; the chosen date becomes _data in dd.MM.yyyy form,
        // with day and month zero-padded.
        if (id == R.id.action_changedate) {

            // Get tomorrow's date
            final Calendar calendar_c = Calendar.getInstance();
            calendar_c.add(Calendar.DATE,1);
            int mYear = calendar_c.get(Calendar.YEAR);
            int mMonth = calendar_c.get(Calendar.MONTH);
            int mDay = calendar_c.get(Calendar.DAY_OF_MONTH);


            FixedDatePickerDialog datePickerDialog = new FixedDatePickerDialog(Make_Order_Table.this,
                    new FixedDatePickerDialog.FixedOnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                            // The date is applied only when isOkSelected() returns true.
                            if (isOkSelected()) {
                                String mD = "";

                                if (dayOfMonth < 10)
                                    mD = "0" + Integer.toString(dayOfMonth) + ".";
                                else
                                    mD = Integer.toString(dayOfMonth) + ".";

                                // DatePicker months are zero-based: day 5 and monthOfYear 2 give
                                // "05.03." followed by the year.
                                int mM = monthOfYear + 1;
                                if (mM < 10)
                                    mD = mD + "0" + Integer.toString(mM);
                                else
                                    mD = mD + Integer.toString(mM);
                                mD = mD + "." + Integer.toString(year);
                                // Only the date text and subtitle change; the product list is not
                                // reloaded.
                                _data = mD;
                                toolbar.setSubtitle(_data);
                            }
                        }
                    }, mYear, mMonth, mDay, getResources().getString(R.string.action_changedate));

            datePickerDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnSelected(String _consignee_id, String consignee_name) {
        this.consignee_id = _consignee_id;
        this.consignee_name = consignee_name;
        tvHeader.setText(consignee_name);
        //если нажали ГП, а у нас заказ в списке был очищен
        listCleaned = false;
        //если заказ не пустой
        boolean isOrderListNotEmpty = boxAdapter.getBox().size()>0;
        if(isOrderListNotEmpty) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Make_Order_Table.this);
            builder.setTitle(R.string.question)
                    .setMessage(R.string.question_info)
                    .setCancelable(false)
                    .setPositiveButton(R.string.txtYes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    products.clear();
                                    fillData(consignee_id);
                                    boxAdapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.txtNo,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            products.clear();
            fillData(consignee_id);
            boxAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the outer products list directly rather than a copy, so every change to products must
     * be followed by a notify call on this adapter.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        static final int ITEM_VIEW_TYPE = 0; //item
        static final int SECTION_VIEW_TYPE = 1; //section

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //проверяем, какой тип ячейки нам нужен

            // и возвращаем нужный объект ViewHolder
            if (viewType == SECTION_VIEW_TYPE) {
                View view1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.product_item_head, parent, false);

                return new HeaderHolder(view1);
            }

            View view2 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.product_item, parent, false);

            return new ProductHolder(view2);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            Product product = products.get(position);

            // Headers show only the group name, kept in the header Product's name field.
            if (holder.getItemViewType() == SECTION_VIEW_TYPE) {
                ((HeaderHolder) holder).tvCaption.setText(product.name);

            } else {
                ((ProductHolder) holder).GDSNAME.setText(product.name);
                ((ProductHolder) holder).MSMNAME.setText(product.pack);
                ((ProductHolder) holder).PRICE.setText(product.price);
                ((ProductHolder) holder).AMOUNT.setText(product.Amount);
                // Row sum is amount times price; if either text fails to parse, the catch resets
                // the amount, and both the amount and the sum stay 0. Amount "3" with price "10.5"
                // shows "31.50".
                double summa = 0;
                double amount = 0;
                try {
                    amount = Double.parseDouble(product.Amount);
                    summa = amount * Double.parseDouble(product.price);
                } catch (NumberFormatException ex) {
                    amount = 0;
                }
                // Rounds to cents before formatting; Locale.ROOT keeps a dot as decimal separator
                // whatever the device locale.
                summa = Math.round(summa * 100);
                summa = summa / 100;
                ((ProductHolder) holder).SUMMA.setText(String.format(Locale.ROOT, "%.2f", summa));

                // The extra block, which includes the sum, is visible only for rows with a
                // positive amount.
                if (amount > 0)
                    ((ProductHolder) holder).hiddenLinear.setVisibility(View.VISIBLE);
                else
                    ((ProductHolder) holder).hiddenLinear.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        /**
         * A GID of "-1" marks a section header; every other row is a product.
         */
        @Override
        public int getItemViewType(int position) {

            Product item = products.get(position);
            if (!item.GID.equals("-1")) {
                return ITEM_VIEW_TYPE;
            } else {
                return SECTION_VIEW_TYPE;
            }
        }

        /**
         * Returns a new list holding the same Product objects whose amount parses to more than 0;
         * headers, blank and unparsable amounts are excluded, and an all-empty list gives an empty
         * result.
         */
        ArrayList<Product> getBox() {
            ArrayList<Product> _box = new ArrayList<>();
            for (Product p: products) {
                if (p.GID.equals("-1")) continue;
                double _amount = 0;
                try {
                    _amount = Double.parseDouble(p.Amount);
                } catch (NumberFormatException ex) {
                    //уже нулевые стоят
                }

                if (_amount > 0)
                    _box.add(p);
            }
            return _box;
        }

        /**
         * Sums amount times price over all product rows; rows that fail to parse add 0. The total
         * is rounded to cents and printed with Double.toString, so 35.5 shows as "35.5", not
         * "35.50".
         */
        String getSummSelected() {
            double summ = 0;
            for (Product p: products) {
                if (p.GID.equals("-1")) continue;
                double _summ = 0;
                try {
                    _summ = Double.parseDouble(p.Amount) * Double.parseDouble(p.price);
                } catch (NumberFormatException ex) {
                    //уже нулевые стоят
                }
                summ+=_summ;
            }

            summ = Math.round(summ * 100);
            summ = summ / 100;

            return Double.toString(summ);
        }

        @Nullable
        String getVKI_Weight() {
            Log.d(TAG, "getVKI_Weight");
            double weight = 0;
            for (Product p: products) {
                if (p.GID.equals("-1")) continue;

                double amount = 0;
                try {
                    amount = Double.parseDouble(p.Amount);
                } catch (NumberFormatException ex) {
                    //уже нулевые стоят
                }

                if (amount > 0) {

                    Cursor curTovar = dbase.getTovarbyID(p.GID);

                    // The cursor is closed on both branches, and vidtov is read before closing.
                    if(curTovar.moveToFirst()) {
                        //тип товара
                        String strVidTov = curTovar.getString(curTovar.getColumnIndex("vidtov"));
                        curTovar.close();

                        //убираем пробелы в начале
                        while (strVidTov.startsWith(" "))
                            strVidTov = strVidTov.substring(1);

                        Log.d(TAG, "vidtov = "+strVidTov);

                        if ((strVidTov.startsWith("1.")) || (strVidTov.startsWith("2."))|| (strVidTov.startsWith("3.")) || (strVidTov.startsWith("4.")) || (strVidTov.startsWith("5.")) || (strVidTov.startsWith("6.")) || (strVidTov.startsWith("6.1.")) || (strVidTov.startsWith("9."))) {

                            Log.d(TAG, "vidtov ok");
                            try {
                                // A null coefficient adds nothing, and an unparsable one is caught
                                // below and also adds nothing.
                                String weightPerBase = dbase.getCoeffTovarbyID(p.GID, p.pack_id);
                                if (weightPerBase != null)
                                {
                                    double dsumm = amount * Double.parseDouble(weightPerBase);
                                    Log.d(TAG, "dsumm = " + dsumm);
                                    weight += dsumm;
                                }
                            }

                            catch (NumberFormatException ex) {
                                //уже нулевые стоят
                            }
                        }
                    }
                    else
                    {
                        Log.d(TAG, "cursor close - no tovar = ");
                        curTovar.close();
                    }
                }
            }

            // Rounded to two decimals; 10.0 returns "10.0", and a zero total returns null so
            // callers hide the weight line and skip the check.
            if (weight>0) {
                weight = Math.round(weight * 100);
                weight= weight / 100;
                return Double.toString(weight);
            }
            else return null;
        }

    }

    public void showVkiWarning(String vki) {
        // Set before showing so the next check press passes even if the dialog is dismissed
        // without any change to the order.
        isWarned = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(Make_Order_Table.this);
        String _msg = "Заказ по ВКИ составляет " + vki + " кг."+"\n"+"Скорректируйте до 15 кг";
        builder.setTitle(R.string.warning)
                .setMessage(_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.txtOK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alert = builder.create();
        // Not shown while the activity is finishing, since showing a dialog on a finishing
        // activity can fail.
        if (!isFinishing())
            alert.show();
    }

    /**
     * Common base type so the adapter can return either holder from one signature.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the caption view of a section header row.
     */
    static class HeaderHolder extends ViewHolder {

        private TextView tvCaption;

        HeaderHolder(final View view) {
            super(view);
            tvCaption = (TextView) view.findViewById(R.id.tvGroup);
        }
    }

    /**
     * Caches the views of a product row, including the block that is hidden when the amount is
     * zero.
     */
    static class ProductHolder extends ViewHolder {

        private TextView GDSNAME,MSMNAME,PRICE,AMOUNT,SUMMA;
        private LinearLayout hiddenLinear;

        ProductHolder(final View view) {

            super(view);

            hiddenLinear = (LinearLayout) view.findViewById(R.id.linearAdditional);

            GDSNAME = (TextView) view.findViewById(R.id.tvName);
            MSMNAME = (TextView) view.findViewById(R.id.tvEdIzm);
            PRICE = (TextView) view.findViewById(R.id.tvPrice);
            SUMMA = (TextView) view.findViewById(R.id.tvSumma);
            AMOUNT = (TextView) view.findViewById(R.id.etAmount);

        }
    }

    /**
     * Sends the order in two phases: ORDER_CREATE posts the XML and reads the document id from
     * "coddoc", then ORDER_COMMIT posts that id. Each phase repeats after a 10-second countdown
     * while the transport fails, and stops on success, on a server rejection or on cancel.
     */
    private class Task_Send_Order_v2 extends AsyncTask<String, String, String> {

        private static final String TAG_ID = "coddoc";
        private static final String TAG_MESSAGE = "message";
        private static final String TAG_SUCCESS = "success";

        private ProgressDialog pDialog;
        Context mCtx;

        /**
         * Phase outcome: 0 means the request could not be loaded and is retried, 1 means accepted,
         * -1 means the server refused or the reply was unreadable, which ends the phase.
         */
        int successed;

        String xmlOrder;
        String ErrorText;

        /**
         * Written by the cancel button on the UI thread and polled by doInBackground between
         * requests and once per second of the countdown; a request already in progress is not
         * interrupted.
         */
        boolean taskCanceled;

        Task_Send_Order_v2(Context ctx, String xmlOrder) {
            mCtx = ctx;
            this.xmlOrder=xmlOrder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            successed = 0;
            ErrorText = "";

            taskCanceled=false;
            pDialog = new ProgressDialog(mCtx);
            pDialog.setMessage("Передача документа на сервер");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            // Обработчик для кнопки "Отмена"
            pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    taskCanceled=true;
                    // Отмена запроса
                }
            });
            // Maximum of 2 matches the two phases: progress 1 when the commit starts and 2 on
            // success.
            pDialog.setMax(2);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {

            //close progress dialog
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // A cancel at any point is reported as cancelled, even if the server already received
            // the order; otherwise "1" means both phases succeeded.
            if (!taskCanceled)
            {
                if(result.equals("1")) {
                    Toast.makeText(mCtx,"Документ успешно передан на сервер!",Toast.LENGTH_LONG).show();
                    Intent intentBack = new Intent(Make_Order_Table.this, MainActivity.class);
                    // CLEAR_TOP returns to the existing MainActivity and removes this screen from
                    // the back stack.
                    intentBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentBack);
                }else{
                    Toast.makeText(mCtx,"Ошибка - "+ErrorText,Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(mCtx,"Передача документа отменена!",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Progress codes: "0" sending, "1" confirming, "2" success, "-1" waiting before a
            // retry with the remaining seconds in values[1].
            if(values[0].equals("0"))
                pDialog.setMessage("Передача документа на сервер");
            if(values[0].equals("1")) {
                pDialog.setMessage("Подтверждение успешной передачи");
                pDialog.setProgress(1);
            }
            if(values[0].equals("2")) {
                pDialog.setMessage("Успех!");
                pDialog.setProgress(2);
            }
            if(values[0].equals("-1"))
                pDialog.setMessage(("Неудачная передача. Повторная попытка через "+values[1]+" секунд"));
        }

        @Override
        protected String doInBackground(String... args) {

            // Replaced by the server's document id on a successful create; the commit request
            // sends it as "id".
            String orderStr = "0";
            List<NameValuePair> params = new ArrayList<>();

            //параметры для создания документа

            params.add(new BasicNameValuePair("order", xmlOrder));
            params.add(new BasicNameValuePair("command", "ORDER_CREATE"));
            params.add(new BasicNameValuePair("version", "2.06"));
            params.add(new BasicNameValuePair("device", HttpService.android_id));
            params.add(new BasicNameValuePair("phone", MainActivity.phone_number));

            JSONParser jsonParser = new JSONParser();

            do {
                publishProgress("0");

                //отправка запроса

                JSONObject json = jsonParser.makeHttpRequest(HttpService.server("https://orders.example/franchise5.php"), "POST", params);

                // LoadSuccess 0 from the parser means the request itself failed; the phase is
                // retried and the parser's exception text becomes the error.
                if (jsonParser.LoadSuccess == 0) {
                    successed = 0;
                    ErrorText = jsonParser.ExceptionText;
                    Log.d("Franchise_QQ", "successed=0, Error = " + ErrorText);

                } else {
                    successed = 1;

                    //проверка кода ответа
                    Log.d("Franchise_QQ", json.toString());

                    try {
                        int tag_success = json.getInt(TAG_SUCCESS);

                        // Only success 1 yields the id; any other value ends the phase with the
                        // server's message as error text.
                        if (tag_success == 1) {
                            Log.d("Franchise_QQ", "Передача документа успешно завершена");
                            orderStr = json.getString(TAG_ID);
                        } else {
                            Log.d("Franchise_QQ", "Данные не переданы, ответ сервера: " + json.getString(TAG_MESSAGE));
                            successed = -1;
                            ErrorText = json.getString(TAG_MESSAGE);
                        }
                    } catch (JSONException e) {
                        successed = -1;
                        ErrorText = e.toString();
                        Log.d("Franchise_QQ", e.toString());
                    } catch (NullPointerException e) {
                        //нет соединения
                        ErrorText = "Нет связи";
                        successed = -1;
                    }
                }
                // Counts down 10 to 1 with one-second sleeps, publishing each remaining second,
                // and breaks as soon as cancel is seen.
                if ((!taskCanceled) && (successed == 0))
                    for (int i = 10; i >= 1; i--) {
                        publishProgress("-1", Integer.toString(i));
                        sleep(1000);
                        if (taskCanceled) break;
                    }
            } while (!taskCanceled && successed == 0);

            // The commit runs only after a successful create; successed is reset so the commit
            // loop judges its own outcome.
            if (successed == 1 && !taskCanceled) {
                //процедура передачи подверждения
                successed = 0;

                List<NameValuePair> params2 = new ArrayList<>();

                //параметры для подтверждения документа
                params2.add(new BasicNameValuePair("id", orderStr));
                params2.add(new BasicNameValuePair("command", "ORDER_COMMIT"));
                params2.add(new BasicNameValuePair("version", "2.06"));
                params2.add(new BasicNameValuePair("device", HttpService.android_id));
                params2.add(new BasicNameValuePair("phone", MainActivity.phone_number));

                do {
                    //отправка подверждения

                    publishProgress("1");

                    JSONObject json2 = jsonParser.makeHttpRequest(HttpService.server("https://orders.example/franchise5.php"), "POST", params2);

                    if (jsonParser.LoadSuccess == 0) {
                        successed = 0;
                        ErrorText = jsonParser.ExceptionText;
                        Log.d("Franchise_QQ", "successed=0, Error = " + ErrorText);

                    } else {
                        successed = 1;

                        //проверка кода ответа
                        Log.d("Franchise_QQ", json2.toString());

                        try {

                            int tag_success = json2.getInt(TAG_SUCCESS);

                            if (tag_success == 1) {

                                Log.d("Franchise_QQ", "Передача документа успешно завершена");
                            } else {

                                Log.d("Franchise_QQ", "Данные не переданы, ответ сервера: " + json2.getString(TAG_MESSAGE));
                                successed = -1;
                                ErrorText = json2.getString(TAG_MESSAGE);
                            }

                        } catch (JSONException e) {
                            successed = -1;
                            ErrorText = e.toString();
                            Log.d("Franchise_QQ", e.toString());

                        } catch (NullPointerException e) {
                            //нет соединения
                            ErrorText = "Нет связи";

                            successed = 0;
                        }
                    }

                    if ((!taskCanceled) && (successed == 0))
                        for (int i = 10; i >= 1; i--) {
                            publishProgress("-1", Integer.toString(i));
                            sleep(1000);
                            if (taskCanceled) break;
                        }
                } while (!taskCanceled && successed == 0); //повторяем, пока не будет успешная передача или отмена

                // "1" only when the commit succeeded and no cancel was seen; onPostExecute treats
                // anything else as failure.
                if (successed == 1 && !taskCanceled) {
                    return "1";
                }
                return "0";
            }
            return "0";
        }
        /**
         * Sleeps for the countdown; an interruption only logs and ends that wait early.
         */
        private void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
