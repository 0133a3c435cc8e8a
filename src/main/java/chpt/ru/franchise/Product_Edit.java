/*
 * Runs a screen for editing one document line: picking a product, its pack and an amount, then
 * handing them back to the caller in a result intent. Intent extras choose the mode: 0 edits an
 * existing line, 1 adds a new one, 2 changes only the amount. Touching the right-hand edge of the
 * product caption opens the product list, and its reply arrives in onActivityResult. Touching the
 * pack caption opens a pack dialog, whose callback sets PACK_ID. Set_MSM_Price turns GDS_ID and
 * PACK_ID into a price and a caption, and the check action validates the fields and finishes with
 * RESULT_OK.
 */
package chpt.ru.franchise;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import chpt.ru.franchise.utility.PTI_BASE;

import java.util.Locale;

public class Product_Edit extends AppCompatActivity implements Select_MSM_Dlg.OnMSMSelectedListener, Select_MSM_Dlg_Return.OnReturnMSMSelectedListener {
    private static final String TAG = "Product_Edit";
    /**
     * Product id. It is empty in mode 1 until a product is picked, which blocks the pack dialog
     * and saving; mode 2 sets it to "0" so those checks pass.
     */
    String GDS_ID;
    String PACK_ID;
    /**
     * Assigned from the intent in mode 0; Set_MSM_Price replaces it only when it finds both pack
     * coefficients, and otherwise it keeps its previous value.
     */
    String Price;
    /**
     * Sent back as PACK_NAME. Set_MSM_Price or the return-dialog callback fills it; in mode 2 it
     * stays "".
     */
    String PACK_NAME = "";
    TextView Tov_Name, MSM_Name;
    EditText Amount;
    Toolbar toolbar;
    int mode_edit; // 0 - редактирование товара. 1 - добавление. 2 - изменение количества
    /**
     * IDLINE and CODDOC pass through to the result: both in mode 2, and CODDOC alone in mode 1.
     */
    String IDLINE = "";
    String CODDOC = "";
    /**
     * Amount shown when mode 2 opens; saving is refused while the entered amount equals it.
     */
    Double Old_Amount = 0.0;
    /**
     * When set, the pack dialog offers packs from MSMS instead of the database, and picking one
     * sets the caption without recalculating the price.
     */
    boolean return_mode = false;
    /**
     * JSON array of packs taken from the "MSMS" extra and forwarded unchanged to
     * Select_MSM_Dlg_Return.
     */
    String MSMS = "";

