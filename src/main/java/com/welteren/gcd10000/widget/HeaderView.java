/*
 * Image view that shows a saved screenshot for a device, looked up by user, device id and optional
 * channel, and falls back to a no-device image when the file can't be decoded.
 */
package com.welteren.gcd10000.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.global.NpcCommon;
import com.lingdian.common.tools.util.Tools;

public class HeaderView extends ImageView {
	Bitmap tempBitmap;

	public HeaderView(Context context)
	{
		super(context);
	}

	public HeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HeaderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public void updateImage(String did,String...params) {
		
		String _channel = "";
		if(params!=null&&params.length>0){
			_channel = "_" + params[0];
		}
		String userID = NpcCommon.getUserID(getContext());
		if (!Tools.isEmpty(userID)) {
			userID = userID + "/";
		}		
		// For example userID u1, did abc and channel 2 give SCREENSHOT_DIR + u1/abc_2.jpg; with no
		// user or channel it is SCREENSHOT_DIR + abc.jpg.
		String pathfile =  ConstantsCore.SCREENSHOT_DIR+userID+did+_channel+".jpg";
		try {
			Bitmap bitmap =  BitmapFactory.decodeFile(pathfile, getOptions());
			if(bitmap!=null){					
                setImageBitmap(bitmap);
			}else{
				setImageDrawable(getResources().getDrawable(R.drawable.image_nodevice));
			}
		} catch (Exception e) {
			setImageDrawable(getResources().getDrawable(R.drawable.image_nodevice));
		}

	}
	/**
	 * Decodes at full size with RGB_565, two bytes per pixel, halving memory against the default
	 * ARGB_8888.
	 */
	private BitmapFactory.Options getOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		return options;
	}


}
