/*
 * Wraps the app's local SQLite database. The inner SQLiteOpenHelper creates nine tables on first
 * use, and the outer methods insert, query and clear rows in them. Call open() before any query or
 * delete: every add method opens lazily, but the other methods use mDB directly. Bulk loads can be
 * wrapped in BeginTransaction, SetTransactionSuccess and EndTransaction. Query methods return open
 * Cursors, which the caller must close.
 */
package chpt.ru.franchise.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.util.Log;

public class PTI_BASE {

	/**
	 * Column that holds the uppercased product name, written by addNewProduct and searched by
	 * getAllTovars.
	 */
	public static final String TAG_PRODUCTS_NAME_UPPER = "ncas";
	public static final String TAG_PRODUCTS_TABLE = "tovars";
	public static final String TAG_PRODUCTS_NAME = "name";
	public static final String TAG_PRODUCTS_ED = "ed";
	public static final String TAG_PRODUCTS_ED_ID = "ed_id";
	public static final String TAG_PRODUCTS_PACK = "pack";
	public static final String TAG_PRODUCTS_PACK_ID = "pack_id";
	public static final String TAG_PRODUCTS_VID = "vidtov";
	public static final String TAG_PRODUCTS_PRICE = "price";
	public static final String TAG_PRODUCTS_ID = "gds";

	public static final String TAG_TOVARLINKS_TABLE = "tovarlinks";
	public static final String TAG_TOVARLINKS_TABLE_CONSCODE = "conscode";
	public static final String TAG_TOVARLINKS_TABLE_GDSID = "gdsid";
	public static final String TAG_TOVARLINKS_TABLE_PRICE = "price";
	public static final String TAG_TOVARLINKS_TABLE_MML = "mml";

	public static final String TAG_CONTRAGENTS_TABLE = "contragents";
	public static final String TAG_CONSIGNEES_TABLE = "consignees";
	public static final String TAG_CONTRACTS_TABLE = "contracts";
	public static final String TAG_ID = "id";
	public static final String TAG_ID_CONTR = "idcontr";
	public static final String TAG_NAME = "name";
	
	public static final String TAG_ORDER_TABLE = "order_info";
	public static final String TAG_ORDER_TABLE_CODDOC= "CODDOC";
	public static final String TAG_ORDER_TABLE_GDS = "GDS";
	public static final String TAG_ORDER_TABLE_GDSNAME = "GDSNAME";
	public static final String TAG_ORDER_TABLE_MSM = "MSM";
	public static final String TAG_ORDER_TABLE_MSMNAME = "MSMNAME";
	public static final String TAG_ORDER_TABLE_PRICE = "PRICE";
	public static final String TAG_ORDER_TABLE_AMOUNT = "AMOUNT";
	public static final String TAG_ORDER_TABLE_SUMMA = "SUMMA";
	
	public static final String TAG_ORDERS_TABLE = "orders";
	public static final String TAG_ORDERS_TABLE_NUMDOC = "NUMDOC";
	public static final String TAG_ORDERS_TABLE_GET_DATA = "GET_DATA";
	public static final String TAG_ORDERS_TABLE_GET_TIME = "GET_TIME";
	public static final String TAG_ORDERS_TABLE_DATA = "DATA";
	public static final String TAG_ORDERS_TABLE_SUMMA = "SUMMA";
	public static final String TAG_ORDERS_TABLE_CONTRAGENT = "CONTRAGENT";
	public static final String TAG_ORDERS_TABLE_CONSIGNEE = "CONSIGNEE";
	public static final String TAG_ORDERS_TABLE_CONTRACT = "CONTRACT";
	public static final String TAG_ORDERS_TABLE_CODDOC = "CODDOC";
	public static final String TAG_ORDERS_TABLE_SKLAD = "SKLAD";
	public static final String TAG_ORDERS_TABLE_DOLG_1 = "DOLG_1";
	public static final String TAG_ORDERS_TABLE_DOLG_2 = "DOLG_2";
	public static final String TAG_ORDERS_TABLE_DOLG_3 = "DOLG_3";
	public static final String TAG_ORDERS_TABLE_DOLG_4 = "DOLG_4";
	public static final String TAG_PRODUCTS_MSM = "tovars_msm";
	
