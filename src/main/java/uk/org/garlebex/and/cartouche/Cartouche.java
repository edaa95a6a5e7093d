/*
 * Turns the text typed into an EditText into a picture of hieroglyph glyphs, redrawn after every
 * edit. doCartouche reads the field and rewrites it through remapText, an ordered chain of regex
 * replacements that turns letter groups into uppercase glyph tokens. It then splits the result
 * into tokens, looks each up in the static glyphs table and feeds the drawables to a HieroWall,
 * which draws onto a bitmap over a tiled background, mirrored when right-to-left. The picture is
 * shown in an ImageView, and SaveImageTask writes it as a JPEG under Pictures/Cartouche for the
 * share action. The glyphs table and sharedPref must be set up before the first doCartouche call,
 * so onCreate fills them before setView. A stored seed keeps the random glyph variants the same
 * between redraws.
 */
package uk.org.garlebex.and.cartouche;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Several fields are static, so direction, the glyph table and the pixel sizes outlive a single
 * activity instance within the process.
 */
public class Cartouche extends ActionBarActivity {

	private static final int cartoucheMaxWidthDp = 65;
	private static final int cartoucheMaxHeightDp = 50;
	/**
	 * Density-independent sizes; onCreate converts them into the pixel fields below.
	 */
	private static final int paddingDp=2;
	/**
	 * Starts at 2 and is overwritten in onCreate with paddingDp converted to pixels, so it holds
	 * dp only until the first onCreate.
	 */
	static public int padding = 2;
	// cartouche dimensions
	private static int cartoucheMaxWidth = cartoucheMaxWidthDp;
	private static int cartoucheMaxHeight = cartoucheMaxHeightDp;
	/**
	 * Eight times padding in pixels; at density 1.5, padding is (int)(2*1.5+0.5) = 3, so
	 * extraSpace is 24.
	 */
	public static int extraSpace;
	/**
	 * Either CARTOUCHE_ROWS (0) or CARTOUCHE_COLUMNS (1). Because it is static, a recreated
	 * activity comes back in the last chosen layout.
	 */
	private static int direction = 0;

	// transliteration -> glyph resources
	// values are GlyphSets
	public static Hashtable<String,GlyphSet> glyphs=null;
	/**
	 * Read by doCartouche for pref_complements, so it must be assigned before the first render.
	 */
	public static SharedPreferences sharedPref=null;

	/**
	 * doCartouche rebuilds rng from this seed on every call, so the same text yields the same
	 * glyph variants on each redraw. A new seed is drawn only when the field becomes empty.
	 */
	private long seed=0;
	private Random rng;

	// screen density
	private float density;

	// latest images we made
	private Bitmap latestHorizCartouche = null;
	private Bitmap latestVertCartouche = null;
	// last text handled
	private String latestText = null;
	// usable screen size
	private int screenWidth=0;
	/**
	 * Pixel sizes that setView uses to derive rowWidth for either orientation.
	 */
	private int screenHeight=0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();

		Point size=new Point();
		// Display.getSize needs API 13; older devices fall back to the deprecated getters, which
		// give the same two values.
		if(Build.VERSION.SDK_INT>=13) {
			display.getSize(size);
			screenWidth=size.x;
			// With a 1280 px tall display this gives 1280*7/10 = 896 px.
			screenHeight=size.y*7/10; // estimate: 70% of height is available
		}
		else {
			// deprecated API calls
			screenWidth=display.getWidth();
			screenHeight = display.getHeight() * 7 / 10;
		}

		density = getResources().getDisplayMetrics().density;

		rng = new Random();
		// The initial seed for the first piece of text.
		seed = rng.nextLong();

		// Convert the dps to pixels, based on density 
		// Adding 0.5 rounds to the nearest pixel. At density 1.5, 65 dp becomes 98 px and 50 dp
		// becomes 75 px.
		cartoucheMaxWidth = (int) (cartoucheMaxWidthDp * density + 0.5f);
		cartoucheMaxHeight = (int) (cartoucheMaxHeightDp * density + 0.5f);
		padding = (int) (paddingDp * density + 0.5f);
		// At density 2 this is padding 4, so extraSpace is 32.
		extraSpace = padding * 8;

		// It must run before setView, because setView calls doCartouche, which reads glyphs.
		initialiseGlyphs();
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(Cartouche.this);
		
