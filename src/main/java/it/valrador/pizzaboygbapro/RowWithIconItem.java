/*
 * Holds one list row's bitmap, label and desc, all set once in the constructor and afterwards only
 * read through getters.
 */
package it.valrador.pizzaboygbapro;

import android.graphics.Bitmap;

/**
 * One row of the file list: an icon, the name shown and the value a tap opens. The subtitle is not
 * shown.
 */
public class RowWithIconItem {
	private final Bitmap icon;
	private final String name;
	private final String desc;

	/**
	 * subtitle is accepted but never stored, so it cannot be read back from the item.
	 */
	public RowWithIconItem(Bitmap icon, String name, String subtitle, String desc) {
		this.icon = icon;
		this.name = name;
		this.desc = desc;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	/** ArrayAdapter's filter matches this text. */
	@Override
	public String toString() {
		return name;
	}
}
