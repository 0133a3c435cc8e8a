/*
 * Runs the main screen: it registers and authorizes the device user with the server through
 * HttpService, then shows the orders for one selected date in a RecyclerView. Each order appears
 * as a header row that can be expanded into a body row listing its lines. onCreate builds the
 * views and asks for the phone-state permission. onResume decides between the registration dialog,
 * an authorization request, or loading data. Server replies come back through
 * onCompleteHttpResponse and are dispatched by request type; a successful authorization stores
 * permission flags in SharedPreferences and then triggers the reference check, the header text and
 * the order reload. Three parallel lists (orders, ordersinfo, itemTypes) are indexed by adapter
 * position and must always be changed together; reference data is copied into a local SQLite store
 * through PTI_BASE.
 */
package chpt.ru.franchise;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import chpt.ru.franchise.models.Order;
import chpt.ru.franchise.models.OrderLine;
import chpt.ru.franchise.utility.AutoSizeListView;
import chpt.ru.franchise.utility.DividerItemDecoration;
import chpt.ru.franchise.utility.FixedDatePickerDialog;
import chpt.ru.franchise.utility.HttpResponseCallback;
import chpt.ru.franchise.utility.HttpService;
import chpt.ru.franchise.utility.PTI_BASE;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for three sources: HTTP replies sent with this activity as the callback,
 * the consignee picker dialog (OnSelected), and the navigation drawer (onNavigationItemSelected).
 */
