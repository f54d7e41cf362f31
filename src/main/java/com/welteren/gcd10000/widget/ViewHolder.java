/*
 * Bundles one public TextView field for callers to set and read.
 */
package com.welteren.gcd10000.widget;

import android.widget.TextView;

public class ViewHolder {
	public TextView textView;
}
