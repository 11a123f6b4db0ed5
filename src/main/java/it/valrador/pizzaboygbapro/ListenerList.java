/*
 * A generic observer list. Callers add and remove listeners of type L, and fireEvent hands each
 * listener, in the order they were added, to a FireHandler that chooses which callback to invoke
 * and with what arguments. FileSelectedListener is the one listener kind declared here and
 * receives the chosen File.
 */
package it.valrador.pizzaboygbapro;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of one kind, each called in turn when an event is fired.
 */
public class ListenerList<L> {
	private final List<L> listenerList = new ArrayList<L>();

	public interface FireHandler<L> {
		void fireEvent(L listener);
	}

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	public void add(L listener) {
		listenerList.add(listener);
	}

	public void remove(L listener) {
		// Removes only the first equal entry, so a listener that was added twice stays registered
		// once.
		listenerList.remove(listener);
	}

	public void fireEvent(FireHandler<L> fireHandler) {
		// A copy, so a listener may remove itself while being called.
		for (L listener : new ArrayList<L>(listenerList)) {
			fireHandler.fireEvent(listener);
		}
	}
}
