package org.telderia.geek.bdviewer.gui.option.xml;

/**
 * One exported or imported preference: its key, its value type and its value as text.
 */
public final class Option {

	/**
	 * The preference types that are exported.
	 */
	public enum Type {
		BOOLEAN, INT, LONG, FLOAT, STRING
	}

	private final String name;
	private final Type type;
	private final String value;

	public Option(final String name, final Type type, final String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
