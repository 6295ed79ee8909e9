package com.valterio.pext;

import android.view.View;
import android.widget.ListView;

public class ListViewUtil {
    public interface Enumeratee {
        void enumerate(View listItem, int listAdapterPosition);
    }

    /**
     * The row view shown for an adapter position, or null if that row is off screen.
     */
    public static View getVisibleViewByListAdapterPosition(int position, ListView listView) {
        int childIndex = position - listView.getFirstVisiblePosition();
        if (childIndex < 0 || childIndex >= listView.getChildCount()) {
            return null;
        }
        return listView.getChildAt(childIndex);
    }

    /**
     * Calls the enumeratee with each row on screen, top first.
     */
    public static void enumerateVisibleItems(ListView listView, Enumeratee enumeratee) {
        int firstPosition = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); i++) {
            enumeratee.enumerate(listView.getChildAt(i), firstPosition + i);
        }
    }
}
