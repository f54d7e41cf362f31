/*
 * Holds one decoded YUV frame: the buffer it was given, kept by reference, with that frame's width
 * and height.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 解码后的一帧 YUV 数据
 */
public class YuvVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private byte[] yuvDatas;
    private int width;
    private int height;

    public YuvVO(byte[] yuvDatas, int width, int height) {
        this.yuvDatas = yuvDatas;
        this.width = width;
        this.height = height;
    }

    public byte[] getYuvDatas() { return yuvDatas; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