public class MainActivity extends AppCompatActivity implements HttpResponseCallback,
        Select_Consignee_Dlg.OnConsigneeSelectedListener, NavigationView.OnNavigationItemSelectedListener {

    public static final String PROGRAM_VERSION = "2.06";

    public static final String TAG = "Franchise_QQ";

    // Refresh
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    /**
     * Number of days before each month in a non-leap year, indexed by the 0-based Calendar.MONTH.
     * For example, index 2 (March) is 31+28 = 59. Check_Settings adds this value to year*365 and
     * the day of the month to get a comparable day count.
     */
    public final static int[] days_length={0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
    /**
     * Loaded from the "PhoneNumber" preference in onCreate and replaced when the registration
     * dialog is confirmed. Everywhere in this class, an empty value means the registration dialog
     * is shown instead of calling tryAuthorize.
     */
    public static String phone_number;
    //---------

    // JSON node names
    // Private
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "name";
    private static final String TAG_ID_CONTR = "id_contr";


    // JSON node names Server
    public static final String TAG_SUCCESS = "success";
    /**
     * Key of the server's error text; it is shown as a toast when success is not 1 and the branch
     * does not open the authorize dialog.
     */
    public static final String TAG_MESSAGE = "message";

    private static final String TAG_CONSIGNEES = "consignees";
    private static final String TAG_CONTRAGENTS = "contragents";
    private static final String TAG_CONTRACTS = "contracts";
    /**
     * Key of the product array inside the reference reply that import_references walks.
     */
    private static final String TAG_PRODUCTS = "tovars";
    private static final String TAG_GOODS = "goods";

    private static final String TAG_ORDER_ITEMS = "orderitems";

    /**
     * Keys of one product-to-outlet link row in the "goods" array; mml is read with getInt, so a
     * non-numeric value aborts the whole reference import.
     */
    private static final String TAG_GOODS_OutletID = "OutletID";
    private static final String TAG_GOODS_gdsid = "gdsid";
    private static final String TAG_GOODS_price = "price";
    private static final String TAG_GOODS_mml = "mml";
    /**
     * Key of the array in a REQUEST_ORDERS reply; each element is mapped to an Order by Gson.
     */
    private static final String TAG_ORDERS="orders";

    /**
     * Keys of each element of the "orderitems" array in a getOrder reply, read by
     * RecyclerViewHeaderExpand into OrderLine objects.
     */
    private static final String TAG_ORDER_CODDOC = "CODDOC";
    private static final String TAG_ORDER_GDSNAME = "GDSNAME";
    private static final String TAG_ORDER_MSMNAME = "MSMNAME";
    private static final String TAG_ORDER_PRICE = "PRICE";
    private static final String TAG_ORDER_AMOUNT = "AMOUNT";
    private static final String TAG_ORDER_SUMMA = "SUMMA";

    /**
     * Values stored in itemTypes and returned from getItemViewType. A header row shows one Order;
     * a body row shows the lines of the header directly above it.
     */
    public static final int ITEMTYPE_HEADER=1;
    public static final int ITEMTYPE_BODY=2;

    /**
     * Request codes passed to startActivityForResult when opening Product_Edit; onActivityResult
     * picks its branch by them.
     */
    final int EDIT_AMOUNT = 100;
    final int ADD_POSITION = 101;

    // UI variables
    DrawerLayout drawerLayout;

    /**
     * Default preferences. They hold the registration flag, the permission flags from
     * authorization, the reference-load stamps and the contragent, contract and consignee names
     * written by import_references.
     */
    SharedPreferences sp;

    /**
     * Shows the orders label followed by the selected date as dd.MM.yyyy; written only by
     * UpdateDateTextView.
     */
    TextView data;

    /**
     * Date whose orders are listed. It starts at tomorrow and is changed by the prev/next buttons,
     * the date picker and the late-order dialogs.
     */
    Calendar current_date;
    /**
     * Written only by RefreshDocuments when it actually sends a request, so it stays empty while
     * the device is offline. addNewOrder and addNewReturnOrder return silently while it is empty.
     */
    String current_date_str = "";

    // ArrayLists
    ArrayList<Order> orders = new ArrayList<>();
    /**
     * Parallel to orders and itemTypes. Header rows hold an empty OrderInfo and body rows hold the
     * fetched lines, while the matching orders entry for a body row is null.
     */
    ArrayList<OrderInfo> ordersinfo = new ArrayList<>();

    // For recyclerView
    ArrayList<Integer> itemTypes = new ArrayList<>();
    /**
     * OrderInfo objects of collapsed body rows, kept so that expanding the same order again does
     * not re-fetch it. They are matched by the CODDOC of the first line and dropped whenever the
     * order list is reloaded.
     */
    ArrayList<OrderInfo> copyLoaded = new ArrayList<>();

    RecyclerViewAdapter oAdapter;

    /**
     * Either this list or tvHideList is visible at a time; tvHideList then carries the reason,
     * such as no internet or no orders.
     */
    RecyclerView rvListOrders;
    TextView tvHideList;
    // ---------

    private HttpService httpService;

    /**
     * Links the drawer to the home icon; it must see menu clicks first and must be synced after
     * state restore and on configuration change.
     */
    private ActionBarDrawerToggle toggle;

    // Consignee Dialog variables
    String currentConsigneeID;
    /**
     * Set together with currentConsigneeID by OnSelected and kept only in memory. While the id is
     * non-empty, the order list is filtered by it and both values are passed to new order and
     * return screens.
     */
    String currentConsignee;

    /**
     * Filled by Init_TextView from the preferences; the address view also acts as the button that
     * opens the consignee picker.
     */
    TextView nameContragent;
    TextView adresContragent;

    FloatingActionButton fab;

    /**
     * Its menu item visibility is switched by NavigationViewVisiblity according to isAuthorized.
     */
    NavigationView navView;

    // is Registred and Authorized
    boolean isRegistred = false;
    /**
     * Set true only by a successful TRY_AUTHORIZE reply and false by CANCEL_REGISTER. It lives
     * only in memory, so a new activity instance authorizes again in onResume.
     */
    boolean isAuthorized = false;
    /**
     * Assigned true only in the failed-authorization branch of onCompleteHttpResponse; while true,
     * onResume no longer opens the authorize dialog by itself.
     */
    boolean Dialog_Login = false; // Flag is dialog of Request_Authorize is shown now
    /**
     * Assigned in onCreateOptionsMenu and null before it runs, which is why the authorization
     * branch checks lock and feedBack for null.
     */
    MenuItem lock;
    MenuItem addorder;
    MenuItem showDebt;
    MenuItem feedBack;
    //------

    boolean needReload = false;

    /**
     * Builds the UI once. Data loading is left to onResume, which runs after this and reads the
     * phone_number and httpService set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle is registered as a drawer listener and synced both here and in onPostCreate
        // so the hamburger icon matches the drawer state.
        toggle = new ActionBarDrawerToggle(this, drawerLayout,R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(toggle);

        navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        // isAuthorized is still false at this point, so only the register and authorize drawer
        // items are visible until authorization succeeds.
        NavigationViewVisiblity();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toggle.syncState();
        //--------

        // get References for DB
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run before onResume, which tests phone_number.isEmpty() to choose between
        // tryAuthorize and the registration dialog.
        phone_number = sp.getString("PhoneNumber","");

        // get access to HTTP-server
        httpService = new HttpService(this);

        // ANDROID 6.0+ permission control
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which sets HttpService.android_id.
            // When the permission was already granted, this branch only logs and android_id is not
            // set here.
            Log.d(TAG, "No permission, requesting...");

            // Asks only for READ_PHONE_STATE under the request code that
            // onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);

        } else {
            Log.d(TAG, "Permission granted");
        }
        // ---------------

        current_date = Calendar.getInstance();
        // The default date is the day after today; for example, opening the screen on the 10th
        // lists orders for the 11th.
        current_date.add(Calendar.DATE, 1);

        // Set up DATE TextView
        data=(TextView)findViewById(R.id.textViewDate);
        // Must follow the assignment of data, which UpdateDateTextView writes into.
        UpdateDateTextView();

        nameContragent = findViewById(R.id.tvNameContragent);
        adresContragent = findViewById(R.id.tvAdresContragent);
        // Opens the consignee picker when the user releases a touch on the right-hand drawable of
        // the address view.
        adresContragent.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v,MotionEvent e){

                // Only the release is acted on, so a drag or cancelled press never opens the
                // dialog.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // Only a release on the right-hand drawable of the address field counts.
                    if (e.getX() >= (adresContragent.getWidth() - adresContragent.getTotalPaddingRight())) {
                        // Проверка возможности редактирования АДРЕСА
                        if (sp.getBoolean("changeaddr",false)) {
                            // contragent_id is written by import_references, so before references
                            // are loaded the id is empty and nothing opens.
                            String currentGID = sp.getString("contragent_id", "");
                            if (!currentGID.isEmpty()) {

                                FragmentManager ft = getFragmentManager();

                                // The dialog receives the contragent id as "GID"; the chosen
                                // consignee comes back through OnSelected.
                                Select_Consignee_Dlg myDialog = new Select_Consignee_Dlg();
                                Bundle args = new Bundle(1);
                                args.putString("GID", currentGID);
                                myDialog.setArguments(args);
                                myDialog.show(ft, "dialog");
                            }
                        } else {
                            Toast.makeText(MainActivity.this,R.string.changeaddr_notallowed,Toast.LENGTH_LONG).show();
                        }
                        // Both returns consume every touch event, so the address view gets no
                        // other touch handling.
                        return true;
                    }
                }
                return true;
            }});

        // init Recycler View
        rvListOrders = findViewById(R.id.rvMain);
        tvHideList = findViewById(R.id.tvMain);
        // The adapter has no own data; it reads itemTypes, orders and ordersinfo of this activity
        // directly.
        oAdapter = new RecyclerViewAdapter();

        rvListOrders.setAdapter(oAdapter);
        LinearLayoutManager llManager = new LinearLayoutManager(this);
        llManager.setOrientation(RecyclerView.VERTICAL);
        rvListOrders.setLayoutManager(llManager);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        rvListOrders.setItemAnimator(animator);

        // The divider drawable is drawn between rows; the two true flags are passed to
        // DividerItemDecoration as given.
        rvListOrders.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this,R.drawable.divider),true,true));
        //---------

        // Add Listener to Set Previous and Next day Buttons
        ImageButton btnPrevDate = (ImageButton) findViewById(R.id.PrevDate);
        btnPrevDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The date is shifted first, then the label and the request both read
                // current_date, so the order of these three calls matters.
                current_date.add(Calendar.DATE,-1);
                UpdateDateTextView();
                RefreshDocuments();
            }
        });

        ImageButton btnNextDate = (ImageButton) findViewById(R.id.NextDate);
        btnNextDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                current_date.add(Calendar.DATE,1);
                UpdateDateTextView();
                RefreshDocuments();
            }
        });

        ImageButton btnCalendar = (ImageButton) findViewById(R.id.Calendar);
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Type 0 matches none of the titles in RunDateSelection, so the picker opens with
                // an empty title.
                RunDateSelection(0);
            }
        });
        //--------

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewOrder();
            }
        });

        // A long press trades the floating button for the add-order menu item; addorder is set by
        // onCreateOptionsMenu.
        fab.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                fab.setVisibility(View.GONE);
                addorder.setVisible(true);
                return true;
            }
        });

    }

    /**
     * Runs on every return to this screen and drives the startup sequence of registration check,
     * then authorization, then data load.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // 2-ой этап запуска: Проверка регистрации
        isRegistred = sp.getBoolean("isRegistred", false);
        // isRegistred is reread from preferences each time, because the registration reply writes
        // it there.
        Log.d(TAG,"Registred = "+isRegistred);
        // Not registered means the dialog is shown unless Dialog_Login is already true.
        if (isRegistred) {
            Log.d(TAG,"isAuthorized = "+isAuthorized);
            if (!isAuthorized) {

                // With a known phone the request is sent and the TRY_AUTHORIZE reply continues the
                // sequence; with none, the registration dialog is opened instead.
                if (!phone_number.isEmpty())
                    httpService.tryAuthorize(this);
                else if (!Dialog_Login) {
                    Show_Authorize_Dialog();
                }
            } else {
                // Already authorized: references are checked, the header text refreshed, and
                // orders reloaded only if the list is empty or needReload was set by opening an
                // order screen.
                Check_Settings();
                Init_TextView();

                // orders.size() counts body rows too, so any loaded list, expanded or not, skips
                // the reload unless needReload is set.
                if (orders.size() == 0 || needReload) {
                    Log.d("QQ","orders = "+orders.size()+" needReload = "+needReload);
                    RefreshDocuments();
                }
            }

        } else {
            if (!Dialog_Login)
                Show_Authorize_Dialog();
        }
        //------
    }

    /**
     * Shows the unlock item only while unauthorized and the feedback item only while authorized;
     * onCreateOptionsMenu has already filled lock and feedBack by the time this runs.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (!isAuthorized) {
            lock.setVisible(true);
            feedBack.setVisible(false);
        } else {
            lock.setVisible(false);
            feedBack.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // ---menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Keeps references to four items so their visibility can be changed later outside the menu
        // callbacks.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        lock = menu.findItem(R.id.action_unlock);
        addorder = menu.findItem(R.id.action_addorder);
        showDebt = menu.findItem(R.id.action_debt);
        feedBack = menu.findItem(R.id.action_feedback);
        return true;
    }


    /**
     * Handles the toolbar menu; the drawer toggle is asked first so the home icon opens the drawer
     * instead of falling through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG,"onOptionsItemSelected" + item);

        // Returns at once when the toggle consumed the click.
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        // Re-authorizes directly only when both the stored registration flag and a phone number
        // exist; otherwise the registration form is shown.
        if (id == R.id.action_unlock) {
            if ((sp.getBoolean("isRegistred",false)) && (!phone_number.isEmpty()))
                httpService.tryAuthorize(this);
            else
                Show_Authorize_Dialog();
            return true;
        }

        if (id == R.id.action_addorder) {
            addNewOrder();
            return true;
        }

        // The reply comes back as REQUEST_DEBT and is shown as a dialog in onCompleteHttpResponse.
        if (id == R.id.action_debt) {
            httpService.requestDebt(this);
            return true;
        }

        if (id == R.id.action_feedback) {
            send_feedback();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // --- response from server ---

    @Override
    public void onCompleteHttpResponse(String result, String requestUrl, int type) {
        // Handles every reply sent with this activity as the callback; type identifies the
        // request. Replies to order expansion, line edit and line add use their own anonymous
        // callbacks instead.
        Log.d(TAG,"GET_RESPONSE");
        // feedback
        if (type == 9) {
            // A type 9 reply is not parsed as JSON: its raw text is logged and shown as a toast,
            // and the method returns before the other branches.
            Log.d(TAG,result);
            Toast.makeText(this,result,Toast.LENGTH_LONG).show();
            return;
        }

        // A null result is ignored without any message or state change.
        if (result != null) {
            Log.d(TAG,result);
            try {
                // Any JSONException, from bad text or a missing key, jumps to the catch at the
                // bottom and is only printed. Steps already done stay applied: for example, a
                // TRY_AUTHORIZE reply without "debt" leaves isAuthorized true but writes none of
                // the permission flags.
                JSONObject json =new JSONObject(result);
                int success = json.getInt(TAG_SUCCESS);

                // Only success == 1 counts as success. Each response type is handled by the
                // HttpService code of its request.
                if (success == 1) {

                    // references
                    if (type == HttpService.GET_REFERENCES)
                        import_references(json);
                    else if (type == HttpService.REQUEST_REGISTER) {
                        // Регистрация прошла успешно
                        SharedPreferences.Editor ed = sp.edit();
                        // A successful registration only marks the device as registered;
                        // isAuthorized stays false until a later tryAuthorize succeeds.
                        ed.putBoolean("isRegistred",true);
                        ed.apply();

                        Toast.makeText(this,R.string.register_sended,Toast.LENGTH_LONG). show();
                    } else if (type == HttpService.TRY_AUTHORIZE) {
                        // authorization
                        Log.d(TAG,"Autorized!");

                        // Marks the session authorized and switches the drawer items before
                        // reading the permission flags below.
                        isAuthorized = true;
                        NavigationViewVisiblity();

                        isRegistred = true;
                        if (lock != null)
                            lock.setVisible(false);

                        if (feedBack != null)
                            feedBack.setVisible(true);

                        // A flag is true only when its value is exactly 1; any other integer means
                        // false, and a missing key throws.
                        boolean createorder = json.getInt("createorder") == 1;
                        boolean deleteorder = json.getInt("deleteorder") == 1;
                        boolean debt = json.getInt("debt") == 1;
                        boolean changeaddr = json.getInt("changeaddr") == 1;

                        SharedPreferences.Editor ed = sp.edit();
                        ed.putBoolean("isRegistred",true);
                        ed.putBoolean("createorder",createorder);
                        ed.putBoolean("deleteorder",deleteorder);
                        ed.putBoolean("debt",debt);
                        ed.putBoolean("changeaddr",changeaddr);
                        ed.apply();
                        // Check_Settings needs isAuthorized already true to request references,
                        // and Init_TextView reads the debt flag just saved to show the debt item.
                        Check_Settings();
                        Init_TextView();

                        RefreshDocuments();

                    } else if (type == HttpService.CANCEL_REGISTER) {
                        // Регистрация убрана
                        SharedPreferences.Editor ed = sp.edit();
                        // Registration is cleared both in preferences and in memory; phone_number
                        // is kept.
                        ed.putBoolean("isRegistred",false);
                        ed.apply();
                        isAuthorized = false;
                        NavigationViewVisiblity();

                        isRegistred = false;
                        Toast.makeText(this,R.string.register_canceled,Toast.LENGTH_LONG). show();
                    } else if (type == HttpService.REQUEST_ORDERS) {
                        // list of orders
                        JSONArray jOrders = json.getJSONArray(TAG_ORDERS);
                        Log.d(TAG,"Заявок подлежащих загрузке: "+jOrders.length());

                        // The three parallel lists are rebuilt together. Every order starts as a
                        // collapsed header with an empty OrderInfo; kept copies of lines are dropped.
                        orders.clear();
                        ordersinfo.clear();
                        itemTypes.clear();
                        copyLoaded.clear();
                        // Each element becomes one collapsed header: the Order parsed by Gson,
                        // ITEMTYPE_HEADER, and an empty OrderInfo, appended at the same index in
                        // all three lists.
                        for (int i=0;i<jOrders.length();i++) {

                            JSONObject jOrder = jOrders.getJSONObject(i);
                            // Gson maps JSON keys onto Order fields by name, so keys such as
                            // CODDOC, NUMDOC, SUMMA and ISEDITABLE must match the field names of
                            // Order.
                            Order newdoc  = new Gson().fromJson(jOrder.toString(),Order.class);
                            itemTypes.add(ITEMTYPE_HEADER);
                            orders.add(newdoc);
                            ordersinfo.add(new OrderInfo());
                        }

                        // An empty array hides the list and shows the no-order message instead.
                        if (jOrders.length()!=0) {
                            rvListOrders.setVisibility(View.VISIBLE);
                            tvHideList.setVisibility(View.GONE);
                            // A full rebind is used because the row count and every row may have
                            // changed.
                            oAdapter.notifyDataSetChanged();
                        } else {
                            rvListOrders.setVisibility(View.GONE);
                            tvHideList.setVisibility(View.VISIBLE);
                            tvHideList.setText(R.string.error_no_order);
                        }
                    } else if (type == HttpService.REQUEST_DEBT) {
                        Log.d(TAG,"REQUEST_DEBT ->");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        // Both debt values are read as strings; a missing "dolg" or "dolg5" throws
                        // and no dialog is shown.
                        String msg = getResources().getString(R.string.debt_state_normal) + " - " + json.getString("dolg") +"\n\n";
                        msg += getResources().getString(R.string.debt_state_prosr)+" - "+json.getString("dolg5");

                        builder.setTitle(R.string.debt_state)
                                .setMessage(msg)
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                dialog.dismiss();
                                            }});

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (type == HttpService.DELETE_ORDER) {
                        // order deleted
                        Toast.makeText(this,R.string.order_deleted,Toast.LENGTH_LONG).show();

                        // Reloading rebuilds all three lists, so every expanded body collapses and
                        // the cache is emptied.
                        RefreshDocuments();
                    }
                } else {
                    // Failure branch, reached for any success value other than 1.
                    Log.d(TAG,"Reg: "+isRegistred+"; Dialog_Login: "+Dialog_Login);

                    // A failed registration reply still stores isRegistred as true, so the next resume
                    // goes down the authorization path instead of re-showing the registration
                    // dialog.
                    if (type == HttpService.REQUEST_REGISTER) {
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putBoolean("isRegistred",true);
                        ed.apply();
                    }

                    // The authorize dialog opens here only once and only when the device is not
                    // registered in memory; a registered user whose authorization fails gets the
                    // server message as a toast.
                    if ((type == HttpService.TRY_AUTHORIZE) && (!isRegistred) && (!Dialog_Login)) {
                        // Запускаем окно запроса авторизации!
                        Dialog_Login = true;
                        Show_Authorize_Dialog();
                    } else {
                        // A failure reply without a "message" key throws and ends in the catch,
                        // showing nothing.
                        Toast.makeText(this,json.getString(TAG_MESSAGE),Toast.LENGTH_LONG). show();
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a date picker preset to current_date; type 1, 2 or 3 picks the title and any other
     * value leaves it empty.
     */
    public void RunDateSelection(Integer type) {

        int year, month, day;

        year = current_date.get(Calendar.YEAR);
        month = current_date.get(Calendar.MONTH);
        day = current_date.get(Calendar.DAY_OF_MONTH);

        String screentitle="";
        if (type==1) screentitle="Выберите дату заявки";
        if (type==2) screentitle="Выберите дату маршрута";
        if(type==3) screentitle="Выберите дату журнала заявок";

        FixedDatePickerDialog dp=new FixedDatePickerDialog(MainActivity.this,new FixedDatePickerDialog.FixedOnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // The date is applied only when isOkSelected() reports true; otherwise the picker
                // closes without changing anything.
                if (isOkSelected()) {
                    // The picker's month is 0-based like Calendar.MONTH, so it is stored without
                    // adjustment.
                    current_date.set(year, month, day);
                    UpdateDateTextView();
                    // Обновить список заявок на выбранную дату!
                    RefreshDocuments();
                }
            }}, year, month, day,screentitle);
        dp.show();
    }

    /**
     * Formats current_date as dd.MM.yyyy with zero padding. For example, day 5 with month index 2
     * gives "05.03." before the year is appended.
     */
    private void UpdateDateTextView() {

        String dateStr = "";
        if (current_date.get(Calendar.DAY_OF_MONTH)<10)
            dateStr+="0"+Integer.toString(current_date.get(Calendar.DAY_OF_MONTH))+".";
        else
            dateStr+=Integer.toString(current_date.get(Calendar.DAY_OF_MONTH))+".";

        // Calendar.MONTH is 0-based, so 1 is added before padding: index 9 becomes "10" and index
        // 8 becomes "09".
        if ((current_date.get(Calendar.MONTH)+1)<10)
            dateStr+="0"+Integer.toString((current_date.get(Calendar.MONTH)+1));
        else
            dateStr+=Integer.toString((current_date.get(Calendar.MONTH)+1));

        dateStr+="."+Integer.toString(current_date.get(Calendar.YEAR));

        // Message
        data.setText(getResources().getString(R.string.orders)+" "+dateStr);
    }


    /**
     * Requests the order list for current_date, optionally filtered by consignee; the reply
     * arrives as REQUEST_ORDERS.
     */
    private void RefreshDocuments() {

        // Offline: the list is hidden, a message is shown, and current_date_str is left unchanged.
        if (!httpService.isNetworkConnected()) {
            rvListOrders.setVisibility(View.GONE);
            tvHideList.setVisibility(View.VISIBLE);
            tvHideList.setText(R.string.error_no_internet);
            return;
        }

        // Builds the same dd.MM.yyyy string as UpdateDateTextView; it is sent to the server and
        // kept for the order screens.
        String dateStr = "";
        if (current_date.get(Calendar.DAY_OF_MONTH)<10)
            dateStr+="0"+Integer.toString(current_date.get(Calendar.DAY_OF_MONTH))+".";
        else
            dateStr+=Integer.toString(current_date.get(Calendar.DAY_OF_MONTH))+".";

        if ((current_date.get(Calendar.MONTH)+1)<10)
            dateStr+="0"+Integer.toString((current_date.get(Calendar.MONTH)+1));
        else
            dateStr+=Integer.toString((current_date.get(Calendar.MONTH)+1));

        dateStr+="."+Integer.toString(current_date.get(Calendar.YEAR));

        // This is the only place current_date_str is set, so it always reflects the last date
        // actually requested.
        current_date_str=dateStr;

        // Фильтр по Покупателю
        if (currentConsigneeID!=null && !currentConsigneeID.isEmpty()) {
            // The two getOrdersList overloads differ only by the consignee id; an empty or null id
            // means no filter.
            httpService.getOrdersList(dateStr,currentConsigneeID,this);
        } else {
            httpService.getOrdersList(dateStr,this);
        }
    }

    /**
     * Fills the contragent name and address from values written by import_references and shows the
     * debt menu item when allowed.
     */
    public void Init_TextView(){

        String currentCT = sp.getString("contragent_name","");
        String currentAddr = sp.getString("consignee_name","");

        // An empty contragent name is replaced with the no_contragent placeholder text.
        if (currentCT.isEmpty()) {
            currentCT =  getResources().getString(R.string.no_contragent);
        }

        // The name and address views are written only when adresContragent exists.
        if (adresContragent != null) {

            nameContragent.setText(currentCT);

            if (currentCT.isEmpty()) {
                adresContragent.setVisibility(View.GONE);
            } else {
                adresContragent.setVisibility(View.VISIBLE);
                adresContragent.setText(currentAddr);
            }
        }

        // The debt item is only ever made visible here, and only after onCreateOptionsMenu has set
        // showDebt.
        if ((sp.getBoolean("debt",false)) && (showDebt != null))
            showDebt.setVisible(true);
    }


    /**
     * Shows the registration form; confirming saves the phone and sends requestRegistration, and
     * the reply comes back as REQUEST_REGISTER.
     */
    public void Show_Authorize_Dialog() {

        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_authorize,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText ct_name = view.findViewById(R.id.etContragentName);
        final EditText ct_address = view.findViewById(R.id.etContragentAddress);
        final EditText ct_phone = view.findViewById(R.id.etPhone);

        // Подставляем телефон, если это возможно
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String phone = "";
        // getLine1Number throws SecurityException without phone permission; the exception is
        // swallowed and the phone field is left blank, as it is for a null or empty number.
        try {
            phone = mTelephonyMgr.getLine1Number();
        } catch (SecurityException e) {
            // ничего
        }

        if ((phone != null) && (!phone.isEmpty())) {
            ct_phone.setText(phone);
        }
        //-----------

        builder.setTitle(R.string.request_register)
                .setMessage(R.string.request_register_info)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton("OK",
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog,int id) {
                                           // All three fields must be non-empty, otherwise a toast
                                           // is shown and no request is sent; the dialog closes
                                           // either way because it is an AlertDialog button.
                                           if ((!ct_name.getText().toString().isEmpty()) &&
                                                   (!ct_address.getText().toString().isEmpty()) && (!ct_phone.getText().toString().isEmpty())) {
                                               // Все данные введены
                                               SharedPreferences.Editor editor = sp.edit();
                                               // The phone is stored in preferences and in the
                                               // static field before the request, so later
                                               // tryAuthorize calls use it even if registration
                                               // fails.
                                               editor.putString("PhoneNumber",ct_phone.getText().toString());
                                               phone_number = ct_phone.getText().toString();
                                               editor.apply();

                                               // The reply is handled in onCompleteHttpResponse
                                               // under REQUEST_REGISTER.
                                               httpService.requestRegistration(ct_name.getText().toString(),ct_address.getText().toString(),
                                                                               ct_phone.getText().toString(),MainActivity.this);
                                           } else {
                                               Toast.makeText(MainActivity.this,R.string.all_fields_must_be,Toast.LENGTH_LONG). show();
                                           }
                                       }
                                   })
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Confirmation for cancelling registration; OK sends cancelRegistration, whose reply arrives
     * as CANCEL_REGISTER.
     */
    private void RunCancelDialogWarning() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.register_cancel)
                .setMessage(R.string.register_cancel_info)
                .setCancelable(false)
                .setPositiveButton("OK",
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog,int id) {
                                           httpService.cancelRegistration(MainActivity.this);
                                       }
                                   })
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Decides whether to download references. It downloads when more than 3 days have passed since
     * the last load (at most one attempt per calendar day), or when references were never loaded.
     */
    private void Check_Settings() {

        // Обновление справочников...
        // Если последнее обновление справочников было более 3 дней назад, сделать новое обновление
        Calendar now = Calendar.getInstance();
        // This local current_date hides the field and is formatted without padding, as d.M.yyyy;
        // for example, day 5 with month index 2 gives "5.3." plus the year. It is compared with
        // savedLastRefCheck.
        String current_date = Integer.toString(now.get(Calendar.DAY_OF_MONTH))+"."+Integer.toString(now.get(Calendar.MONTH)+1)+"."+Integer.toString(now.get(Calendar.YEAR));


        // The defaults of 1 give a very small day count, so with no stored stamp the difference is
        // always above 3.
        int lastday = sp.getInt("savedLastRefDay",1);
        int lastmonth = sp.getInt("savedLastRefMonth",1);
        int lastyear = sp.getInt("savedLastRefYear",1);

        // Day counts ignore leap days. For example, a last load on month index 0 day 30 gives
        // Y*365+0+30; now month index 1 day 3 gives Y*365+31+3, a difference of 4, which is above
        // 3, so a reload is triggered.
        int totallast=lastyear*365+days_length[lastmonth]+lastday;
        int currentlast=now.get(Calendar.YEAR)*365+days_length[now.get(Calendar.MONTH)]+now.get(Calendar.DAY_OF_MONTH);

        Log.d(TAG,"totallast = "+Integer.toString(totallast)+"; currentlast = "+Integer.toString(currentlast));

        // String stamp of the last day a timed reload was attempted; the default applies when none
        // has been stored.
        String last_check_ref = sp.getString("savedLastRefCheck","01.01.2000");
        Log.d(TAG,"lastcheckedref = "+last_check_ref);

        Log.d(TAG,"Connected = "+httpService.isNetworkConnected());

        // All four conditions are needed: a different day from the last attempt, a network
        // connection, more than 3 days since the last load, and an authorized session.
        if ((!current_date.equals(last_check_ref)) && (httpService.isNetworkConnected()) && (currentlast-totallast>3) && (isAuthorized)) {
            SharedPreferences.Editor editor;
            editor = sp.edit();
            // The stamp is saved before the request, so a failed download is not retried by this
            // branch on the same day.
            editor.putString("savedLastRefCheck",current_date);
            editor.apply();

            Log.d(TAG,"getReferences");
            httpService.getReferences(this);
        } else {
            // Covers an authorized user whose references were never loaded successfully; this
            // retries on every call until import_references sets references_loaded.
            if ((isAuthorized) && (!sp.getBoolean("references_loaded",false)))
                httpService.getReferences(this);
        }
    }

    /**
     * Syncing here catches the drawer state after onRestoreInstanceState.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        Log.d(TAG,"onPostCreate");
        toggle.syncState();
    }

    /**
     * Lets the toggle adjust its icon after rotation or other configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG,"onConfigurationChanged");
        toggle.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the new-order screen for current_date after checking authorization, a requested date,
     * the createorder permission and the late-day cutoff.
     */
    private void addNewOrder() {

        if (!isAuthorized) {
            Toast.makeText(this,R.string.error_not_authorized,Toast.LENGTH_LONG).show();
            return;
        }

        // An empty string means RefreshDocuments never sent a request (for example, offline), and
        // this returns without a message.
        if (current_date_str.isEmpty())
        {
            return;
        }

        // createorder is the permission flag saved from the authorization reply.
        if (!sp.getBoolean("createorder",false))
        {
            Toast.makeText(this,R.string.error_restricted,Toast.LENGTH_LONG).show();
            return;
        }

        // Set before the cutoff check below, so it is true even when the dialog appears and no
        // order screen opens; onResume then reloads the list.
        needReload = true;

        Intent i = new Intent(MainActivity.this,Make_Order_Table.class);
        i.putExtra("order_date",current_date_str);

        // now becomes tomorrow with the current time of day kept. The check matches only when the
        // selected date is tomorrow and the hour is above 15: at 16:10 the dialog appears, at
        // 15:59 (hour 15) it does not.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE,1);

        if ((now.get(Calendar.YEAR) == current_date.get(Calendar.YEAR)) &&
                (now.get(Calendar.MONTH) == current_date.get(Calendar.MONTH)) &&
                (now.get(Calendar.DAY_OF_MONTH) == current_date.get(Calendar.DAY_OF_MONTH)) &&
                (now.get(Calendar.HOUR_OF_DAY) > 15)) // Если текущее время > 15 часов
        {
            AlertDialog.Builder info = new AlertDialog.Builder(this);

            info.setTitle("Внимание!")
                    .setMessage("Приём заявок на этот день уже завершён. Изменить дату?")
                    .setCancelable(false)
                    .setPositiveButton(R.string.txtOK,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // OK moves the date one more day, to the day after tomorrow, and
                            // reloads; the order screen is not opened, so the user has to start
                            // again.
                            current_date.add(Calendar.DATE,1);
                            UpdateDateTextView();
                            RefreshDocuments();
                        }
                    })
                    .setNegativeButton(R.string.txtCancel,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = info.create();
            alert.show();
            return;
        }

        // The consignee extras are added only while a consignee filter is active.
        if (currentConsigneeID!=null && !currentConsigneeID.isEmpty()) {

            i.putExtra("consignee_id",currentConsigneeID);
            i.putExtra("consignee_name",currentConsignee);
        }

        startActivity(i);
    }

    //--- import references into local SQLite DB ---
    private void import_references(JSONObject json) {

        // Контрагент, контракт и адрес
        String contragent_name="";
        // Each header field defaults to an empty string; a missing key is logged, and the empty
        // value is still written to preferences below, replacing the old one.
        String contragent_id="";

        String contract_name="";
        String contract_id="";

        String consignee_name="";
        String consignee_id="";

        // Any JSONException, including a missing array key, jumps to the outer catch and shows
        // error_ref. In that case SetTransactionSuccess is skipped, and the preference stamps and
        // references_loaded are not written.
        try {
            if (json.has("contragent_name"))
                contragent_name = json.getString("contragent_name");
            else
                Log.d(TAG,"no contragent_name");

            if (json.has("contragent_id"))
                contragent_id = json.getString("contragent_id");
            else
                Log.d(TAG,"no contragent_id");

            if (json.has("contract_name"))
                contract_name = json.getString("contract_name");
            else
                Log.d(TAG,"no contract_name");

            if (json.has("contract_id"))
                contract_id = json.getString("contract_id");
            else
                Log.d(TAG,"no contract_id");

            if (json.has("consignee_name"))
                consignee_name = json.getString("consignee_name");
            else
                Log.d(TAG,"no consignee_name");

            if (json.has("consignee_id"))
                consignee_id = json.getString("consignee_id");
            else
                Log.d(TAG,"no consignee_id");
            // ---------

            PTI_BASE sDBAdapter = new PTI_BASE(this);

            try {
                // The store is opened and a transaction begun; the finally block ends the
                // transaction and closes the store whatever happens inside.
                sDBAdapter.open();
                // Only contragents and products are deleted up front, and links just before the
                // goods import; the other tables are only added to.
                sDBAdapter.BeginTransaction();
                // Delete all references in DB
                sDBAdapter.deleteAllContragents();
                sDBAdapter.deleteAllProducts();
                // -----

                // import products to SQLite
                JSONArray jProducts = json.getJSONArray(TAG_PRODUCTS);
                // Each product needs id, name, coeff, msm_id, msm_name, vid and price; one missing
                // key aborts the whole import.
                Log.d(TAG,"Товаров, подлежащих загрузке: "+jProducts.length());

                for (int i=0;i<jProducts.length();i++) {
                    JSONObject jProduct = jProducts.getJSONObject(i);

                    String gid = jProduct.getString(TAG_ID);

                    String name = jProduct.getString(TAG_NAME);
                    String coeff =  jProduct.getString("coeff");

                    String idmsm = jProduct.getString("msm_id");
                    String msmName = jProduct.getString("msm_name");
                    String packId = jProduct.getString("msm_id");

                    String vid =jProduct.getString("vid");
                    String price = jProduct.getString("price");

                    sDBAdapter.addNewProduct(gid,name,coeff,idmsm,msmName,packId,vid,price);
                }
                //---------

                // import msm to SQLite
                JSONArray jMsm = json.getJSONArray("msms");
                Log.d(TAG,"Единиц измерений, подлежащих загрузке: "+jMsm.length());

                for (int i=0;i<jMsm.length();i++) {
                    JSONObject jmsm = jMsm.getJSONObject(i);

                    String id = jmsm.getString("id");

                    String name = jmsm.getString("name");
                    String idmsm =  jmsm.getString("id_msm");
                    String coeff = jmsm.getString("coeff");

                    sDBAdapter.addNewMSM(id,idmsm,name,coeff);
                }
                //---------

                // import contragents to SQLite
                JSONArray jContragents = json.getJSONArray(TAG_CONTRAGENTS);
                Log.d(TAG,"Контрагентов подлежащих загрузке: "+jContragents.length());

                for (int i=0;i<jContragents.length();i++) {
                    JSONObject jContragent = jContragents.getJSONObject(i);

                    String gid = jContragent.getString(TAG_ID);
                    String ctname = jContragent.getString(TAG_NAME);

                    sDBAdapter.addContragent(gid,ctname);
                }

                // import contracts to SQLite
                JSONArray jContracts = json.getJSONArray(TAG_CONTRACTS);
                Log.d(TAG,"Договоров подлежащих загрузке: "+jContracts.length());

                for (int i=0;i<jContracts.length();i++) {
                    JSONObject jContract = jContracts.getJSONObject(i);

                    String gid = jContract.getString(TAG_ID);
                    String ctname = jContract.getString(TAG_NAME);
                    String id_contr = jContract.getString(TAG_ID_CONTR);

                    sDBAdapter.addContract(gid,id_contr,ctname);
                }

                // import consignees to SQLite
                JSONArray jConsignees = json.getJSONArray(TAG_CONSIGNEES);
                Log.d(TAG,"Грузополучателей подлежащих загрузке: "+jConsignees.length());

                for (int i=0;i<jConsignees.length();i++) {
                    JSONObject jConsignee = jConsignees.getJSONObject(i);

                    String gid = jConsignee.getString(TAG_ID);
                    String ctname = jConsignee.getString(TAG_NAME);
                    String id_contr = jConsignee.getString(TAG_ID_CONTR);

                    sDBAdapter.addConsignee(gid,id_contr,ctname);
                }

                // import goods to SQLite
                JSONArray jGoods = json.getJSONArray(TAG_GOODS);
                Log.d(TAG,"Связей товар-грузополучатель, подлежащих загрузке: "+jGoods.length());

                // Links are cleared only after all earlier arrays parsed, just before the goods
                // rows are inserted.
                sDBAdapter.deleteAllLinks();
                for (int i=0;i<jGoods.length();i++) {
                    JSONObject jGood = jGoods.getJSONObject(i);

                    String outletId = jGood.getString(TAG_GOODS_OutletID);
                    String gid = jGood.getString(TAG_GOODS_gdsid);
                    String price = jGood.getString(TAG_GOODS_price);
                    // mml is read as an integer while price stays a string, as addNewTovarlink
                    // takes them.
                    int mml = jGood.getInt(TAG_GOODS_mml);

                    sDBAdapter.addNewTovarlink(outletId,gid,price, mml);
                }

                // Reached only after every array has been imported without an exception.
                sDBAdapter.SetTransactionSuccess();
                Log.d(TAG,"Транзакция завершена успешно!");

            } finally {
                sDBAdapter.EndTransaction();
                sDBAdapter.close();
            }

            // Refresh DayofLastRefresh value
            SharedPreferences.Editor editor = sp.edit();

            Calendar currentdate = Calendar.getInstance();

            // The month is stored 0-based, matching how Check_Settings indexes days_length with
            // it.
            editor.putInt("savedLastRefDay",currentdate.get(Calendar.DAY_OF_MONTH));
            editor.putInt("savedLastRefMonth",currentdate.get(Calendar.MONTH));
            editor.putInt("savedLastRefYear",currentdate.get(Calendar.YEAR));

            editor.putString("contragent_name",contragent_name);
            editor.putString("contragent_id",contragent_id);

            editor.putString("contract_name",contract_name);
            editor.putString("contract_id",contract_id);

            editor.putString("consignee_name",consignee_name);
            editor.putString("consignee_id",consignee_id);

            // Setting this stops the fallback reload in Check_Settings' else branch.
            editor.putBoolean("references_loaded",true);
            editor.apply();
            //--------------------

            Toast.makeText(this,"Справочники успешно загружены в базу данных",Toast.LENGTH_LONG).show();

            // Redraws the header with the contragent and consignee names just saved.
            Init_TextView();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this,R.string.error_ref,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Item click handler for a list-style drawer. A two-item list is treated as the unauthorized
     * layout (register, authorize); other lists map positions 0–3 to new order, reconciliation,
     * reference update and cancel registration.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent,View view,int position,long id) {

            drawerLayout.closeDrawers();

            // The item count, not isAuthorized, decides which position mapping applies.
            if (parent.getCount() == 2) {
                // Значит пользователь НЕ авторизован!
                switch (position) {
                    case 0:
                        Show_Authorize_Dialog();
                        break;
                    case 1:
                        if (!phone_number.isEmpty())
                            httpService.tryAuthorize(MainActivity.this);
                        else
                            Show_Authorize_Dialog();
                        break;
                }
                return;
            }

            switch (position) {
                case 0:
                    addNewOrder();
                    break;
                case 1:
                    report_reconcillation();
                    break;
                case 2:
                    if (!isAuthorized) {
                        Toast.makeText(MainActivity.this,R.string.error_not_authorized,Toast.LENGTH_LONG).show();
                        return;
                    }
                    httpService.getReferences(MainActivity.this);
                    break;
                case 3:

                    RunCancelDialogWarning();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Asks to confirm deleting the order at the given header position; the reply arrives as
     * DELETE_ORDER and reloads the list.
     */
    private void RecyclerViewPutTrash(final int position) {

        if (!sp.getBoolean("deleteorder",false)) {
            Toast.makeText(this,R.string.delete_disallowed,Toast.LENGTH_LONG). show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String msg = getResources().getString(R.string.areyousure)+" "+orders.get(position).SUMMA+" ?";
        builder.setTitle(R.string.delete_confirm)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.txtOK,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        // The order is looked up by position when OK is tapped, not when the
                        // dialog opened.
                        Order oDoc = orders.get(position);
                        httpService.deleteOrder(oDoc.CODDOC,MainActivity.this);
                    }
                })
                .setNegativeButton(R.string.txtCancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Toggles the body row that sits at position+1 under the header at position: it removes it if
     * present, otherwise restores it from copyLoaded or fetches it from the server.
     */
    private void RecyclerViewHeaderExpand(int position) {

        // Из data в oLines мы загрузили только заголовки документов. Теперь по индексу из RecyclerView отобразим/спрячем его строки заказа!

        // Или прячем...
        if (itemTypes.get(position) == ITEMTYPE_HEADER) {
            // Collapse: the body's OrderInfo is moved into copyLoaded, and the row is removed from
            // all three lists at the same index. For example, itemTypes [H,B,H] becomes [H,H]
            // after collapsing row 0.
            if (itemTypes.size()>(position+1) && itemTypes.get(position+1) == ITEMTYPE_BODY) {

                copyLoaded.add(ordersinfo.get(position + 1));
                // Нашли видимую таблицу тупо убиваем её!
                itemTypes.remove(position + 1);
                ordersinfo.remove(position + 1);
                orders.remove(position + 1);
                oAdapter.notifyItemRemoved(position + 1);
            } else {
                // проверяем нет ли уже загруженной копии
                for (int j = 0; j < copyLoaded.size(); j++) {

                    // Cached bodies are matched by the CODDOC of their first line against the
                    // header's CODDOC.
                    OrderInfo doc = copyLoaded.get(j);
                    if (doc.getCODDOC().equals(orders.get(position).CODDOC)) {

                        // Промотали нашли!
                        copyLoaded.remove(j);
                        // Insert into all three lists at position+1 so they stay aligned; the
                        // orders entry of a body row is null.
                        orders.add(position + 1,null);
                        ordersinfo.add(position + 1,doc);
                        itemTypes.add(position + 1,ITEMTYPE_BODY);
                        Log.d(TAG,"Item found in copy, adapter informed - position = "+position+"1");
                        oAdapter.notifyItemInserted(position + 1);

                        return;
                    }
                }


                // или грузим как всегда...
                // грузим новые строки заказа и добавляем их как отдельное представление! HTTP request
                httpService.getOrder(orders.get(position).CODDOC,new HttpResponseCallback() {
                    @Override
                    public void onCompleteHttpResponse(String result,String requestUrl,int type) {
                        // The reply comes to this anonymous callback, not to the activity
                        // dispatcher; position is the header index captured at tap time, and any
                        // exception is only printed.
                        try {
                            JSONObject json_order =new JSONObject(result);
                            Log.d(TAG,result);
                            int success = json_order.getInt("success");
                            if (success == 1) {

                                // Editability is one flag for the whole order, defaulting to "0",
                                // and is copied into every line; "1" shows the edit icon in
                                // EfficientAdapter.
                                String isEditable = "0";
                                if (json_order.has("ISEDITABLE"))
                                    isEditable = json_order.getString("ISEDITABLE");

                                JSONArray jOrderItems = json_order.getJSONArray(TAG_ORDER_ITEMS);
                                Log.d(TAG,"Строк документа: "+jOrderItems.length() + "  isEditable = "+isEditable);

                                // With no lines, nothing is inserted and the header stays
                                // collapsed, although the touch handler has already switched its
                                // arrow.
                                if (jOrderItems.length() == 0) {
                                    return;
                                }

                                // A second tap before the first reply sent a second request;
                                // the lines the first reply inserted are not inserted again.
                                if (itemTypes.size() > position + 1 && itemTypes.get(position + 1) == ITEMTYPE_BODY)
                                    return;

                                // All lines are collected before the row is inserted, so the
                                // adapter sees a complete body at once.
                                OrderInfo newinfo = new OrderInfo();

                                for (int i=0;i<jOrderItems.length();i++) {
                                    JSONObject jOrderItem = jOrderItems.getJSONObject(i);

                                    String DOC = jOrderItem.getString(TAG_ORDER_CODDOC);

                                    String GDSNAME = jOrderItem.getString(TAG_ORDER_GDSNAME);
                                    String MSMNAME = jOrderItem.getString(TAG_ORDER_MSMNAME);
                                    String PRICE = jOrderItem.getString(TAG_ORDER_PRICE);

                                    String AMOUNT = jOrderItem.getString(TAG_ORDER_AMOUNT);
                                    String SUMMA = jOrderItem.getString(TAG_ORDER_SUMMA);
                                    String IDLINE = jOrderItem.getString("IDLINE");

                                    newinfo.addLine(new OrderLine(DOC,IDLINE,GDSNAME,MSMNAME,PRICE,AMOUNT,SUMMA,isEditable));
                                }

                                // Same three-list insertion as the cache path, followed by a
                                // single item-inserted notification.
                                orders.add(position + 1,null);
                                ordersinfo.add(position + 1,newinfo);
                                itemTypes.add(position + 1,ITEMTYPE_BODY);
                                Log.d(TAG,"Adapter informed - position = "+position+"1");
                                oAdapter.notifyItemInserted(position + 1);
                            } else {
                                Toast.makeText(MainActivity.this,json_order.getString("message"),Toast.LENGTH_LONG). show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // ---------
            }
        }
    }


    /**
     * Receives the consignee chosen in Select_Consignee_Dlg. It is kept only in memory, shown in
     * the address view, and used to filter the reloaded list.
     */
    @Override
    public void OnSelected(String guid,String name) {

        currentConsigneeID = guid;
        currentConsignee = name;
        adresContragent.setText(name);

        RefreshDocuments();
    }

    /**
     * Handles the READ_PHONE_STATE answer: a grant sets HttpService.android_id, and a denial shows
     * a dialog that closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {

            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                try {

                    // The device id is obtained through the READ_PHONE_STATE permission. If the
                    // telephony id is null or empty, ANDROID_ID is used instead. "0" is stored
                    // when both are empty; ANDROID_ID is also used if the call throws
                    // SecurityException.
                    String identifier = telephonyManager.getDeviceId();

                    if (identifier == null || identifier.isEmpty())
                        identifier = Settings.Secure.getString(getContentResolver(),
                                                               Settings.Secure.ANDROID_ID);

                    HttpService.android_id = identifier.isEmpty() ? "0" : identifier;

                } catch (SecurityException e) {
                    e.printStackTrace();
                    HttpService.android_id = Settings.Secure.getString(getContentResolver(),
                                                                       Settings.Secure.ANDROID_ID);
                }
            } else // permission denied: show the warning and close the activity
            {
                // Denied or cancelled: a non-cancellable dialog is shown, and its OK button
                // finishes this activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.error_imei)
                        .setMessage(R.string.error_imei_details)
                        .setCancelable(false)
                        .setPositiveButton(R.string.txtOK,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();

                                MainActivity.this.finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
    // -------------

    private void report_reconcillation() {

        // The reconciliation screen opens only when the debt flag from authorization is set.
        if (sp.getBoolean("debt",false))
            startActivity(new Intent(MainActivity.this,DateRangeSelect.class));
        else
            Toast.makeText(this,R.string.error_debt_unallowed,Toast.LENGTH_LONG).show();


    }

    /**
     * Handles drawer menu items; every item, handled or not, closes the drawer and returns true.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.add_order:
                addNewOrder();
                break;
            case R.id.return_order:
                addNewReturnOrder();
                break;
            case R.id.view_recons:
                report_reconcillation();
                break;
            case R.id.update_ref:
                if (!isAuthorized) {
                    Toast.makeText(MainActivity.this,R.string.error_not_authorized,Toast.LENGTH_LONG).show();
                    break;
                }
                httpService.getReferences(MainActivity.this);
                break;
            case R.id.cancel_reg:
                RunCancelDialogWarning();
                break;
            case R.id.action_hotnews:
                startActivity(new Intent(MainActivity.this,HotNewsActivity.class));
                break;
            case R.id.send_register:
                Show_Authorize_Dialog();
                break;
            case R.id.authorize:
                if (!phone_number.isEmpty())
                    httpService.tryAuthorize(MainActivity.this);
                else
                    Show_Authorize_Dialog();
                break;
            case R.id.send_feedback:
                send_feedback();
                break;
        }

        this.drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    // NavigationView Item visibility
    private void NavigationViewVisiblity() {
        // Shows or hides each drawer item by isAuthorized. Register and authorize are shown only
        // when unauthorized, and the work items only when authorized; items not listed, such as
        // action_hotnews, keep their state.
        Menu menu = navView.getMenu();

        for (int ii = 0; ii < menu.size(); ii++) {
            MenuItem item = menu.getItem(ii);

            int id = item.getItemId();

            switch (id) {
                case R.id.authorize:
                    item.setVisible(!isAuthorized);
                    break;
                case R.id.send_register:
                    item.setVisible(!isAuthorized);
                    break;
                case R.id.add_order:
                    item.setVisible(isAuthorized);
                    break;
                case R.id.send_feedback:
                    item.setVisible(isAuthorized);
                    break;
                case R.id.return_order:
                    item.setVisible(isAuthorized);
                    break;
                case R.id.view_recons:
                    item.setVisible(isAuthorized);
                    break;
                case R.id.update_ref:
                    item.setVisible(isAuthorized);
                    break;
                case R.id.cancel_reg:
                    item.setVisible(isAuthorized);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles results from Product_Edit, either a changed amount (EDIT_AMOUNT) or a new line
     * (ADD_POSITION); other codes and non-OK results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // check that it is the SecondActivity with an OK result
        if (requestCode == EDIT_AMOUNT) {
            // Product_Edit returns IDLINE, CODDOC and Amount; the change is sent to the server at
            // once, without confirmation.
            if (resultCode == RESULT_OK) {

                // get String data from Intent
                String IDLINE = data.getStringExtra("IDLINE");
                String CODDOC = data.getStringExtra("CODDOC");
                String New_Amount = data.getStringExtra("Amount");

                // Отправить на сервер изменённое количество
                Log.d(TAG,"Edit success: IDLINE = "+IDLINE+", New_Amount = "+New_Amount);

                // Success reloads the whole list, which collapses every expanded order; any other
                // value only shows a failure toast.
                httpService.sendChangePosition(CODDOC,IDLINE,New_Amount,new HttpResponseCallback() {
                    @Override
                    public void onCompleteHttpResponse(String result,String requestUrl,int type) {
                        // A null reply is ignored silently, without a toast.
                        if (result == null)
                            return;

                        try {
                            JSONObject json = new JSONObject(result);
                            int succ = json.getInt("success");
                            Log.d("QQ",result);
                            if (succ == 1) {
                                Toast.makeText(MainActivity.this,"Редактирование успешно!",Toast.LENGTH_LONG). show();
                                RefreshDocuments();
                            } else {
                                Toast.makeText(MainActivity.this,"Редактирование позиции не удалось!",Toast.LENGTH_LONG). show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        // A new line is sent only after the user confirms the product, pack and amount in a
        // dialog.
        if (requestCode == ADD_POSITION) {
            if (resultCode == RESULT_OK) {

                // get String data from Intent
                final String CODDOC = data.getStringExtra("CODDOC");
                final String GDS_ID = data.getStringExtra("GDS_ID");
                final String PACK_ID = data.getStringExtra("PACK_ID");
                final String Amount = data.getStringExtra("Amount");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog text includes GDS_NAME and PACK_NAME, which are read only for
                // display.
                String msg = "Добавить в документ новую позицию?\n\n"+data.getStringExtra("GDS_NAME")+"\n\nУпаковка: "+data.getStringExtra("PACK_NAME")+"\nКоличество: "+Amount;
                builder.setTitle("Подтверждение")
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // The captured CODDOC, GDS_ID, PACK_ID and Amount are final so the
                                // click listener can use them.
                                httpService.sendAddPosition(CODDOC,GDS_ID,PACK_ID,Amount,new HttpResponseCallback() {
                                    @Override
                                    public void onCompleteHttpResponse(String result,String requestUrl,int type) {
                                        if (result == null)
                                            return;

                                        try {
                                            JSONObject json = new JSONObject(result);
                                            int succ = json.getInt("success");
                                            Log.d("QQ",result);

                                            // The server result code picks the message: 1 means
                                            // added (and the list reloads), 100 means a wrong
                                            // product type for the order's warehouse, 101 means
                                            // the editing time has passed, and any other value is
                                            // a generic failure.
                                            if (succ == 1) {
                                                Toast.makeText(MainActivity.this,"Товар добавлен успешно!",Toast.LENGTH_LONG). show();
                                                RefreshDocuments();
                                            } else if (succ == 100) {
                                                Toast.makeText(MainActivity.this,"Добавление не удалось: неверный тип товара (не подходит склад для заявки)!",Toast.LENGTH_LONG). show();
                                            } else if (succ == 101) {
                                                Toast.makeText(MainActivity.this,"Добавление не удалось: время редактирования прошло!",Toast.LENGTH_LONG). show();
                                            } else {
                                                Toast.makeText(MainActivity.this,"Добавление позиции не удалось!",Toast.LENGTH_LONG). show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();


                // Logged right after the dialog is shown, before the user has confirmed anything.
                Log.d(TAG,"Add success: CODDOC = "+CODDOC+", GDS = "+GDS_ID+"; PACK = "+PACK_ID+"; Amount = "+Amount);

            }
        }
    }

    /**
     * Holds the lines of one order. Header rows carry an empty instance and body rows a filled
     * one; EfficientAdapter reads the lines list directly.
     */
    private class OrderInfo {

        private ArrayList<OrderLine> lines = new ArrayList<OrderLine>();

        OrderInfo() {
        }

        int getCount() {
            return this.lines.size();
        }

        void addLine(OrderLine l) {
            lines.add(l);
        }

        OrderLine getItem(int index) {
            return lines.get(index);
        }

        /**
         * Uses the CODDOC of the first line, or "0" when there are no lines.
         */
        String getCODDOC() {
            if (getCount() > 0) {
                OrderLine l = lines.get(0);
                return l.CODDOC;
            } else {
                return "0";
            }
        }
    } // -----

    // Теперь создаём ШАБЛОН для представления элементов которые мы добавляем
    static class OrderViewHolder {
        /**
         * Child views of one order_detail_line row, stored in the row's tag so getView can skip
         * findViewById on reuse.
         */
        private TextView GDSNAME;
        private TextView MSMNAME;
        private TextView PRICE;
        private TextView AMOUNT;
        private TextView SUMMA;
        private ImageView edit;
    }

    // ДОБАВЛЯЕМ ФУНКЦИОНАЛ НАШЕЙ ЛИНИИ! Это её внешний вид
    class EfficientAdapter extends BaseAdapter {
        /**
         * ListView adapter for the lines inside one body row. It holds the same ArrayList object
         * as the OrderInfo at the given index.
         */
        LayoutInflater inflater;

        // Строки заказа берутся из ordersinfo по индексу
        private ArrayList<OrderLine> lines_adapter;

        /**
         * index must be a body row index at the time of binding, because the list is taken from
         * ordersinfo right away.
         */
        EfficientAdapter(Context context,int index) {

            inflater = LayoutInflater.from(context);
            lines_adapter = ordersinfo.get(index).lines;
            Log.d(TAG,"Efficient adapter - list size = "+lines_adapter.size());
        }

        public int getCount() {

            return lines_adapter.size();
        }

        public Object getItem(int position) {

            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(int position,View convertView,ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.

            OrderViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                holder = new OrderViewHolder();
                convertView = inflater.inflate(R.layout.order_detail_line,null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder.GDSNAME = convertView.findViewById(R.id.tvName);
                holder.MSMNAME = convertView.findViewById(R.id.tvEdIzm);
                holder.PRICE = convertView.findViewById(R.id.tvPrice);
                holder.AMOUNT = convertView.findViewById(R.id.tvAmount);
                holder.SUMMA = convertView.findViewById(R.id.tvSumma);
                holder.edit = convertView.findViewById(R.id.imageEdit);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (OrderViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            OrderLine curLine = lines_adapter.get(position);
            holder.GDSNAME.setText(curLine.GDSNAME);
            holder.MSMNAME.setText(curLine.MSMNAME);
            holder.PRICE.setText(curLine.PRICE);
            holder.AMOUNT.setText(curLine.AMOUNT);
            holder.SUMMA.setText(curLine.SUMMA);
            //-----------

            // Hide EDIT button if line uneditable
            if (curLine.ISEDITABLE.equals("1")) {
                // Only lines whose ISEDITABLE is exactly "1" get a visible edit icon, carrying the
                // line in its tag.
                holder.edit.setVisibility(View.VISIBLE);
                holder.edit.setTag(curLine);
                holder.edit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The line comes from the view tag set at bind time, so a reused row
                        // always edits the line it currently shows.
                        if (v.getTag() instanceof OrderLine) {
                            OrderLine line = (OrderLine) v.getTag();
                            Log.d("MainActivity_QQ","Got click on line " + line.GDSNAME + ", idline = " + line.IDLINE + ", amount = " + line.AMOUNT);

                            Intent i = new Intent(MainActivity.this,Product_Edit.class);
                            i.putExtra("CODDOC",line.CODDOC);
                            i.putExtra("IDLINE",line.IDLINE);
                            i.putExtra("EditAmount",true);
                            i.putExtra("GDS_Name",line.GDSNAME);
                            i.putExtra("Amount",line.AMOUNT);
                            i.putExtra("PRICE",line.PRICE);
                            i.putExtra("PACK_Name",line.MSMNAME);
                            startActivityForResult(i,EDIT_AMOUNT); // вот тут создаётся окошко на котором происходит само редактирование количества
                        }
                    }
                });
            } else {
                // A recycled row that showed an editable line must hide the icon again here.
                holder.edit.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    // ------------

    // ViewHolders for RecyclerView
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Common base type so the RecyclerView adapter can return either holder kind.
         */
        ViewHolder(View itemView) {

            super(itemView);
        }
    }

    /**
     * Views of one order header card (card_item); the click handlers are attached in
     * onBindViewHolder.
     */
    static class HeaderHolder extends ViewHolder implements View.OnClickListener {

        private TextView tvPID;
        private TextView tvCaption;

        private TextView tvSumma;
        private TextView tvSklad;

        private ImageButton imAddButton;
        private ImageButton imDeleteButton;

        public void onClick(View view) {
            Log.d(TAG,"ID = "+view.getId());
        }

        HeaderHolder(View v) {

            super(v);
            tvPID = v.findViewById(R.id.pid);
            tvCaption = v.findViewById(R.id.tvCaption);
            tvSumma = v.findViewById(R.id.tvSumma);
            tvSklad = v.findViewById(R.id.tvSklad);

            imAddButton = v.findViewById(R.id.imageAdd);
            imDeleteButton = v.findViewById(R.id.imageDelete);
        }
    }

    /**
     * Body card (card_body) holding an AutoSizeListView that lists the lines of one order.
     */
    static class OrderHolder extends ViewHolder
    {
        private TextView tvPID;
        private AutoSizeListView lvItemsList;

        OrderHolder(View v) {
            super(v);
            tvPID = v.findViewById(R.id.pid);
            lvItemsList = v.findViewById(R.id.lvOrderItems);
        }
    }

    /**
     * Adapter for the order list. Row count and types come from itemTypes, header data from
     * orders, and body data from ordersinfo, all at the same index.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

            // create a new view
            if (viewType == ITEMTYPE_HEADER) {
                // The card is inflated with the parent for layout params but not attached; the
                // RecyclerView attaches it.
                final View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item,parent,false);
                return new HeaderHolder(v1);
            } else {
                final View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_body,parent,false);
                return new OrderHolder(v2);
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder,int position) {

            // The view type recorded for this holder decides which cast and which list are used.
            if (holder.getItemViewType() == ITEMTYPE_HEADER) {
                HeaderHolder headerHolder = (HeaderHolder) holder;

                Order data_item =  orders.get(position);
                headerHolder.tvPID.setText(data_item.CODDOC);
                String dateStr = "Заявка №"+data_item.NUMDOC+" на "+data_item.DATA+"; принята: "+data_item.GET_DATA+" "+data_item.GET_TIME;
                headerHolder.tvCaption.setText(dateStr);

                // Hide EDIT/DELETE icons
                if (data_item.ISEDITABLE.equals("1")) {
                    headerHolder.imAddButton.setVisibility(View.VISIBLE);
                    headerHolder.imDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    headerHolder.imAddButton.setVisibility(View.GONE);
                    headerHolder.imDeleteButton.setVisibility(View.GONE);
                }

                // Click handlers use getAdapterPosition at click time, because inserting or
                // removing body rows above shifts the bound position.
                headerHolder.imDeleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        RecyclerViewPutTrash(holder.getAdapterPosition());
                    }
                });

                headerHolder.imAddButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        RecyclerViewAddItem(holder.getAdapterPosition());
                    }
                });

                // set up summ and spliter
                String ss = "Сумма: "+data_item.SUMMA;
                headerHolder.tvSumma.setText(ss);
                //----------

                ss = "Склад: "+data_item.SKLAD;
                headerHolder.tvSklad.setText(ss);
                // set up correct icon
                if (itemTypes.size()>(position+1)) {
                    // The arrow points up when a body row follows this header and down when it is
                    // collapsed or is the last row.
                    if (itemTypes.get(position+1) == ITEMTYPE_BODY) {
                        headerHolder.tvSklad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_go_up,0,0,0);
                    } else {
                        headerHolder.tvSklad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_go_down,0,0,0);
                    }
                } else {
                    headerHolder.tvSklad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_go_down,0,0,0);
                }
                //------------

                // Add Listener for Child Node
                headerHolder.tvSklad.setOnTouchListener(new View.OnTouchListener() {
                    // Only a release inside the left padding, where the arrow drawable sits,
                    // toggles the order's lines.
                    public boolean onTouch(View v,MotionEvent e) {

                        TextView tv=(TextView)v;

                        Log.d(TAG,"event = "+e.getAction()+"; RawX = "+e.getRawX()+"; getTotalPaddingLeft = "+tv.getTotalPaddingLeft()+"; drawable = "+tv.getCompoundDrawables()[0].getBounds().width());

                        if (e.getAction() == MotionEvent.ACTION_UP) {
                            // getTotalPaddingLeft includes the width of the left drawable, so a
                            // release at an x up to that value counts as a tap on the arrow.
                            if (e.getX() <= tv.getTotalPaddingLeft()) {

                                int realindex = holder.getAdapterPosition();

                                // The arrow is flipped to the state expected after the toggle,
                                // before RecyclerViewHeaderExpand changes the lists.
                                if (itemTypes.size()>(realindex+1)) {
                                    if (itemTypes.get(realindex+1) == ITEMTYPE_BODY) {
                                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_go_down,0,0,0);
                                    } else {
                                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_go_up,0,0,0);
                                    }
                                } else {
                                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_go_up,0,0,0);
                                }

                                RecyclerViewHeaderExpand(realindex);
                            }
                        }
                        return true;
                    }
                });

                Log.d(TAG,"onBind - informed");
            } else {
                // A body row shows its order code and lines from ordersinfo at the same position.
                OrderHolder orderHolder = (OrderHolder) holder;
                orderHolder.tvPID.setText(ordersinfo.get(position).getCODDOC());

                // Lauch adapter!
                EfficientAdapter adapter = new EfficientAdapter(MainActivity.this,position);
                // A new EfficientAdapter is made on every bind, so the list always shows the
                // current lines of that row.
                orderHolder.lvItemsList.setAdapter(adapter);

            }
        }

        // Return the size your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {

            // Header and body rows both count, so the row count equals the size of all three
            // lists.
            return itemTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position);
        }
    }

    /**
     * Returns only the header Orders. The null orders entries of body rows are skipped by checking
     * itemTypes at the same index.
     */
    public ArrayList<Order> getCurrentList() {

        ArrayList<Order> array = new ArrayList<>();

        for (int i = 0; i < orders.size(); i++) {
            Order item = orders.get(i);
            if (itemTypes.get(i) == ITEMTYPE_HEADER) {
                array.add(item);
            }
        }

        return array;
    }

    /**
     * orders.size() counts body rows too, but only headers are passed to FeedBack; with no orders
     * a toast is shown instead.
     */
    public void send_feedback() {
        Log.d(TAG,"send_feedback");

        if (orders.size() > 0) {
            Intent intent = new Intent(this,FeedBack.class);
            intent.putParcelableArrayListExtra("orders",getCurrentList());
            startActivity(intent);
        } else {
            Toast.makeText(this,R.string.no_orders,Toast.LENGTH_LONG).show();
        }
    }

    // ======== ADD ITEM RECYCLERVIEW ==============

    private void RecyclerViewAddItem(int index) {

        // index is the header's adapter position; Product_Edit is opened in add mode for that
        // order's CODDOC, and the result returns as ADD_POSITION.
        Order oDoc = orders.get(index);

        // open new window to select item

        Intent i = new Intent(MainActivity.this,Product_Edit.class);
        i.putExtra("AddNewItem",true);
        i.putExtra("CODDOC",oDoc.CODDOC);

        startActivityForResult(i,ADD_POSITION);
    }

    /**
     * Same checks and flow as addNewOrder, including the createorder flag and the cutoff after
     * hour 15 for tomorrow, but it opens ReturnOrderActivity with its own dialog text.
     */
    private void addNewReturnOrder() {

        if (!isAuthorized) {
            Toast.makeText(this,R.string.error_not_authorized,Toast.LENGTH_LONG).show();
            return;
        }

        if (current_date_str.isEmpty())
        {
            return;
        }

        if (!sp.getBoolean("createorder",false))
        {
            Toast.makeText(this,R.string.error_restricted,Toast.LENGTH_LONG).show();
            return;
        }

        // Set before the cutoff check so the list reloads on the next resume even when the dialog
        // stops the return screen from opening.
        needReload=true;

        Intent i = new Intent(MainActivity.this,ReturnOrderActivity.class);
        i.putExtra("order_date",current_date_str);

        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE,1);

        // Same rule as for orders: the selected date is tomorrow and the current hour is above 15.
        if ((now.get(Calendar.YEAR) == current_date.get(Calendar.YEAR)) &&
                (now.get(Calendar.MONTH) == current_date.get(Calendar.MONTH)) &&
                (now.get(Calendar.DAY_OF_MONTH) == current_date.get(Calendar.DAY_OF_MONTH)) &&
                (now.get(Calendar.HOUR_OF_DAY) > 15)) // Если текущее время > 15 часов
        {
            AlertDialog.Builder info = new AlertDialog.Builder(this);

            info.setTitle("Внимание!")
                    .setMessage("Приём возвратов на этот день уже завершён. Изменить дату?")
                    .setCancelable(false)
                    .setPositiveButton(R.string.txtOK,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // OK moves the date to the day after tomorrow and reloads, without
                            // opening the return screen.
                            current_date.add(Calendar.DATE,1);
                            UpdateDateTextView();
                            RefreshDocuments();
                        }
                    })
                    .setNegativeButton(R.string.txtCancel,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = info.create();
            alert.show();
            return;
        }

        if (currentConsigneeID!=null && !currentConsigneeID.isEmpty()) {

            i.putExtra("consignee_id",currentConsigneeID);
            i.putExtra("consignee_name",currentConsignee);
        }

        startActivity(i);
    }

}
