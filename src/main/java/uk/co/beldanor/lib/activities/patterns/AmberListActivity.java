package uk.co.beldanor.lib.activities.patterns;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * AmberActivity whose content holds a ListView with id android.R.id.list; row taps reach
 * onListItemClick unless the screen sets its own item click listener.
 */
public class AmberListActivity extends AmberActivity {

    private ListView mListView;

    /**
     * Looked up on first use, so it must be called after setContentView.
     */
    public ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick(mListView, view, position, id);
                }
            });
        }
        return mListView;
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
