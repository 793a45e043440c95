/*
 * Holds one meaning group's container layout and its line views, in child order.
 */
package com.draribex.superwords.model;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class WordMeaningsView {
	public ViewGroup layout;
	public List<View> meaning_views = new ArrayList<View>();
}
