/*
 * Generic BaseAdapter base that stores rows in an ArrayList and serves counts and item lookups
 * from it, leaving getView to subclasses such as the audio and video adapters. Only the ArrayList
 * constructor and setItems adopt the caller's list, while the other constructors copy it. None of
 * the mutators call notifyDataSetChanged, so callers must do that after changing items.
 */
package com.example.eshowmedia.medialibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class ItemListAdapter<T> extends BaseAdapter {
	protected LayoutInflater inflater;
	protected ArrayList<T> items;

	/**
	 * Lock object for subclasses; only code that synchronizes on it is serialized, and the methods
	 * in this class do not.
	 */
	protected final Object lock = new Object();

	public ItemListAdapter(Context context, ArrayList<T> copyFrom) {
		// Keeps the given list itself rather than a copy, so later changes by either side show in
		// both; null becomes an empty list.
		items = copyFrom == null ? new ArrayList<T>() : copyFrom;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ItemListAdapter(Context context, Collection<T> items) {
		this.items = new ArrayList<T>();
		if(items!=null)	this.items.addAll(items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Copies the elements, so the caller's list can change afterwards without affecting the
	 * adapter. The fragments' adapters come through here because they pass a List.
	 */
	public ItemListAdapter(Context context, List<T> items) {
		this.items = new ArrayList<T>();
		if(items!=null) this.items.addAll(items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public ItemListAdapter(Context context, T... items) {
		this.items = new ArrayList<T>();
		this.items.addAll(Arrays.asList(items));
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart by position, not by id.
		return 0;
	}

	//add one item
	public void add(T object) {
		items.add(object);
	}

	public void setItems(ArrayList<T> items) {
		this.items = items == null ? new ArrayList<T>(): items;
	}
	//add serial of items
	public void addItems(T... items) {
		// Appends in place to the current list, which may be a list shared through the ArrayList
		// constructor or setItems.
		ArrayList<T> list = this.items;
		for (T t : items) {
			list.add(t);
		}
		this.items = list;
	}

	public void addAll(Collection<? extends T> collection) {
		items.addAll(collection);
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final ArrayList<T> getItems() {
		return items;
	}
}
