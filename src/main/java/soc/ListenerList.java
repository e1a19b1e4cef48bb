package soc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This type of "list" is used internally to store listeners to a model and to fire events to listeners.
 * 
 * 
 * @param <L>
 *            the listener type
 */
public class ListenerList<L> {

    public interface FireHandler<L> {

        void fireEvent(L l);

    }

    private List<L> listenerList = new ArrayList<L>();

    public ListenerList() {
    }

    public void add(L l) {
        listenerList.add(l);
    }

    public void fireEvent(FireHandler<L> handler) {
        // Iterating a copy lets listeners add or remove during firing. Such changes apply from the
        // next fire.
        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy) {
            handler.fireEvent(l);
        }
    }

    public void remove(L l) {
        listenerList.remove(l);
    }

    public List<L> getListenerList()
    {
        // Returns the live list, not a copy.
        return listenerList;
    }

}
