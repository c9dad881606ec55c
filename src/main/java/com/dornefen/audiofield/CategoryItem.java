package com.dornefen.audiofield;

/**
 * A category as the lists show it: its name, database id and number of recordings.
 */
public class CategoryItem {
	private String name;
	private int id;
	private int count;

	public CategoryItem(String name, int id, int count) {
		this.name = name;
		this.id = id;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getCount() {
		return count;
	}
}
