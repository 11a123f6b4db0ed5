/*
 * Turns RowWithIconItem values into list rows, each a single TextView with the item's bitmap drawn
 * before its text, and relies on ArrayAdapter for storage, counting and filtering.
 */
package it.valrador.pizzaboygbapro;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each row as its icon followed by its name; the inherited filter narrows the rows by name.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<RowWithIconItem> {

	public ArrayAdapterWithIcon(Context context, int resource, List<RowWithIconItem> items) {
		super(context, resource, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when it is a TextView. The resource id passed to the
		// constructor is never inflated here, so every new row is built in code.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		RowWithIconItem item = getItem(position);
		view.setText(item.getName());
		// Wrapping the bitmap with the app's resources lets it take the screen density. Intrinsic
		// bounds make the drawable keep its own size.
		view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getContext().getResources(), item.getIcon()), null, null, null);
		return view;
	}
}
