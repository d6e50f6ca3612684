package com.tordeno.android.widget;

/**
 * A spinner entry: the name it shows and the id it stands for.
 */
public class ListItem {
	private final String name;
	private final int value;

	public ListItem(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