	public static final String TAG_PRODUCTS_MSM_COEFF = "coeff";
	public static final String TAG_PRODUCTS_MSM_IDMSM = "id_msm";
	
	private final Context mCtx;

	/**
	 * mDBHelper stays null until open() runs, either directly or from an add method; mDB is the
	 * writable handle that every query, insert and delete uses.
	 */
	private pti_database mDBHelper;
	private SQLiteDatabase mDB;

	public PTI_BASE(Context ctx){
		mCtx = ctx;
	}

	/**
	 * Each call builds a new helper; getWritableDatabase runs onCreate to build the schema if the
	 * database file does not exist yet.
	 */
	public void open(){
		mDBHelper = new pti_database(mCtx);
		mDB = mDBHelper.getWritableDatabase();
	}

	/**
	 * Does nothing if open() never ran, because a null helper is skipped.
	 */
	public void close(){
		if (mDBHelper != null) mDBHelper.close();
	}
	
	/**
	 * Call these in this order: BeginTransaction, the writes, SetTransactionSuccess, then
	 * EndTransaction. EndTransaction commits only if SetTransactionSuccess ran; otherwise it rolls
	 * the writes back.
	 */
	public void BeginTransaction(){	mDB.beginTransaction();	}
	
	public void SetTransactionSuccess(){ mDB.setTransactionSuccessful();}
	
	public void EndTransaction(){	mDB.endTransaction();}  
	
	/**
	 * An empty word returns every product, ordered by name. Otherwise the word is uppercased,
	 * wrapped in % and matched against ncas, so "milk" becomes "%MILK%". SQLite's LIKE folds case
	 * only for ASCII letters, so both sides are uppercased in Java. Rows from a search come back
	 * unordered, and word must not be null.
	 */
	public Cursor getAllTovars(String word){
		String query;
		if (word.length()==0)
			return mDB.query(TAG_PRODUCTS_TABLE, null, null, null, null, null, TAG_PRODUCTS_NAME);
		else
			query = "select * from "+TAG_PRODUCTS_TABLE+" where "+TAG_PRODUCTS_NAME_UPPER+" like ?";
		Log.d("Franchise_QQ",query);
		return mDB.rawQuery(query,new String[]{"%"+word.toUpperCase()+"%"});
	}

	public Cursor getOrders(){
		return mDB.query(TAG_ORDERS_TABLE, null, null, null, null, null, null);
	}

	public Cursor getOrderInfo(){
		return mDB.query(TAG_ORDER_TABLE, null, null, null, null, null, null);
	}

	/**
	 * Joins tovarlinks to tovars on gdsid = gds for one conscode and sorts by vidtov, then name.
	 * The inner join drops links that have no matching product row.
	 */
	public Cursor getLinksConsignee(String id){
		String query= "select TL.gdsid as gdsid , TL.mml as mml , TL.price as price , TOV.name as name , TOV.ed as ed , TOV.pack , TOV.pack_id , TOV.vidtov from tovarlinks as TL inner join tovars as TOV on TL.gdsid = TOV.gds where TL.conscode = ? order by TOV.vidtov, TOV.name";
		Log.d("Franchise_QQ",query);
		return mDB.rawQuery(query,new String[]{id});
	}
	
	/**
	 * Same join, narrowed to one product for that consignee. tovarlinks has no key, so repeated
	 * inserts of the same pair return several rows.
	 */
	public Cursor getLinksConsignee(String id, String gds){
		String query = "select TL.gdsid as gdsid , TL.mml as mml , TL.price as price , TOV.name as name , TOV.ed as ed , TOV.pack , TOV.pack_id , TOV.vidtov from tovarlinks as TL inner join tovars as TOV on TL.gdsid = TOV.gds where TL.conscode = ? and TL.gdsid = ? order by TOV.vidtov, TOV.name";
		Log.d("Franchise_QQ",query);
		return mDB.rawQuery(query,new String[]{id, gds});
	}

