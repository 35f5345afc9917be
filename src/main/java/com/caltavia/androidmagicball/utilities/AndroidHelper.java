package com.caltavia.androidmagicball.utilities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

public final class AndroidHelper {
	private AndroidHelper(){}
	/**
	 * Convert Density Independent Pixel value to pixels
	 * @param ctx - application context		
	 * @param dip -  Density Independent Pixels 
	 * @return pixels
	 */
    public static int DIP2Pixel(Context ctx, int dip) {
		// e.g. density 1.5 and 10 dip give 15 px. The cast truncates, so 3 dip gives 4 (from 4.5).
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dip*scale);
	}    
    
    /**
     * Get localized string by name
     * @param ctx - context
     * @param sName - name of string
     * @param defValue - default string value 
     * @return sName found localized string value or defValue if no value
     */
    public static String getLocalizedStringByName(Context ctx, String sName, String defValue) {
    	// getIdentifier returns 0 when the package has no string resource with this name.
    	int stringId = ctx.getResources().getIdentifier(sName, "string", ctx.getPackageName());
    	if(stringId != 0) {
    		return ctx.getString(stringId);
    	}
    	
    	return defValue;
    }
    
    /**
     * Return true if application SD card is inserted and ready to use
     */
    public static boolean isSdCardPresent() {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * file: URIs return their path directly. Other URIs are queried for the DATA column. Any
     * exception is logged and null is returned.
     */
    public static String tryExtractingFilePathFromUri(Uri uri, ContentResolver contentResolver) {
    	  String filePath = null;
    	  try {
    	    if (uri == null) return null;
    	    String uriStr = uri.toString(); 
    	    if (uriStr.startsWith("file:")) {
    	      return uri.getPath();
    	    }
    	    Cursor cursor = contentResolver.query(uri, null, null, null, null); 
    	    if (cursor != null && cursor.moveToFirst()) {
    	      int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA); 
    	      // getColumnIndex returns -1 when the provider has no DATA column. filePath then
    	      // stays null.
    	      if (columnIndex != -1) {
    	        filePath = cursor.getString(columnIndex);
    	      }
    	    }    	      	    
    	    if (cursor != null) {
    	      cursor.close();
    	    }
    	  }
    	  catch (Exception e) {
    	    Log.e(AndroidHelper.class.getName(), e.getMessage(), e);    	    
    	  }
    	  return filePath;    	  
    	}
    
    /**
     * Show alert dialog with given text and control buttons 
     * @param ctx - activity, where to show dialog
     * @param cancelable
     * @param dialogText
     * @param buttonYesText
     * @param buttonNoText
     * @param yesListener
     * @param noListener
     */
    public static void showTwoOptionsDialog(Context ctx, 
    										boolean cancelable,
									    	int dialogText,
									    	int buttonYesText, 
									    	int buttonNoText,
									    	OnClickListener yesListener,
									    	OnClickListener noListener) {
    	
    	// ctx must be an Activity, and the dialog must be shown from the UI thread.
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	builder.setMessage(dialogText)
    	        .setCancelable(cancelable)    	        
    	        .setIcon(android.R.drawable.ic_dialog_alert)
    	        .setPositiveButton(buttonYesText, yesListener)    	        
    	        .setNegativeButton(buttonNoText, noListener);
    	builder.show();    
    }
    /**
     * Show alert dialog with given title and text 
     * @param ctx - Activity, in which dialog should be displayed
     * @param titleResId
     * @param msgResId
     */
    public static void showMessage(final Context ctx, int titleResId, int msgResId) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	builder.setMessage(msgResId)
    	        .setCancelable(true)
    	        .setTitle(titleResId)
    	        .setIcon(android.R.drawable.ic_dialog_alert)
    	        .setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
			        	   public void onClick(DialogInterface dialog, int id) {
			        	        dialog.dismiss();
			        	   }
			    	    });
    	
    	builder.show();    
    }
    
    /**
     * Display dialog, where user can input number
     * @param ctx
     * @param initVal
     * @param dialogTitle
     * @param onDone - called on OK clicked
     */
    public static void showNumericInputDialog(final Context ctx,
    											  int initVal,
    									   		  int dialogTitle,
    									   		  final OnClickListener onDone) {    	    	 
    	    final EditText et = new EditText(ctx);
	    	et.setInputType(InputType.TYPE_CLASS_NUMBER);
	    	et.setText(Integer.toString(initVal));
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    	builder.setTitle(dialogTitle)
	    	        .setCancelable(false)	    	           	        
	    	        .setView(et)
	    	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				        	   public void onClick(DialogInterface dialog, int id) {
				        		   // Empty, non-numeric or out-of-range input passes
				        		   // Integer.MAX_VALUE. The number goes in the "which" argument of
				        		   // onClick, where a button id would normally be.
				        		   onDone.onClick(dialog, tryParseInt(et.getText().toString(), Integer.MAX_VALUE));
				        	   }
				    	    });
	    	builder.show();	            	
    }
    
    /**
     * Any exception, including one from null input, gives defaultValue.
     */
    public static int tryParseInt(String input, int defaultValue) {
    	try {
    		return Integer.parseInt(input);
    	}
    	catch (Exception e) {
    		return defaultValue;
    	}    		
    }
    
    /**
     * Create Bitmap with given text and properties
     * @param text
     * @param width
     * @param height
     * @param bgColor
     * @param textColor
     * @param textSize
     */
    public static Bitmap genBitmapWithText(String text, 
    									   int width, 
    									   int height,
    									   int bgColor,
    									   int textColor,
    									   int textSize) {
    	// width and height must be positive, or createBitmap throws. RGB_565 has no alpha, so the
    	// alpha of the colors is dropped.
    	Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        
        paint.setColor(bgColor);
        canvas.drawRect(new Rect(0, 0, width, height), paint);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        // drawText takes the baseline as y. The text is centered horizontally, and the baseline
        // sits textSize/2 above the middle, e.g. height 100 and size 20 give a baseline at 40.
        canvas.drawText(text, width / 2.f - paint.measureText(text)/2.f, height/2.f - paint.getTextSize() / 2.f, paint);        
        
        return newBitmap;
    }    
    
    /**
     * Is network reachable
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Needs the ACCESS_NETWORK_STATE permission. Also returns true while a connection is still
        // being set up.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();        
    }
    
    /**
     * Return scale factor for first rect, when trying to maximize its contents 
     * inside second one keeping proportions
     * @param fromRect
     * @param toRect
     */
    public static double calcScaleFactorToFitFirstRectInsideSecondRect(Rect fromRect, Rect toRect) {		    	
    	// Scales by whichever side limits the fit. e.g. 200x100 (ratio 2.0) into 300x300 (ratio
    	// 1.0) gives 300/200 = 1.5, so the result is 300x150. A zero height gives Infinity or NaN
    	// rather than an exception.
    	float aspectRatio = (float)fromRect.width() / fromRect.height();
    	float aspectRatioDisp = (float)toRect.width() / toRect.height();
    	if( aspectRatio > aspectRatioDisp) {
    		return (float)toRect.width() / fromRect.width();
    	}
    	else {
    		return (float)toRect.height() / fromRect.height();
    	}
	}
}
