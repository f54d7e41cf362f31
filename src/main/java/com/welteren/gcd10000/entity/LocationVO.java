package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A cell of the weekly record schedule grid: column x (day), row y (half hour), position in the
 * list, title, colour resource and record type.
 */
public class LocationVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private int x;
	private int y;
	private int position;
	private String title;
	private int color;
	private int type;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