	/**
	 * Looks up a product by its gds key; the primary key allows at most one row.
	 */
	public Cursor getTovarbyID(String id){
		String sql = "select name, ed, pack, pack_id, price, vidtov from "+TAG_PRODUCTS_TABLE+" where "+TAG_PRODUCTS_ID+ " = ?";
		Log.d("Franchise_QQ",sql);
		return mDB.rawQuery(sql,new String[] {id});
	}
	
	/**
	 * Returns every unit row for a product; id_msm is also aliased as _id, the column that
	 * Android's CursorAdapter requires.
	 */
	public Cursor getMSMbyID(String id){
		String sql = "select id, id_msm _id, id_msm, name, coeff from "+TAG_PRODUCTS_MSM+ " where id = ?";
		Log.d("Franchise_QQ",sql);
		return mDB.rawQuery(sql,new String[] {id});
	}

	/**
	 * Returns the name column for a product and unit pair, or an empty string when no row matches.
	 * Only the first row is read, and the cursor is closed on both paths.
	 */
	public String getMSMTovarbyID(String id, String id_msm){
		String sql = "select id, id_msm _id, id_msm, name, coeff from "+TAG_PRODUCTS_MSM+ " where id = ? and id_msm = ?";
		Cursor cursor = mDB.rawQuery(sql,new String[] {id, id_msm});
		if (cursor.moveToFirst()){
			String result =  cursor.getString(cursor.getColumnIndex(TAG_NAME));
			cursor.close();
			return result;
		}
		else
			cursor.close();
			return "";
	}

	/**
	 * Same lookup as getMSMTovarbyID, but returns the coeff column as text, or null when no row
	 * matches.
	 */
	@Nullable
	public String getCoeffTovarbyID(String id, String id_msm){
		String sql = "select id, id_msm _id, id_msm, name, coeff from "+TAG_PRODUCTS_MSM+ " where id = ? and id_msm = ?";
		Cursor cursor = mDB.rawQuery(sql,new String[] {id, id_msm});
		if (cursor.moveToFirst()){
			String result = cursor.getString(cursor.getColumnIndex(TAG_PRODUCTS_MSM_COEFF));
			cursor.close();
			return result;
		}
		else
			cursor.close();
			return null;
	}

	/**
	 * Stores the name twice: as given, and uppercased into ncas for getAllTovars. gds is the
	 * primary key, so a second insert with the same gds fails, and insert returns -1 instead of
	 * throwing.
	 */
	public void addNewProduct(String gds, String name, String ed, String ed_id, String pack, String pack_id, String vidtov, String price){
		if (mDBHelper == null) open();
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put(TAG_PRODUCTS_ID,gds);
		cv.put(TAG_PRODUCTS_NAME,name);
		cv.put(TAG_PRODUCTS_ED,ed);
		cv.put(TAG_PRODUCTS_NAME_UPPER, name.toUpperCase());
		cv.put(TAG_PRODUCTS_ED_ID,ed_id);
		cv.put(TAG_PRODUCTS_PACK,pack);
		cv.put(TAG_PRODUCTS_PACK_ID,pack_id);
		cv.put(TAG_PRODUCTS_VID,vidtov);
		cv.put(TAG_PRODUCTS_PRICE,price);
		mDB.insert(TAG_PRODUCTS_TABLE, null, cv);
	}

	/**
	 * tovars_msm has no key, so repeated calls add duplicate rows.
	 */
	public void addNewMSM(String id, String id_msm, String name, String coeff){
		if (mDBHelper == null) open();
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put(TAG_ID,id);
		cv.put(TAG_PRODUCTS_MSM_IDMSM,id_msm);
		cv.put(TAG_NAME,name);
		cv.put(TAG_PRODUCTS_MSM_COEFF,coeff);
		mDB.insert(TAG_PRODUCTS_MSM, null, cv);
	}

