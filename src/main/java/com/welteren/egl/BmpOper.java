/*
 * Loads a bitmap from a raw resource, and draws a measuring grid over a copy of a bitmap and
 * returns the copy.
 */
package com.welteren.egl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

public class BmpOper {

	public static Bitmap getBmpFromRaw(Context cx , int imgId)
	{
		InputStream is = cx.getResources().openRawResource(imgId);
		Bitmap resBMP;
		// decodeStream returns null when the data can't be decoded; the stream is closed in
		// finally either way, and a failed close is ignored.
		try
		{
			resBMP = BitmapFactory.decodeStream(is);
		} finally
		{
			try
			{
				is.close();
			} catch (final IOException e)
			{
			}
		}
		return resBMP;
	}
	
	public static Bitmap decorateBmp(Bitmap _bmp)
	{
		Bitmap bmp = _bmp;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int colLine = 24;
		int halfRowLine = 6;
		float dCol = (float)w/colLine;
		float dRow = (float)h / halfRowLine /2;
		// The grid goes on a new RGB_565 bitmap of the same size, so the input is untouched and
		// alpha is dropped.
		Bitmap canvasBmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Paint paint = new Paint();
		Canvas can = new Canvas(canvasBmp);
		can.drawBitmap(bmp, 0, 0 , null);
		paint.setStrokeWidth((float) 0.3);// 线宽
		paint.setColor(Color.BLUE);
		can.drawLine(0, h>>1, w, h>>1, paint);// 水平中线
		paint.setStrokeWidth((float) 0.15);// 线宽
		paint.setColor(Color.WHITE);
		// White lines step in from top and bottom by h/12: for h=480 they fall at y=0..200 and
		// 480..280, every 40, around the blue midline at 240.
		for(int i=0;i<halfRowLine;i++)
		{
			can.drawLine(0, i*dRow , w, i*dRow, paint);
			can.drawLine(0, h - i*dRow , w, h - i*dRow, paint);
		}
		paint.setColor(Color.RED);
		// The inclusive bound gives 25 red verticals, edges included: for w=720 they fall every 30
		// from 0 to 720.
		for(int i=0;i<=colLine;i++)
		{
			can.drawLine(i*dCol, 0 , i*dCol, h , paint);
		}
		return canvasBmp;
	}
}