    int position; // только для редактирования существующего товара!

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_edit);

        Intent intent = getIntent();
        mode_edit = 0;
        // Later checks override earlier ones: EditAmount beats AddNewItem, and ReturnItem forces
        // mode 0. For example, AddNewItem plus ReturnItem gives mode 0 with return_mode set,
        // though CODDOC has already been copied.
        if (intent.hasExtra("AddNewItem"))
            if (intent.getBooleanExtra("AddNewItem",true)) {
                mode_edit = 1;
                if (intent.hasExtra("CODDOC"))
                    CODDOC = intent.getStringExtra("CODDOC");
            }
        if (intent.hasExtra("EditAmount"))
            if (intent.getBooleanExtra("EditAmount",true)) mode_edit = 2;
        if (intent.hasExtra("ReturnItem")) {
            mode_edit = 0;
            return_mode = true;
            MSMS = intent.getStringExtra("MSMS");
            Log.d(TAG, MSMS);
        }

        Tov_Name = (TextView) findViewById(R.id.tvTovarName);
        MSM_Name = (TextView) findViewById(R.id.tvMSMName);
        Amount = (EditText) findViewById(R.id.etAmount);

        // Only an ACTION_UP whose screen X reaches the right padding area, where the compound
        // drawable sits, opens a dialog. The listener returns true for every event, so all touches
        // on the caption are consumed.
        MSM_Name.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getRawX() >= (MSM_Name.getRight() - MSM_Name.getTotalPaddingRight())) {
                        if (GDS_ID.isEmpty())
                        {
                            Toast.makeText(Product_Edit.this, R.string.error_select_gds, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The normal dialog lists database packs for GDS_ID and answers through
                        // the one-argument OnMSMSelected. The return dialog lists the MSMS packs
                        // and answers through the two-argument one.
                        if (!return_mode) {
                            FragmentManager manager = getFragmentManager();
                            Select_MSM_Dlg dialog = new Select_MSM_Dlg();
                            Bundle bundle = new Bundle(1);
                            bundle.putString("GID", GDS_ID);
                            dialog.setArguments(bundle);
                            dialog.show(manager, "dialog");
                        } else {
                            FragmentManager manager = getFragmentManager();
                            Select_MSM_Dlg_Return dialog = new Select_MSM_Dlg_Return();
                            Bundle bundle = new Bundle(1);
                            bundle.putString("GID", GDS_ID);
                            bundle.putString("MSMS", MSMS);
                            dialog.setArguments(bundle);
                            dialog.show(manager, "dialog");
                        }
                        return true;
                    }
                }
                return true;
            }
        });

        // Any ACTION_UP at the right edge starts AllProducts under request 101; the chosen product
        // comes back through onActivityResult.
        Tov_Name.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getRawX() >= (Tov_Name.getRight() - Tov_Name.getTotalPaddingRight())) {
                        Intent intent = new Intent(Product_Edit.this, AllProducts.class);
                        startActivityForResult(intent,101);
                    }
                }
                return true;
            }
        });

        // Blank ids make the save checks report a missing product or pack until the user chooses
        // them.
        if (mode_edit == 1) {
            GDS_ID = "";
            PACK_ID = "";
            Tov_Name.setText("");
            MSM_Name.setText("");
        }
        else if (mode_edit == 2)
        {
            // Both ids are set to "0" only so the empty checks pass; product and pack cannot be
            // changed here because both drawables are removed below.
            GDS_ID = "0";
            PACK_ID = "0";
            Tov_Name.setText(intent.getStringExtra("GDS_Name"));
            MSM_Name.setText(intent.getStringExtra("PACK_Name") + " (" + intent.getStringExtra("PRICE") + ")");
            Amount.setText(intent.getStringExtra("Amount"));
            //remove 'select' features
            Tov_Name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            MSM_Name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            IDLINE = intent.getStringExtra("IDLINE");
            CODDOC = intent.getStringExtra("CODDOC");
            Double am_amount = 0.0;
            // If the amount text is not a number, Old_Amount stays 0.0.
            try {
                am_amount = Double.parseDouble(intent.getStringExtra("Amount"));
            } catch (NumberFormatException ignored) {
            }
            Old_Amount = am_amount;
        }
        else
        {
            // For an existing line, the ids and price come from the intent, and Set_MSM_Price
            // rebuilds the pack caption; POSITION defaults to -1 when it is absent.
            GDS_ID = intent.getStringExtra("GDS_ID");
            PACK_ID = intent.getStringExtra("PACK_ID");
            Price = intent.getStringExtra("PRICE");

            Tov_Name.setText(intent.getStringExtra("GDS_Name"));
            Set_MSM_Price();

            position = intent.getIntExtra("POSITION", -1);
            Amount.setText(intent.getStringExtra("Amount"));
            // Only the product drawable is removed, so the pack caption still offers pack
            // selection.
            Tov_Name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mode_edit == 1)
            this.toolbar.setTitle(R.string.product_new);
        else if (mode_edit == 2)
            this.toolbar.setTitle(R.string.edit_amount);
        else
            this.toolbar.setTitle(R.string.product_edit);
        this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        setSupportActionBar(this.toolbar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        Log.d("Franchise_QQ", "onActivityResult - RESULT received!");
        // A result with no data, for example a plain back press in AllProducts, changes nothing.
        if (intent==null)
            return;
        // 101 is the product list request. Any other result leaves the fields
        // as they were.
        if ((resultCode==RESULT_OK)&&(requestCode==101))
        {

        PTI_BASE dbase;
        Cursor c;

        dbase = new PTI_BASE(this);
        dbase.open();

        String gid = intent.getStringExtra("gid");
        c = dbase.getTovarbyID(gid);

        // Every row is visited and the last one wins; PACK_ID becomes the product's own pack.
        if (c.moveToFirst()) {
            int col1 = c.getColumnIndex("name");
            int col2 = c.getColumnIndex("pack");
            int col3 = c.getColumnIndex("pack_id");

            do {
                GDS_ID = gid;
                Tov_Name.setText(c.getString(col1));
                MSM_Name.setText(c.getString(col2));
                PACK_ID = c.getString(col3);
            } while (c.moveToNext());
        } else
            Log.d("Franchise_QQ", "0 rows");
        c.close();
        dbase.close();
        // Old and new pack are the same here, so the coefficient ratio is 1 and the price stays
        // the stored or consignee price, e.g. 10 with coeffs 1 and 1 gives "10.0".
        Set_MSM_Price(); //first time we get price from MSM code
        }
    }

    /**
     * Fills Price and the pack caption for GDS_ID and PACK_ID. The stored product price is taken
     * first, replaced by the price of the consignee (the intent's, else the saved one) if one
     * exists, then scaled from the product's own pack to the selected one. Since it always
     * restarts from the stored price, repeated pack changes do not compound.
     */
    public void Set_MSM_Price() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A consignee id in the intent takes priority over the saved preference; with neither, an
        // empty string is used.
        String GUUID = getIntent().hasExtra("consignee_id") ? getIntent().getStringExtra("consignee_id") : sp.getString("consignee_id","");
        PTI_BASE dbase = new PTI_BASE(this);
        dbase.open();
        // The last row supplies the stored price and the product's own pack, which later serves as
        // the old pack.
        Cursor c = dbase.getTovarbyID(GDS_ID); //now get old pack_id
        String OldPACK = "";
        String price="0";
        if (c.moveToFirst()) {
            int col2 = c.getColumnIndex("pack_id");
            int col3 = c.getColumnIndex("price");
            do {
                price = c.getString(col3);
                OldPACK = c.getString(col2);
            } while (c.moveToNext());
        }
        c.close();
        //no pack found for the product
        if (OldPACK.isEmpty()) {
            Toast.makeText(this,"Не выбрана номенклатура!",Toast.LENGTH_LONG).show();
            dbase.close();
            return;
        }
        //first we try to find price which specified for this consignee for this new GOOD
        c = dbase.getLinksConsignee(GUUID, GDS_ID);
        // The last matching consignee row overrides the stored price; with no rows the stored
        // price is kept.
        if (c.moveToFirst()) {
            int col1 = c.getColumnIndex("price");
            do {
                price = c.getString(col1);
            } while (c.moveToNext());
        }
            c.close();
            //we'll not close db here, because with this db we get coeffs

            c = dbase.getMSMbyID(GDS_ID); //now get coeffs for OLD and NEW pack
            String newPACK = "";
            // "0" marks a coefficient that was not found.
            String coeffOLD = "0";
            String coeffNEW = "0";
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex("id_msm")).equals(OldPACK)) {
                        coeffOLD = c.getString(c.getColumnIndex("coeff"));
                        Log.d("Franchise_QQ", "Old coeff found!");
                    }
                    if (c.getString(c.getColumnIndex("id_msm")).equals(PACK_ID)) {
                        coeffNEW = c.getString(c.getColumnIndex("coeff"));
                        newPACK = c.getString(c.getColumnIndex("name"));
                        Log.d("Franchise_QQ", "New coeff found!");
                    }
                } while (c.moveToNext());
                // price is recalculated only when both coefficients are known
                if (!coeffOLD.equals("0") && !coeffNEW.equals("0")) {
                    try {
                        double _p = Double.parseDouble(price);
                        double _coeffOLD = Double.parseDouble(coeffOLD);
                        double _coeffNEW = Double.parseDouble(coeffNEW);
                        // Scales the price from the old pack to the new one and rounds it to
                        // cents: price "120" with coeffOLD "12" and coeffNEW "6" gives 120/12*6 =
                        // 60.0, so Price is "60.0".
                        _p = Math.round(_p / _coeffOLD * _coeffNEW * 100.0) / 100.0;
                        Price = Double.toString(_p);
                    } catch (NumberFormatException e) {
                        // Any unparsable price or coefficient turns the price into "0".
                        Price = "0";
                    }
                }
                // Runs even when Price was not recalculated. If PACK_ID matches no row, newPACK
                // stays "" and the caption reads " (price)".
                MSM_Name.setText(newPACK + " ("+Price+")");
                PACK_NAME = newPACK;
            } else Log.d("Franchise_QQ", "Product_EDIT: 0 rows in MSM");
            c.close();
            dbase.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_editproduct, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            // Back navigation finishes without setting RESULT_OK, so the caller receives no line.
            onBackPressed();
            return true;
        }
        if (id == R.id.action_check)
        {
            if (GDS_ID.isEmpty())
            {
                Toast.makeText(this,"Не выбрана номенклатура!",Toast.LENGTH_LONG).show();
                return true;
            }
            if (PACK_ID.isEmpty())
            {
                Toast.makeText(this,"Не выбрана единица измерения!",Toast.LENGTH_LONG).show();
                return true;
            }

            double am_amount = 0.0;

            try {
                // Text that is not a number is saved as 0.0 rather than rejected.
                am_amount = Double.parseDouble(Amount.getText().toString());
            } catch (NumberFormatException ignored) {
            }

            // Если это режим редактирования, то проверить старое и новое число
            // Новое должно отличаться от старого

            if (mode_edit == 2) {
               // Old_Amount is unboxed, so this compares numeric values: an old 3.0 and a typed
               // "3" are equal and the save is refused.
               if (Old_Amount == am_amount)
               {
                   Toast.makeText(this,"Новое количество должно отличаться от старого!",Toast.LENGTH_LONG).show();
                   return true;
               }
            }
            // Всё ок, выбирай
            Intent returnIntent = new Intent();
            // Only the AddNewItem=false line belongs to the else; the extras from GDS_ID through
            // Amount are added in every mode.
            if (mode_edit == 1)
            {
                returnIntent.putExtra("AddNewItem", true);
                returnIntent.putExtra("CODDOC",CODDOC);
            }
            else
                returnIntent.putExtra("AddNewItem", false);
                returnIntent.putExtra("GDS_ID", GDS_ID);
                returnIntent.putExtra("GDS_NAME", Tov_Name.getText());
                returnIntent.putExtra("PACK_ID", PACK_ID);
                returnIntent.putExtra("PACK_NAME",PACK_NAME);
                returnIntent.putExtra("PRICE",Price);
                // Locale.ROOT keeps a dot as the decimal separator, and one decimal place is kept:
                // 3 becomes "3.0" and 1.26 becomes "1.3".
                returnIntent.putExtra("Amount", String.format(Locale.ROOT, "%.1f",am_amount));
            // Mode 0, including return mode, reports the list position of the line it edited.
            if (mode_edit == 0)
                returnIntent.putExtra("POSITION", position);
            if (mode_edit == 2) {
                returnIntent.putExtra("IDLINE",IDLINE);
                returnIntent.putExtra("CODDOC",CODDOC);
            }

            setResult(RESULT_OK, returnIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnMSMSelected(String PACK_ID) {
        //это только вызов диалога с РМ - мы только извлекаем новый PACK_ID

        this.PACK_ID = PACK_ID;
        // Recomputes the price and caption for the newly chosen pack; because Set_MSM_Price
        // restarts from the stored price, the coefficients are not applied twice.
        Set_MSM_Price();
    }

    @Override
    public void OnMSMSelected(String PACK_ID, String PACK_NAME) {
        //это только вызов диалога с РМ - мы только извлекаем новый PACK_ID - ещё отдаём ему NAME
        this.PACK_ID = PACK_ID;
        // The caption shows only the pack name, and Price is left as it was.
        this.MSM_Name.setText(PACK_NAME);
        this.PACK_NAME = PACK_NAME;
    }
}