	/**
	 * id is the primary key here, in contracts and in consignees, so a duplicate id is rejected
	 * and insert returns -1.
	 */
	public void addContragent(String id, String name){
		if (mDBHelper == null) open();
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put(TAG_ID,id);
		cv.put(TAG_NAME,name);
		mDB.insert(TAG_CONTRAGENTS_TABLE, null, cv);
	}

	/**
	 * idcontr is stored alongside id and name; for consignees, getConsignees filters on this same
	 * column.
	 */
	public void addContract(String id, String id_contr, String name){
		if (mDBHelper == null) open();
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put(TAG_ID,id);
		cv.put(TAG_NAME,name);
		cv.put(TAG_ID_CONTR,id_contr);
		mDB.insert(TAG_CONTRACTS_TABLE, null, cv);
	}

	public void addConsignee(String id, String id_contr, String name){
		if (mDBHelper == null) open();
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put(TAG_ID,id);
		cv.put(TAG_NAME,name);
		cv.put(TAG_ID_CONTR,id_contr);
		mDB.insert(TAG_CONSIGNEES_TABLE, null, cv);
	}

	/**
	 * mml goes into the table's only integer column; the other values are text.
	 */
	public void addNewTovarlink(String consCode, String gdsId, String price, int mml){
		if (mDBHelper == null) open();
		ContentValues cv = new ContentValues();
		cv.put(TAG_TOVARLINKS_TABLE_CONSCODE, consCode);
		cv.put(TAG_TOVARLINKS_TABLE_GDSID,gdsId);
		cv.put(TAG_TOVARLINKS_TABLE_PRICE, price);
		cv.put(TAG_TOVARLINKS_TABLE_MML, mml);
		mDB.insert(TAG_TOVARLINKS_TABLE, null, cv);
	}
	
	/**
	 * Inserts one row into orders. Only the autoincrement id is unique, so the same numDoc can be
	 * stored twice.
	 */
	public void addNewOrder(String numDoc, String getData, String getTime,
							String data, String summa, String contragent,
							String consignee, String contract,
							String coddoc, String sklad, String dolg1,
							String dolg2, String dolg3, String dolg4){
		if (mDBHelper == null) open();
		ContentValues cv = new ContentValues();
		cv.put(TAG_ORDERS_TABLE_NUMDOC, numDoc);
		cv.put(TAG_ORDERS_TABLE_GET_DATA, getData);
		cv.put(TAG_ORDERS_TABLE_GET_TIME, getTime);
		cv.put(TAG_ORDERS_TABLE_DATA, data);
		cv.put(TAG_ORDERS_TABLE_SUMMA, summa);
		cv.put(TAG_ORDERS_TABLE_CONTRAGENT, contragent);
		cv.put(TAG_ORDERS_TABLE_CONSIGNEE, consignee);
		cv.put(TAG_ORDERS_TABLE_CONTRACT, contract);
		cv.put(TAG_ORDERS_TABLE_CODDOC, coddoc);
		cv.put(TAG_ORDERS_TABLE_DOLG_1, dolg1);
		cv.put(TAG_ORDERS_TABLE_DOLG_2, dolg2);
		cv.put(TAG_ORDERS_TABLE_DOLG_3, dolg3);
		cv.put(TAG_ORDERS_TABLE_DOLG_4, dolg4);
		cv.put(TAG_ORDERS_TABLE_SKLAD, sklad);
		mDB.insert(TAG_ORDERS_TABLE, null, cv);
	}
	