		// Uses the static direction, so an activity recreated after a toggle reopens in the
		// toggled layout.
		setView(direction);

	}

	/**
	 * Swaps between the row and column layouts while keeping the typed text, then rewires the new
	 * views and redraws. rowWidth is the long axis for the chosen layout minus 20. rowHeight is
	 * ROWHEIGHT dp in pixels, plus 20 for columns. For example, at density 2 with a 720 px wide
	 * screen in rows mode, rowWidth = 700 and rowHeight = 120.
	 */
	private void setView(int newDirection) {

		direction = newDirection;

		int layout;
		boolean isRows = direction==CARTOUCHE_ROWS;
		if(isRows) {
			layout=R.layout.activity_cartouche;
		}
		else {
			layout=R.layout.activity_cartouche_vertical;
		}

		rowWidth=((isRows?screenWidth:screenHeight)-20);
		rowHeight=((isRows?0:20)+(int)(ROWHEIGHT*density));
		String oldText="";
		// On the first call from onCreate no content view exists yet, so this is null and the old
		// text stays empty.
		EditText oldEt = (EditText)findViewById(R.id.originalText);
		if (oldEt != null) {
			oldText = oldEt.getText().toString();
		}
		// Replaces every view, so the listener and button wiring below must be added again each
		// time.
		setContentView(layout);
		final EditText et = (EditText)findViewById(R.id.originalText);
		et.setText(oldText);
		// Every edit re-renders through doCartouche(false), which never asks for a timestamped
		// copy.
		et.addTextChangedListener(new TextWatcher() {

			  public void afterTextChanged(Editable s) {

				  doCartouche(false);
				  
			  }
			  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			  public void onTextChanged(CharSequence s, int start, int before, int count){
				  // Runs before afterTextChanged, so clearing the field, including through the
				  // Clear button, gives the next text a fresh set of variant choices.
				  if(s.length()==0) {
					  // create new seed on empty string
					  rng = new Random();
					  seed = rng.nextLong();
				  }
			  }
		});

		Button bt = (Button)findViewById(R.id.clear);
		bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et.setText("");
			}
		});
		
		// render whatever text the field already holds
		doCartouche(false);	
	}

	/**
	 * Builds the lookup used by doCartouche. Keys are single lowercase letters or the
	 * uppercase-plus-digit tokens that remapText produces. Each GlyphSet holds drawable variants,
	 * and some also hold a string of complement letters. Calling put with an existing key replaces
	 * the earlier entry, so only the last HN1 and SN1 definitions take effect. The "k" and "q"
	 * entries share the same three variants.
	 */
	private void initialiseGlyphs() {

		glyphs = new Hashtable<String,GlyphSet>(128);

		// single letters
		glyphs.put("a",new GlyphSet(1,new Integer[]{R.drawable.a3,R.drawable.a5,R.drawable.a6}));
		glyphs.put("b",new GlyphSet(1,new Integer[]{R.drawable.b3}));
		glyphs.put("c",new GlyphSet(1,new Integer[]{R.drawable.c3}));
		glyphs.put("d",new GlyphSet(1,new Integer[]{R.drawable.d3}));
		glyphs.put("e",new GlyphSet(1,new Integer[]{R.drawable.e3}));
		glyphs.put("f",new GlyphSet(1,new Integer[]{R.drawable.f3}));
		glyphs.put("g",new GlyphSet(1,new Integer[]{R.drawable.g3}));
		glyphs.put("h",new GlyphSet(1,new Integer[]{R.drawable.h3}));
		glyphs.put("i",new GlyphSet(1,new Integer[]{R.drawable.i3}));
		glyphs.put("j",new GlyphSet(1,new Integer[]{R.drawable.j3}));
		glyphs.put("k",new GlyphSet(1,new Integer[]{R.drawable.k2,R.drawable.k3,R.drawable.q3}));
		glyphs.put("l",new GlyphSet(1,new Integer[]{R.drawable.l3}));
		glyphs.put("m",new GlyphSet(1,new Integer[]{R.drawable.m3,R.drawable.d38}));
		glyphs.put("n",new GlyphSet(1,new Integer[]{R.drawable.n3,R.drawable.d35,R.drawable.s3}));
		glyphs.put("o",new GlyphSet(1,new Integer[]{R.drawable.o3}));
		glyphs.put("p",new GlyphSet(1,new Integer[]{R.drawable.p4}));
		glyphs.put("q",new GlyphSet(1,new Integer[]{R.drawable.k2,R.drawable.k3,R.drawable.q3}));
		glyphs.put("r",new GlyphSet(1,new Integer[]{R.drawable.r3}));
		glyphs.put("s",new GlyphSet(1,new Integer[]{R.drawable.c3,R.drawable.v39}));
		glyphs.put("t",new GlyphSet(1,new Integer[]{R.drawable.t3}));
		glyphs.put("u",new GlyphSet(1,new Integer[]{R.drawable.w3}));
		glyphs.put("v",new GlyphSet(1,new Integer[]{R.drawable.f3}));
		glyphs.put("w",new GlyphSet(1,new Integer[]{R.drawable.w3,R.drawable.u1}));
		glyphs.put("x",new GlyphSet(1,new Integer[]{R.drawable.k3}));
		glyphs.put("y",new GlyphSet(1,new Integer[]{R.drawable.i3}));
		glyphs.put("z",new GlyphSet(1,new Integer[]{R.drawable.z3}));

		// multi-letter glyphs; the optional last argument lists complements
		glyphs.put("CH1",new GlyphSet(2,new Integer[]{R.drawable.ch3}));
		glyphs.put("SH1",new GlyphSet(2,new Integer[]{R.drawable.sh3}));
		glyphs.put("TH1",new GlyphSet(2,new Integer[]{R.drawable.th3}));
		glyphs.put("A4",new GlyphSet(2,new Integer[]{R.drawable.a4}));
		glyphs.put("PR1",new GlyphSet(2,new Integer[]{R.drawable.pr1},"r"));
		glyphs.put("AH1",new GlyphSet(2,new Integer[]{R.drawable.ah1},"h"));
		glyphs.put("HA1",new GlyphSet(2,new Integer[]{R.drawable.ha1}));
		glyphs.put("HA2",new GlyphSet(2,new Integer[]{R.drawable.ha2}));
		glyphs.put("AK1",new GlyphSet(2,new Integer[]{R.drawable.ak1},"k"));
		glyphs.put("AW1",new GlyphSet(2,new Integer[]{R.drawable.aw1},"w"));
		glyphs.put("BA1",new GlyphSet(2,new Integer[]{R.drawable.ba1}));
	 	glyphs.put("DA1",new GlyphSet(2,new Integer[]{R.drawable.da1}));
	 	glyphs.put("DW1",new GlyphSet(2,new Integer[]{R.drawable.dw1},"w"));	
		glyphs.put("KA1",new GlyphSet(2,new Integer[]{R.drawable.ka1}));
		glyphs.put("PA1",new GlyphSet(2,new Integer[]{R.drawable.pa1}));
		glyphs.put("MA1",new GlyphSet(2,new Integer[]{R.drawable.ma1}));

		glyphs.put("MS1",new GlyphSet(2,new Integer[]{R.drawable.ms1},"s"));
		glyphs.put("NS1",new GlyphSet(2,new Integer[]{R.drawable.ns1},"s"));
		glyphs.put("NW1",new GlyphSet(2,new Integer[]{R.drawable.nw1},"w"));
		glyphs.put("SN1",new GlyphSet(2,new Integer[]{R.drawable.sn1},"n"));
		glyphs.put("SW1",new GlyphSet(2,new Integer[]{R.drawable.sw1,R.drawable.sw2},"w"));
		glyphs.put("SA1",new GlyphSet(2,new Integer[]{R.drawable.sa1,R.drawable.m8,R.drawable.v17,R.drawable.v18,R.drawable.aa17,R.drawable.aa18}));
		glyphs.put("TI1",new GlyphSet(2,new Integer[]{R.drawable.ti1}));
		glyphs.put("WR1",new GlyphSet(2,new Integer[]{R.drawable.wr1},"r"));
		glyphs.put("IR1",new GlyphSet(2,new Integer[]{R.drawable.ir1}));		
		glyphs.put("MI1",new GlyphSet(2,new Integer[]{R.drawable.mi1}));		
		glyphs.put("NI1",new GlyphSet(2,new Integer[]{R.drawable.d41}));

		// When complements are enabled, doCartouche looks up each character of "t m" in turn. The
		// space has no entry and is skipped, so HTM1 is followed by the t and m glyphs.
		glyphs.put("HTM1",new GlyphSet(3,new Integer[]{R.drawable.htm1},"t m"));
		glyphs.put("SMN1",new GlyphSet(3,new Integer[]{R.drawable.smn1},"m n"));
	 	glyphs.put("NFR1",new GlyphSet(3,new Integer[]{R.drawable.nfr1},"f r"));
	 	glyphs.put("IN1",new GlyphSet(2,new Integer[]{R.drawable.in1,R.drawable.a27},"n"));

		glyphs.put("AD1",new GlyphSet(2,new Integer[]{R.drawable.ad1},"d"));
		glyphs.put("BS1",new GlyphSet(2,new Integer[]{R.drawable.bs1},"s"));
		glyphs.put("HPR1",new GlyphSet(3,new Integer[]{R.drawable.hpr1},"p r"));
		glyphs.put("BIT1",new GlyphSet(3,new Integer[]{R.drawable.bit1},"t"));

		glyphs.put("IK1",new GlyphSet(2,new Integer[]{R.drawable.a19}));

		glyphs.put("HH1",new GlyphSet(2,new Integer[]{R.drawable.c11}));
		glyphs.put("HR1", new GlyphSet(2, new Integer[]{R.drawable.d2, R.drawable.a15, R.drawable.n1, R.drawable.t28}, "r"));
		glyphs.put("HN1",new GlyphSet(2,new Integer[]{R.drawable.d33},"n"));
		
		glyphs.put("SAH1", new GlyphSet(3, new Integer[]{R.drawable.d61a}, "h"));
		glyphs.put("IW1",new GlyphSet(2,new Integer[]{R.drawable.e9}));		
		glyphs.put("RW1",new GlyphSet(2,new Integer[]{R.drawable.e34},"w"));		
		glyphs.put("AT1",new GlyphSet(2,new Integer[]{R.drawable.f3gard},"t"));
		
		glyphs.put("WSR1", new GlyphSet(3, new Integer[]{R.drawable.f12}, "s r"));
		glyphs.put("WP1", new GlyphSet(2, new Integer[]{R.drawable.f13}, "p"));
		glyphs.put("AB1", new GlyphSet(2, new Integer[]{R.drawable.f16, R.drawable.d59, R.drawable.f28, R.drawable.r15, R.drawable.w10}, "b"));
		glyphs.put("JAB1",new GlyphSet(2,new Integer[]{R.drawable.w10},"a b"));
		glyphs.put("WSH1", new GlyphSet(2, new Integer[]{R.drawable.w10}, "s h"));
		glyphs.put("BH1", new GlyphSet(2, new Integer[]{R.drawable.f18}, "h"));
		glyphs.put("IDN1", new GlyphSet(3, new Integer[]{R.drawable.f21}, "d n"));
		
		glyphs.put("PH1", new GlyphSet(2, new Integer[]{R.drawable.f22}, "h"));
		glyphs.put("WHM1", new GlyphSet(3, new Integer[]{R.drawable.f25}, "h m"));
		// replaces the earlier HN1 entry
		glyphs.put("HN1", new GlyphSet(2, new Integer[]{R.drawable.f26}, "n"));
		glyphs.put("MN1",new GlyphSet(2,new Integer[]{R.drawable.mn1},"n"));
		
		glyphs.put("SR1",new GlyphSet(2,new Integer[]{R.drawable.a21},"r"));
		glyphs.put("ST1", new GlyphSet(2, new Integer[]{R.drawable.f29}, "t"));
		
		glyphs.put("SD1",new GlyphSet(2,new Integer[]{R.drawable.f30},"d"));
		glyphs.put("ND1", new GlyphSet(2, new Integer[]{R.drawable.aa27}, "d"));
		glyphs.put("SPR1",new GlyphSet(2,new Integer[]{R.drawable.f42},"p r"));
		glyphs.put("SP1",new GlyphSet(2,new Integer[]{R.drawable.o50},"p"));
		glyphs.put("TP1",new GlyphSet(2,new Integer[]{R.drawable.t8},"p"));
		
		// replaces the earlier SN1 entry
		glyphs.put("SN1",new GlyphSet(2,new Integer[]{R.drawable.v8},"n"));
		glyphs.put("HW1",new GlyphSet(2,new Integer[]{R.drawable.d43},"w"));
		glyphs.put("DB1",new GlyphSet(2,new Integer[]{R.drawable.g22},"b"));
		glyphs.put("DR1",new GlyphSet(2,new Integer[]{R.drawable.m36},"r"));
		
 		glyphs.put("ANKH1",new GlyphSet(4,new Integer[]{R.drawable.ankh1}));
 		glyphs.put("HK1",new GlyphSet(2,new Integer[]{R.drawable.hk1},"k"));
		glyphs.put("RE1",new GlyphSet(4,new Integer[]{R.drawable.re1}));
		glyphs.put("THOTH1",new GlyphSet(4,new Integer[]{R.drawable.thoth1}));
	 	glyphs.put("ANUBIS1",new GlyphSet(4,new Integer[]{R.drawable.anubis1}));
	}
	
	/**
	 * Redraws on return from other screens, so a pref_complements change made in SettingsActivity
	 * shows at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		doCartouche(false);
	}
	
	/**
	 * Null until onCreateOptionsMenu runs. While it is null, doCartouche shows the image but
	 * starts no SaveImageTask.
	 */
	private ShareActionProvider mShareActionProvider;
	
	// Menu handling
	
	private static final int MENU_SHARE_WIDE = 3;
	private static final int MENU_SHARE_TALL = 4;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_SAVE = 5;
	/**
	 * Row height in dp; setView multiplies it by density.
	 */
	private static final int ROWHEIGHT = 60;
	/**
	 * The directory name doShare uses under external storage.
	 */
	private static final String CARTOUCHE_IMAGE_DIR = "/Cartouche/";
	private static final String CARTOUCHE_TMPIMAGE_DIR = "/CartoucheTmp/";
	/**
	 * Values of direction; isHorizontal and setView compare against CARTOUCHE_ROWS.
	 */
	private static final int CARTOUCHE_ROWS = 0;
	private static final int CARTOUCHE_COLUMNS = 1;
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	  // Inflate the menu items for use in the action bar
	  MenuInflater menuInflater = getMenuInflater();
	  menuInflater.inflate(R.menu.cartouche,menu);
		MenuItem shareItem = menu.findItem(R.id.action_share);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		// A placeholder intent with no stream; SaveImageTask.onPostExecute replaces it with one
		// that carries the saved file.
		mShareActionProvider.setShareIntent(getDefaultIntent());
	  return super.onCreateOptionsMenu(menu);
	 }
	 
	 private Intent getDefaultIntent() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			return intent;
		}
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  // Handle presses on the action bar items
		boolean ret=true;
	  int id = item.getItemId();
	  // Items this method does not handle, including the share item managed by its provider, go to
	  // the superclass.
	  switch (id) {
	  case R.id.action_leftright:
		  doToggleLeftRight();
		  break;
	  case R.id.action_downright:
		  doToggleDownRight();
		  break;
	    case R.id.action_save:
	      doSave();
	      break;
	  case R.id.action_settings:
	      doSettings();
          break;
	    default:
	      ret = super.onOptionsItemSelected(item);
	      break;
	  }
	  return ret;
	 }

    void doSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

	 /**
	  * An instance field, unlike direction, so a recreated activity goes back to left-to-right.
	  */
	 private boolean isL2R = true;
	 
	 /**
	  * Only the mirroring step in doCartouche depends on this, so a redraw is enough; the layout
	  * stays the same.
	  */
	 void doToggleLeftRight() {
		 isL2R=!isL2R;
		 doCartouche(false);
	 }
	 
	 /**
	  * A direction change needs a different layout, so it goes through setView, which redraws.
	  */
	 void doToggleDownRight() {
		 setView(direction==CARTOUCHE_ROWS?CARTOUCHE_COLUMNS:CARTOUCHE_ROWS);
	 }

	 // unused
	 void doShare(int wallType) {
	 	    long time = System.currentTimeMillis();
	 	    File savePath = new File(Environment.getExternalStorageDirectory() + CARTOUCHE_TMPIMAGE_DIR);
	 	    File file = new File(savePath,"Cartouche_"+time+".jpg");

	 	    try {
	 	        	Log.d("Cartouche","About to save "+file.toString());
	 	        	if(savePath.mkdirs()) {
	 		        Log.w("Cartouche","Created "+savePath.getAbsolutePath());
	 	        	}
	 	        	else {
	 	        		
	 		        Log.w("Cartouche","didn't create "+savePath.getAbsolutePath());
	 	        	}
	 	           OutputStream os = new FileOutputStream(file);
	 	           Bitmap wall=(wallType==CARTOUCHE_COLUMNS?latestHorizCartouche:latestVertCartouche);
	 	           
	 	           wall.compress(Bitmap.CompressFormat.JPEG, 70, os);
	 	        os.close();
	 	    }
	 	    catch (IOException e) {
				Log.w("ExternalStorage", "Error writing " + file, e);
	 	    }

	 	    	Uri uri = Uri.fromFile(file);
	 			Intent intent = new Intent(Intent.ACTION_SEND);  
	 			intent.setType("image/jpeg");  
	 			intent.putExtra(Intent.EXTRA_STREAM, uri);  
	 			startActivity(Intent.createChooser(intent,"Send cartouche to:"));
	 	
	 }
	 
	 /**
	  * The true flag makes SaveImageTask also keep a timestamped copy, but only if the share
	  * provider already exists.
	  */
	 void doSave() {
		 doCartouche(true);
	 }
	
	/**
	 * Overwritten by setView before any render; 400 is only the value before setView first runs.
	 */
	private int rowWidth=400;
	private int rowHeight;
	
	/**
	 * Renders the current text. It builds a fresh HieroWall, remaps the text, walks the tokens
	 * adding glyphs and complements, draws the wall on a new bitmap, shows it (mirrored when
	 * right-to-left), saves it when the share provider exists, then scrolls to the end.
	 */
	void doCartouche(boolean saveImage) {

		HashMap<String,Integer> matches = new HashMap<String,Integer>(64);

		Resources res = getResources();
		
		// A new wall on every call, so nothing from the previous render carries over.
		HieroWall wall = new HieroWall(rowWidth,rowHeight,res);


		final EditText et = ((EditText)findViewById(R.id.originalText));
		latestText=et.getText().toString();
		String originalText = remapText(latestText);

		// Choices are taken from rng in token order, so editing early text can shift the variants
		// picked for later glyphs.
		rng = new Random(seed);	

		boolean inCartouche = false;
		// Complements are off unless the preference has been set.
		boolean doComplements = sharedPref.getBoolean("pref_complements", false);
		
		// tokens are either remapped glyph names (e.g. "SH1") or single characters
		Pattern pattern = Pattern.compile("[A-Z]+\\d+|.");
    Matcher matcher = pattern.matcher(originalText);
    while(matcher.find()) {
    	String token=matcher.group();

			// Brackets switch the in-cartouche flag passed with each glyph; remapText has already
			// balanced them.
			if(token.contentEquals("(")) {
				inCartouche=true;
				wall.startCartouche(res);
			}
			else if(token.contentEquals(")")) {
				inCartouche=false;
				wall.endCartouche(res);
			}


    	// Tokens with no table entry, such as spaces, digits and punctuation, are dropped without
    	// output.
    	if(!token.matches("[()]")) {
    		GlyphSet glyphSet = glyphs.get(token);
    		if(glyphSet!=null) {
    			Integer r = glyphSet.glyph(chooseGlyph(glyphSet.length()));
    			wall.add(token,r,inCartouche);
    			// if there are complements we add them
    			if (doComplements && glyphSet.hasComplements()) {
    				String complements = glyphSet.getComplements();
    				// Each complement character is looked up singly; characters without an entry,
    				// like the separating space, add nothing.
    				for (int i=0;i<complements.length();i++) {
    					String tmpChar = complements.substring(i, i+1);
    					GlyphSet tmpGlyph = glyphs.get(tmpChar);
    					if (tmpGlyph != null) {
    						Integer tmpR = tmpGlyph.glyph(chooseGlyph(tmpGlyph.length()));
    						wall.add(tmpChar, tmpR, inCartouche);
    					}
    				}
    			}
    		}
    	}
    }
		wall.end();
		
		// Rows keep a fixed width and grow downward, while columns keep a fixed height and grow
		// sideways. With three rows, the growing side is 3*(rowHeight+HieroWall.Y_PAD).
		int width = isHorizontal()?rowWidth:(rowHeight+HieroWall.Y_PAD)*wall.rowCount();
		int height = isHorizontal()?(rowHeight+HieroWall.Y_PAD)*wall.rowCount():rowWidth;

		// The bitmap is 4 px wider and 200 px taller than the area drawn here. SaveImageTask
		// writes the caption into the bottom strip, starting 150 px above the bottom edge.
		Bitmap outBmp  = Bitmap.createBitmap(width+4, height+200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(outBmp);

		
		BitmapDrawable back = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.background1));
		back.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// The tiled background covers only width by height, not the extra strip below it.
		back.setBounds(0,0,width,height);
		back.draw(c);

		wall.draw(c,res);
		final ImageView cartouche = (ImageView)findViewById(R.id.cartouche);
		ViewGroup.LayoutParams params = cartouche.getLayoutParams();
		// The ImageView is sized 12 px larger than the bitmap in each direction.
		params.width = outBmp==null?48:outBmp.getWidth()+12;
		params.height = outBmp==null?48:outBmp.getHeight()+12;
		cartouche.setLayoutParams(params);
		if(isL2R) {
			cartouche.setImageBitmap(outBmp);
			if(mShareActionProvider!=null) {
				doSaveImage(outBmp, latestText, saveImage);
			}
		}
		else {
			Matrix matrixMirror = new Matrix(); 
			// A scale of -1 on x mirrors the image left to right. createBitmap with this matrix
			// returns a new bitmap, which is then shown and saved.
			matrixMirror.preScale(-1.0f, 1.0f);
			// mirror horizontally for right-to-left
			Bitmap tmpBitmap = Bitmap.createBitmap(outBmp,0,0,outBmp.getWidth(),outBmp.getHeight(),matrixMirror,false);

			cartouche.setImageBitmap(tmpBitmap);
			if(mShareActionProvider!=null) {
				doSaveImage(tmpBitmap, latestText, saveImage);
			}
		}

		// post defers the scroll until after layout, so the new image size is known. Rows scroll
		// to the bottom. Columns scroll right, or left when mirrored, since mirroring swaps the
		// two ends.
		if(direction==CARTOUCHE_ROWS) {
			final ScrollView scr = (ScrollView)findViewById(R.id.wall);
			scr.post(new Runnable() {
				public void run() {
					scr.fullScroll(ScrollView.FOCUS_DOWN);
					et.requestFocus();
				}
			});
		}
		else {
			final HorizontalScrollView scr = (HorizontalScrollView)findViewById(R.id.wall);

			scr.post(new Runnable() {
				public void run() {
					scr.fullScroll(isL2R?View.FOCUS_RIGHT:View.FOCUS_LEFT);
					et.requestFocus();
				}
			});
		}
	}

	/**
	 * Returns an index for GlyphSet.glyph, from 0 to length-1. A length of 0 or 1 gives 0 without
	 * drawing from rng, so single-variant glyphs do not shift later choices; a length of 3 gives
	 * 0, 1 or 2.
	 */
	private int chooseGlyph(int length) {

		int choice=0;

		if(length>1) {
			choice = rng.nextInt(length);
		}

		return choice;

	}

	/**
	 * Balances brackets, then lowercases the text and applies the replacements in order. Each
	 * replacement acts on the output of the one before it. The patterns use lowercase letters
	 * while the inserted tokens are uppercase with a digit. For example, "max" becomes "MA1x"
	 * through m[au], and then x→qs gives "MA1qs", which yields the tokens MA1, q and s. "anubis"
	 * becomes ANUBIS1, and "ra" becomes RE1.
	 */
	String remapText(String orig) {

		int open;
		int close;
		GlyphString tmp = new GlyphString(orig);
		// balance unmatched cartouche brackets
		if(orig.matches(".*[()].*")) {
			open=orig.indexOf("(");
			close=orig.indexOf(")");
			// A ")" that comes before any "(" gets a "(" prepended, so "abc)" becomes "(abc)".
			// Positions are taken from orig, not tmp.
			if((open==-1 || open>close) && close>=0) {
				tmp.str="("+ tmp.str;
			}
			open=orig.lastIndexOf("(");
			close=orig.lastIndexOf(")");
			// Likewise "x(abc" becomes "x(abc)".
			if((close==-1 || open>close) && open>=0) {
				tmp.str=tmp.str+")";
			}
		}

		// order matters: longer patterns are replaced before shorter ones
		tmp = tmp.toLowerCase().
		// oo stands for u
			replaceAll("oo","u").
		replaceAll("[ie]+e","e").
			replaceAll("\\br[ae]\\b","RE1").
		replaceAll("\\bh[aeiou]*h\\b","HH1").
		replaceAll("\\bth[aeiou]*th\\b","THOTH1").
		replaceAll("\\b[aeiou]*n[aeiou]*b[aeiou]*s\\b","ANUBIS1").
		replaceAll("h[aeiouy]*t[aeiouy]*m","HTM1").
		replaceAll("[zs]h?[aeiouy]*m[aeiou]*n","SMN1").
		replaceAll("n[aeiouy]*[fv][aeiouy]*r","NFR1").
		replaceAll("h[aeiouy]*p[aeiouy]*r","HPR1").
		replaceAll("[sz][aeiouy]*a[aeiouy]*h","SAH1").
		replaceAll("[sz][aeiouy]*p[aeiouy]*r","SPR1").
		replaceAll("[wu][aeiouy]*[sz]+[aeiouy]*r","WSR1").
		replaceAll("[wu][aeiouy]*[sz]+[aeiouy]*h","WSH1").
		replaceAll("[wu][aeiouy]*h[aeiouy]*m","WHM1").
		replaceAll("[iey]+[aeiouy]*d+[aeiou]*n","IDN1").
		replaceAll("jab","JAB1").
		replaceAll("[aeiouy]+nc?kh?","ANKH1").
		replaceAll("m[eiy]+n","MN1").
		replaceAll("h[aeiouy]+[ckq]+","HK1").
		replaceAll("[eiy]+n","IN1").
		replaceAll("[ao]+d","AD1").
		replaceAll("[ao]+b","AB1").
		replaceAll("b[eiy]+t","BIT1").
		// ph becomes f
		replaceAll("ph","f").
		// digraphs
		replaceAll("th","TH1").
		replaceAll("ch","CH1").
		replaceAll("sh","SH1").
		replaceAll("h[aeiou]*h","HH1").
		replaceAll("b[aeiou]*h","BH1").
		replaceAll("p[aeiou]*h","PH1").
		replaceAll("h[aeiou]*r","HR1").
		
		
		replaceAll("s[aeiou]*p","SP1").
		replaceAll("t[aeiou]*p","TP1").
		
		replaceAll("s[aeiou]*r","SR1").
		replaceAll("s[aeiou]*n","SN1").
		replaceAll("s[aeiou]*d","SD1").
		replaceAll("n[aeiou]*d","ND1").
		replaceAll("s[aeiou]*t","ST1").
		
		replaceAll("h[aeiou]*w","HW1").
		replaceAll("h[aeiou]*n","HN1").
		
		replaceAll("d[aeiou]*b","DB1").	
		replaceAll("d[aeiou]*r","DR1").

		replaceAll("p[eio]*r","PR1").	
		replaceAll("wr","WR1").

		replaceAll("ck","k").
		// collapse repeated l
		replaceAll("ll+","l").
		// Mac and Mc prefixes
		replaceAll("\\bma?c","MA1k").

		replaceAll("s[aeiou]*[wuo]+","SW1").	
		replaceAll("r[aeiou]*[wuo]+","RW1").
		replaceAll("d[aeiou]*[wo]+","DW1").
		replaceAll("n[aeiou]*[wo]+","NW1").

		replaceAll("[wou]+[aeiou]*p","WP1").

		replaceAll("a[hr]","AH1").
		replaceAll("a[ouw]","AW1").
		replaceAll("[aeiou]?b[eio]+[sz]+","BS1").

		replaceAll("b[au]","BA1").
		replaceAll("s[au]+","SA1").

		replaceAll("t[ei]+","TI1").

		replaceAll("p[au]","PA1").
		replaceAll("d[au]","DA1").

		replaceAll("m[iey]+r?","MI1").
		replaceAll("n[iey]+","NI1").
		replaceAll("m[au]","MA1").

		replaceAll("m[eio]*[sz]+","MS1").
		replaceAll("n[aeiou]*[sz]+","NS1").
		replaceAll("[sz]+[aeiou]*n","SN1").
		replaceAll("[iey]+r","IR1").
		replaceAll("[iey]+o*[wu]+","IW1").
		replaceAll("ha","HA1").
		replaceAll("hu","HA2").

		replaceAll("ac?k","AK1").
		
		replaceAll("ah?[aeiou]*t+","AT1").
		replaceAll("[ei]+c?k","IK1").

		replaceAll("x","qs").

		 replaceAll("[ck][au]+","KA1").

		// final a
		replaceAll("a\\b","A4").

		replaceAll("sc","sk");	


		// The rewritten text, ready for tokenising in doCartouche.
		return tmp.str;

	}		

	/**
	 * Argument order must match the casts in doInBackground: bitmap, caption text, save flag.
	 */
	private void doSaveImage(Bitmap wall, String text, Boolean save) {
			new SaveImageTask().execute(wall,text,save);
	}

	/**
	 * Static because it reads only the static direction.
	 */
	public static boolean isHorizontal() {
		return direction==CARTOUCHE_ROWS;
	}
	
	/**
	 * Writes the rendered bitmap with the text drawn under it as Pictures/Cartouche/Cartouche.jpg,
	 * then points the share intent at that file. doInBackground sets savePath before any early
	 * return, so onPostExecute always has a path. The share intent is set even when writing
	 * failed, and then refers to whatever Cartouche.jpg already holds.
	 */
	private class SaveImageTask extends AsyncTask<Object,Void,Void> {

		private File savePath;
		/**
		 * Replaced by the third execute argument in doInBackground.
		 */
		private Boolean save = new Boolean(false);
		@Override
		protected void onPostExecute(Void v) {

			// The fixed name is overwritten by every render, so the share intent always refers to
			// the latest saved image.
			final File newFile = new File(savePath, "Cartouche.jpg");
			final Uri uri = Uri.fromFile(newFile);
			Log.d("doSaveImage",newFile.toString()+" "+newFile.length());

    	    Intent i = new Intent(Intent.ACTION_SEND);
    	    i.setType("image/*");
    	    i.putExtra(Intent.EXTRA_STREAM, uri);
			// Non-null here, because doCartouche starts this task only when the provider exists.
			mShareActionProvider.setShareIntent(i);

		}

		@Override
		protected Void doInBackground(Object... objects) {


			Bitmap wall = (Bitmap)objects[0];
			String text = (String)objects[1];
			save = (Boolean)objects[2];

			// The public Pictures directory, in a Cartouche subfolder.
			savePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cartouche");

			File outFile;
			OutputStream os;

			// mkdirs returns false when the folder already exists, which is the usual case after
			// the first save.
			if (!savePath.mkdirs()) {
				Log.d("Cartouche", "Can't create output folder");
				// carry on anyway; the folder may already exist
			}

			// Writing to a temporary name and renaming afterwards means Cartouche.jpg is replaced
			// only once the JPEG has been written.
			outFile = new File(savePath, "Cartouche_tmp.jpg");
			try {
				// createNewFile returns false rather than throwing if the file exists;
				// FileOutputStream truncates it below anyway.
				outFile.createNewFile();
			}
			catch(IOException ioe) {
				Log.e("Cartouche", "Failed to create temp file: "+ioe.getMessage());
				return null;
			}

			// Draws the caption directly onto the bitmap that was passed in.
			Canvas c = new Canvas(wall);
		    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    paint.setColor(Color.WHITE);
		    // 9 dp truncated to whole pixels; at density 1.5 this is 13.
		    float textSize = (int) (9 * density);
		    paint.setTextSize(textSize);
		    // wrap text
		    int l =80;
		    // Splits the text into 80-character lines at baselines 14 px apart. A 170-character
		    // text draws lines at i = 0, 80 and 160, with baselines at height-150, -136 and -122.
		    for(int i=0;i<text.length();i+=l) {
		    	// draw the text below the wall in lines of 80 characters
			    c.drawText(text.substring(i, Math.min(text.length(), i+l)), 10f, wall.getHeight()-150+14*i/l, paint);
		    }
			try  {
				os = new FileOutputStream(outFile);

				// JPEG at quality 70.
				wall.compress(Bitmap.CompressFormat.JPEG, 70, os);
				os.close();
			}
			catch(IOException e) {
				Log.e("Cartouche", "doSaveImage can't write to output stream: "+e.getMessage());
				return null;
			}

			final File newFile = new File(savePath, "Cartouche.jpg");
			outFile.renameTo(newFile);

			// if user request copy to separately named file as well
			if(save) {
				long time = System.currentTimeMillis();

				File file = new File(savePath, "Cartouche_"+time+".jpg");
				try {
					FileChannel source=null;
		            FileChannel destination=null;
					file.createNewFile();
						try {
	                         source = new FileInputStream(newFile).getChannel();
	                         destination = new FileOutputStream(file).getChannel();
	                         // Copies the whole of Cartouche.jpg from position 0 in one channel
	                         // transfer.
	                         destination.transferFrom(source, 0, source.size());

						} catch (Exception ioe) {
	                        Log.e("Cartouche", "Copying file failed: " + ioe.toString() + " "+ newFile.toString() +" "+file.toString());
	                    } finally {
	                        if (source != null) {
	                            source.close();
	                        }
	                        if (destination != null) {
	                        	destination.close();
	                        }
	                    }
				}	catch (IOException ioe) {
	                        Log.e("Cartouche", "Error saving file: " + ioe.getMessage());
	                    }
					}

			return null;
		}

	}

}
