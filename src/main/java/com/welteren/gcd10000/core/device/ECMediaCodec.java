/*
 * Wraps one shared Android MediaCodec decoder for "video/avc" data. initMcodec creates, configures
 * and starts it; decodeOperate pushes one compressed buffer in and pulls at most one decoded
 * picture out; closeMcodec stops and releases it. Each decoded image is copied from its planes
 * into a packed I420 array wrapped in a YuvVO. The codec, its input buffer array and the
 * BufferInfo are instance state shared across calls, so initMcodec must run before decodeOperate,
 * and decodeOperate is synchronized so calls do not interleave.
 */
package com.welteren.gcd10000.core.device;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.welteren.gcd10000.core.entity.YuvVO;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class ECMediaCodec {
	private static ECMediaCodec manager = null;
	private static final String TAG = ECMediaCodec.class.getSimpleName();
    private static final boolean VERBOSE = false;
	
	private MediaCodec mediaCodec;
	private MediaFormat mediaFormat;
	/**
	 * When true, fixed codec-specific data is attached to the format under csd-0 and csd-1 before
	 * configure.
	 */
	private Boolean UseSPSandPPS = false;
	private int frameRate = 15;
	/**
	 * These only seed the format given to configure. The size actually copied comes from each
	 * output image's crop rectangle.
	 */
	private int mWidth = 1080;
	private int mHeight = 720;
	/**
	 * Local selectors for the layout getDataFromImage writes, not MediaCodec color constants.
	 */
	private static final int COLOR_FormatI420 = 1;  
    private static final int COLOR_FormatNV21 = 2;  

    /**
     * Overwritten on every getDataFromImage call with the latest crop size.
     */
    private int imgWidth, imgHeight  ;
	
	ByteBuffer[] inputBuffers = null;
	ByteBuffer[] outputBuffers = null;

	MediaCodec.BufferInfo mBuffInfo = null;
	
	/**
	 * Lazily creates the single shared wrapper. The method-level lock already serializes creation.
	 */
	public static synchronized ECMediaCodec getInstance() {
		if (manager == null) {
			synchronized (ECMediaCodec.class) {
				manager = new ECMediaCodec();
			}
		}
		return manager;
	}

	public void initMcodec() {

	        try {

           mediaCodec = MediaCodec.createDecoderByType("video/avc");

        } catch (Exception e) {

            e.printStackTrace();
        }

		mediaFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);

		if (UseSPSandPPS) {
			// sps
			byte[] header_sps = { 0, 0, 0, 1, 103, 66, 0, 42, (byte) 149,
					(byte) 168, 30, 0, (byte) 137, (byte) 249, 102, (byte) 224,
					32, 32, 32, 64 };
			// pps
			byte[] header_pps = { 0, 0, 0, 1, 104, (byte) 206, 60, (byte) 128,
					0, 0, 0, 1, 6, (byte) 229, 1, (byte) 151, (byte) 128 };
			mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
			mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
		}
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		// Flexible YUV420 output lets getOutputImage return planes that getDataFromImage repacks.
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,1);
		mediaCodec.configure(mediaFormat, null, null, 0);
		mediaCodec.start();
        // Input buffers can only be fetched after start, so decodeInit must follow it.
        decodeInit();
		
	}
	
	private void decodeInit()
	{
		inputBuffers = mediaCodec.getInputBuffers();
		mBuffInfo = new MediaCodec.BufferInfo();
	}

	/**
	 * Setting the field to null makes a second close a no-op.
	 */
	public void closeMcodec() {
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
	}

	
	/**
	 * Reference time for the pacing loop in decodeOperate, fixed when the instance is created.
	 */
	long startMs = System.currentTimeMillis();
	/**
	 * Dequeue wait in microseconds, 10 ms, used for both input and output.
	 */
	long timeoutUs = 10000;
	byte[] buffData = null;

	private static boolean isImageFormatSupported(Image image) {
		int format = image.getFormat();
		switch (format) {  
	        case ImageFormat.YUV_420_888:  
	        case ImageFormat.NV21:  
	        case ImageFormat.YV12:  
	            return true;  
	    }  
	    return false;  
	}

    // Copies the cropped planes of a YUV image into a packed I420 or NV21 array.
    private YuvVO getDataFromImage(Image image, int colorFormat) {
        if (colorFormat != COLOR_FormatI420 && colorFormat != COLOR_FormatNV21) {
            Log.e(TAG,"only support COLOR_FormatI420 and COLOR_FormatNV21");
            return null;
        }
        if (!isImageFormatSupported(image)) {
        	Log.e(TAG,"can't convert Image to byte array, format " + image.getFormat());
        	return null;
        }
        Rect crop = image.getCropRect(); 
        int format1 = image.getFormat();
        imgWidth = crop.width();  
        imgHeight = crop.height();  
        int bits = ImageFormat.getBitsPerPixel(format1);
        Image.Plane[] planes = image.getPlanes();
        int planLength = planes.length;
        // The size comes from the format's bits per pixel: YUV_420_888 is 12, so a 1080x720 crop
        // gives 1080*720*12/8 = 1,166,400 bytes.
        byte[] data = new byte[imgWidth*imgHeight*bits/8];
        // Scratch row for strided reads, sized from the luma row stride and reused for chroma
        // rows.
        byte[] rowData = new byte[planes[0].getRowStride()];
        int planeOffset = 0;
        int channelOffsetStep = 1;
        int rowStride = 1;
        int pixelStride = 1;
        for(int i = 0; i < planLength; ++i) {  
            ByteBuffer buffer = planes[i].getBuffer();  
            switch(i) {  
                case 0: //y  
                    planeOffset = 0;  
                    channelOffsetStep = 1;  
                    break;  
                // I420 writes U right after Y. NV21 interleaves chroma with V first, so U fills
                // the slots starting one past the Y plane, with a step of 2.
                case 1: //u  
                    if (colorFormat == COLOR_FormatI420) {  
                        planeOffset = imgWidth*imgHeight;
                        channelOffsetStep = 1;
                    } else if (colorFormat == COLOR_FormatNV21) {  
                        planeOffset = imgWidth*imgHeight + 1;
                        channelOffsetStep = 2;
                    }  
                    break;  
                case 2: //v  
                    if (colorFormat == COLOR_FormatI420) {  
                        // For 1080x720, Y fills 777,600 bytes and U starts at 777,600, so V starts
                        // at 777,600*1.25 = 972,000, after the quarter-size U plane.
                        planeOffset = (int) (imgWidth*imgHeight*1.25);
                        channelOffsetStep = 1;
                    } else if (colorFormat == COLOR_FormatNV21) {  
                        planeOffset = imgWidth*imgHeight + 0;
                        channelOffsetStep = 2;
                    }  
                    break;  
            }  
            rowStride = planes[i].getRowStride();  
            pixelStride = planes[i].getPixelStride();  
            // Chroma planes are half width and half height, and the shift below halves the crop
            // origin to match.
            int cropWidth = (i==0) ? imgWidth : imgWidth/2;
            int cropHeight = (i==0) ? imgHeight : imgHeight/2;
            int incr = 0;
            if (i==0){
            	incr = 0;
            }
            else {
            	incr = 1;
            }
            // Together with the position call below, this seeks to the crop's first pixel in this
            // plane.
            int left = crop.left >> incr;  
            int top = crop.top >> incr;
            ((Buffer) buffer).position(top * rowStride + left * pixelStride);
            for(int row = 0; row < cropHeight; row ++) {  
            	
                int length;
                // Tightly packed source and destination allow one bulk copy per row. Otherwise
                // only (width-1)*pixelStride+1 bytes are read, reaching the last pixel without
                // running past the plane's end, and every pixelStride-th byte is picked.
                if (pixelStride == 1 && channelOffsetStep == 1) {  
                    length = cropWidth;  
                    buffer.get(data, planeOffset, length);
                    planeOffset += length;  
                } else {  
                    length = (cropWidth - 1) * pixelStride + 1;  
                    buffer.get(rowData, 0, length);
                    for(int col = 0; col < cropWidth; col++) {  
                    	
                        data[planeOffset] = rowData[col * pixelStride];  
                        planeOffset += channelOffsetStep;  
                    }  
                }
                // Skips the row padding to reach the next row start, except after the last row,
                // where the buffer may end before a full stride.
                if ( row < cropHeight -1 ){
                	((Buffer) buffer).position(buffer.position()+rowStride - length);  
                }
            }  
        }
        
        YuvVO vo = new YuvVO(data, imgWidth, imgHeight);
		return vo;
    }


	
	public  synchronized  YuvVO decodeOperate(byte[] streamBuffer, int streamSize) throws Exception{
		YuvVO yuvVO = null;
		// Input and output are each polled once here with the 10 ms timeout. The picture drained
		// below may come from earlier input, since the decoder can hold several frames.
		int inIndex = mediaCodec.dequeueInputBuffer(timeoutUs);
		if (inIndex >= 0) {
			ByteBuffer byteBuffer = inputBuffers[inIndex];
			((Buffer) byteBuffer).clear();
			byteBuffer.put(streamBuffer, 0, streamSize);
			// Every queued buffer is given presentation time 0 and no flags.
			mediaCodec.queueInputBuffer(inIndex, 0, streamSize, 0, 0);
		}

		int outIndex = mediaCodec.dequeueOutputBuffer(mBuffInfo, timeoutUs);

	     // Negative indices, such as try-again or format-change notices, are ignored, and yuvVO
	     // stays null.
	     if (outIndex >= 0) {
	         try {
	        	 // An empty output buffer is released without being converted.
	        	 boolean doRender = (mBuffInfo.size != 0);  
	     		 if (doRender) {
	     			 Image image = mediaCodec.getOutputImage(outIndex); 
	     			 yuvVO = getDataFromImage(image, COLOR_FormatI420);
	     			 // Blocks in 100 ms steps until the wall time since startMs reaches the
	     			 // frame's presentation time in ms.
	     			 while (mBuffInfo.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) {
		     				try {
		     					Thread.sleep(100);
		     				} catch (InterruptedException e) {
		     					e.printStackTrace();
		     				}
		     			}
	     		 }
	         } catch (Exception e) {
		         Log.e(TAG, e.toString(), e);
		     } finally {
	     		 // Runs even when conversion throws, so the output buffer is always returned to
	     		 // the codec.
	     		 mediaCodec.releaseOutputBuffer(outIndex, mBuffInfo.size != 0);
		     }


	     } 
	     // If no input slot was free earlier, draining an output may have freed one, so the same
	     // data gets a second try. If that also fails, the frame is dropped and any decoded
	     // picture is still returned.
	     if (inIndex < 0) {
	    	 inIndex = mediaCodec.dequeueInputBuffer(timeoutUs);
	    	 if (inIndex < 0) {
	    		 Log.e(TAG, "No decoder input buffer available, frame not queued");
	    		 return yuvVO;
	    	 }
	    	 ByteBuffer byteBuffer = inputBuffers[inIndex];
	    	 ((Buffer) byteBuffer).clear();
	    	 byteBuffer.put(streamBuffer, 0, streamSize);
	    	 mediaCodec.queueInputBuffer(inIndex, 0, streamSize, 0, 0);
	     }
	     return yuvVO;
	}
	

}