	/**
	 * Adds one row to order_info; rows share a CODDOC value with orders, but no constraint links
	 * the two tables.
	 */
	public void addOrderLine(String coddoc, String gds, String gdsName, String msm,
							 String msmName, String price, String amount, String summa){
		if (mDBHelper == null) open();
		ContentValues cv = new ContentValues();
		cv.put(TAG_ORDER_TABLE_CODDOC, coddoc);
		cv.put(TAG_ORDER_TABLE_GDS, gds);
		cv.put(TAG_ORDER_TABLE_GDSNAME, gdsName);
		cv.put(TAG_ORDER_TABLE_MSM, msm);
		cv.put(TAG_ORDER_TABLE_MSMNAME, msmName);
		cv.put(TAG_ORDER_TABLE_PRICE, price);
		cv.put(TAG_ORDER_TABLE_AMOUNT, amount);
		cv.put(TAG_ORDER_TABLE_SUMMA, summa);
		mDB.insert(TAG_ORDER_TABLE, null, cv);
	}
	
	

	/**
	 * These deletes use mDB directly, so open() must have run first. Products and their unit rows
	 * are cleared together.
	 */
	public void deleteAllProducts(){
		mDB.execSQL("delete from tovars;");
		mDB.execSQL("delete from tovars_msm;");
	}

	/**
	 * Clears all three tables that addContragent, addContract and addConsignee fill.
	 */
	public void deleteAllContragents(){
		mDB.execSQL("delete from contragents;");
		mDB.execSQL("delete from contracts;");
		mDB.execSQL("delete from consignees;");
	}
	
	public void deleteAllOrders(){
		mDB.execSQL("delete from orders;");
	}
	
	public void deleteOrderInfo(){
		mDB.execSQL("delete from order_info;");
	}

	public void deleteAllLinks(){
		mDB.execSQL("delete from tovarlinks;");
	}

	/**
	 * order_rescopy is cleared and read as a whole; its column names are literal strings, not TAG
	 * constants.
	 */
	public void clearOrderRescopy(){ mDB.execSQL("delete from order_rescopy;");}

	public Cursor getOrderRescopy(){ return  mDB.query("order_rescopy",null,null,null,null,null,null);}

	/**
	 * in_matrix goes into an integer column; all other values are stored as text.
	 */
	public void addOrderRescopy(String GID, String name, String ed, String pack, String pack_id, String price, int in_matrix, String amount){
		if (mDBHelper == null) open();
		ContentValues cv = new ContentValues();
		cv.put("GID",GID);
		cv.put("NAME",name);
		cv.put("ED",ed);
		cv.put("PACK",pack);
		cv.put("PACK_ID",pack_id);
		cv.put("PRICE",price);
		cv.put("IN_MATRIX",in_matrix);
		cv.put("AMOUNT",amount);
		mDB.insert("order_rescopy", null, cv);
	}

	/**
	 * id is aliased as _id so that the cursor has the column Android's CursorAdapter requires.
	 */
	public Cursor getConsignees(String id_contr){
		String query = "select id as _id, name from consignees where idcontr = ?";
		Log.d("Franchise_QQ",query);
		return mDB.rawQuery(query,new String[]{id_contr});
	}

	/**
	 * onCreate runs only when no database named chpt_base exists, so changes to it reach existing
	 * installs only through a DB_VERSION change, which calls onUpgrade instead.
	 */
	private class pti_database extends SQLiteOpenHelper {

		private static final String DB_NAME = "chpt_base";
		private static final int DB_VERSION = 1;

