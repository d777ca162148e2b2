package com.fenvolia.intents.entities;

/**
 * A venue category. The stored form is id@name; ids never hold '@', so a name may.
 */
public class FsCategory {
	private String id;
	private String name;

	public FsCategory() {
		super();
	}

	/**
	 * Parses the id@name form written by toString.
	 */
	public FsCategory(String prefString) {
		super();
		String[] split = prefString.split("@", 2);
		id = split[0];
		if (split.length > 1)
			name = split[1];
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return String.format("%s@%s", getId(), getName());
	}
}
