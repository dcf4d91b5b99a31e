/*
 * Keeps one process-wide list of DeviceGroup items, with a dirty flag and a set of change
 * listeners. Most mutators lock on the list and set dirty to true; removeAt and removeKey leave
 * the flag as it is. Nothing here clears the flag or calls listeners on its own: callers reset it
 * with setDirty and fire notifyListeners themselves.
 */
package com.garrevan.base.cache;

import com.garrevan.base.domain.DeviceGroup;

import java.util.ArrayList;
import java.util.List;

public class DeviceListManager {
	public interface ChangeListener {
		void onChanged();
	}

	private List<ChangeListener> listeners;
	private boolean dirty;
	private final List<DeviceGroup> items;

	/**
	 * The holder class creates the single instance on first use, and the JVM's class
	 * initialisation guards it.
	 */
	public static DeviceListManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private DeviceListManager() {
		this.listeners = new ArrayList<ChangeListener>();
		this.dirty = false;
		this.items = new ArrayList<DeviceGroup>();
	}

	public void setItems(ArrayList<DeviceGroup> items) {
		synchronized (this.items) {
			this.items.clear();
			this.items.addAll(items);
			this.dirty = true;
		}
	}

	/**
	 * Returns the live internal list. Changes made through it skip both the lock and the dirty
	 * flag.
	 */
	public List<DeviceGroup> getItems() {
		return this.items;
	}

	public void removeItem(DeviceGroup item) {
		synchronized (this.items) {
			this.items.remove(item);
			dirty = true;
		}
	}

	/**
	 * Does not mark the list dirty. As with ArrayList, an out-of-range position throws.
	 */
	public DeviceGroup removeAt(int position) {
		synchronized (this.items) {
			return this.items.remove(position);
		}
	}

	public int size() {
		return this.items.size();
	}

	public void addItem(DeviceGroup item) {
		synchronized (this.items) {
			this.items.add(item);
			dirty = true;
		}
	}

	/**
	 * Matches id against each group's getCount() and returns the first match, or null if none
	 * matches.
	 */
	public DeviceGroup findById(int id) {
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); i++) {
				DeviceGroup item = this.items.get(i);
				if (item != null && item.getCount() == id) {
					return item;
				}
			}
			return null;
		}
	}

	public void clear() {
		synchronized (this.items) {
			this.items.clear();
			dirty = true;
		}
	}

	/**
	 * A position past the end gives null; a negative one throws from ArrayList.get.
	 */
	public DeviceGroup getItem(int position) {
		if (items.size() > position) {
			return items.get(position);
		} else {
			return null;
		}
	}

	public void addListener(ChangeListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void notifyListeners() {
		for (ChangeListener listener : listeners) {
			listener.onChanged();
		}
	}

	public boolean containsName(String name) {
		if (name == null) {
			return false;
		}
		for (DeviceGroup item : this.items) {
			if (name.equals(item.getName())) {
				return true;
			}
		}
		return false;
	}

	private static class InstanceHolder {
		private static DeviceListManager INSTANCE = new DeviceListManager();
	}

	/**
	 * Removes key from the members of every group in place. The list itself is unchanged, so dirty
	 * stays as it was.
	 */
	public void removeKey(String key) {
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); i++) {
				DeviceGroup item = this.items.get(i);
				if (item != null && item.getMembers() != null) {
					item.getMembers().remove(key);
				}
			}
		}
	}
}