		public pti_database(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("Franchise_QQ","--- onCreate database ---");
			// Every column is text except orders.id, tovarlinks.mml and order_rescopy.IN_MATRIX,
			// so prices, amounts and sums are stored as text.
			db.execSQL("create table tovars ("
					+ "gds text primary key," 
					+ TAG_PRODUCTS_NAME
					+ " text, "
					+ TAG_PRODUCTS_NAME_UPPER
					+ " text, "
					+ TAG_PRODUCTS_ED
					+ " text, "
					+ TAG_PRODUCTS_ED_ID
					+ " text, "
					+ TAG_PRODUCTS_PACK
					+ " text, "
					+ TAG_PRODUCTS_PACK_ID
					+ " text, "
					+ TAG_PRODUCTS_VID
					+ " text, " 
					+ TAG_PRODUCTS_PRICE
					+ " text"
					+ ");");
			
			db.execSQL("create table tovarlinks ("
					+ TAG_TOVARLINKS_TABLE_CONSCODE
					+ " text, "
					+ TAG_TOVARLINKS_TABLE_GDSID
					+ " text, " 
					+ TAG_TOVARLINKS_TABLE_PRICE
					+ " text, "
					+ TAG_TOVARLINKS_TABLE_MML 
					+ " integer"
					+ ");");
			
			db.execSQL("create table orders ("
					+ "id integer primary key autoincrement,"
					+ TAG_ORDERS_TABLE_NUMDOC
					+ " text, "
					+ TAG_ORDERS_TABLE_GET_DATA
					+ " text, " 
					+ TAG_ORDERS_TABLE_GET_TIME
					+ " text, "
					+ TAG_ORDERS_TABLE_DATA
					+ " text, "
					+ TAG_ORDERS_TABLE_SUMMA
					+ " text," 
					+ TAG_ORDERS_TABLE_CONTRAGENT
					+ " text, "
					+ TAG_ORDERS_TABLE_CONSIGNEE
					+ " text, "
					+ TAG_ORDERS_TABLE_CONTRACT
					+ " text, "
					+ TAG_ORDERS_TABLE_CODDOC
					+ " text, "
					+ TAG_ORDERS_TABLE_SKLAD
					+ " text,"
					+ TAG_ORDERS_TABLE_DOLG_1
					+ " text, "
					+ TAG_ORDERS_TABLE_DOLG_2
					+ " text, "
					+ TAG_ORDERS_TABLE_DOLG_3
					+ " text, "
					+ TAG_ORDERS_TABLE_DOLG_4
					+ " text"
					+ ");" );
			
			db.execSQL("create table order_info ("
					+ TAG_ORDER_TABLE_CODDOC
					+ " text, "
					+ TAG_ORDER_TABLE_GDS
					+ " text, "
					+ TAG_ORDER_TABLE_GDSNAME
					+ " text, "
					+ TAG_ORDER_TABLE_MSM
					+ " text, "
					+ TAG_ORDER_TABLE_MSMNAME
					+ " text,"
					+ TAG_ORDER_TABLE_PRICE
					+ " text, "
					+ TAG_ORDER_TABLE_AMOUNT
					+ " text, "
					+ TAG_ORDER_TABLE_SUMMA
					+ " text" 
					+ ");" );
			
			db.execSQL("create table contragents ("
					+ TAG_ID
					+ " text primary key,"
					+ TAG_NAME
					+ " text"
					+ ");" );
			
			db.execSQL("create table consignees ("
					+ TAG_ID
					+ " text primary key,"
					+ TAG_ID_CONTR
					+ " text,"
					+ TAG_NAME
					+ " text"
					+ ");" );

			db.execSQL("create table contracts ("
					+ TAG_ID
					+ " text primary key,"
					+ TAG_ID_CONTR
					+ " text,"
					+ TAG_NAME
					+ " text"
					+ ");" );

			db.execSQL("create table tovars_msm ("
					+ TAG_ID
					+ " text, "
					+ TAG_PRODUCTS_MSM_IDMSM
					+ " text,"
					+ TAG_NAME
					+ " text, "
					+ TAG_PRODUCTS_MSM_COEFF
					+ " text"
					+ ");");

			db.execSQL("create table order_rescopy ( "
					+ "GID text, NAME text, ED text, PACK text, PACK_ID text, PRICE text, IN_MATRIX integer, AMOUNT text"
					+ ");" );

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs the old and new version numbers; no table is altered.
			Log.d("Franchise_QQ","onUpgrade started!");
			Log.d("Franchise_QQ","oldVersion = "+Integer.toString(oldVersion)+", newVersion = "+Integer.toString(newVersion));
		}
	}
};
