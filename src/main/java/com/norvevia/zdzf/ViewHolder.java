/*
 * Holds an image view and a text view for one list row.
 */
package com.norvevia.zdzf;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	ImageView imageView;
	TextView textView;
}
