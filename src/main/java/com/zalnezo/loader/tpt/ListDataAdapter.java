/*
 * A ListDataListener that does nothing, so a listener can override only the event it needs, as the
 * tile does with contentsChanged.
 */
package com.zalnezo.loader.tpt;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** A ListDataListener whose methods do nothing, for overriding. */
class ListDataAdapter implements ListDataListener {

    @Override
    public void intervalAdded(ListDataEvent e) {
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
    }
}
