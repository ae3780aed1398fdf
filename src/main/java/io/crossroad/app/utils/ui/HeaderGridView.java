/*
 * HeaderGridView keeps the header views and the last adapter it was given. setAdapter wraps that
 * adapter in HeaderAdapter whenever headers exist, and addHeaderView runs setAdapter again so a
 * header added later takes effect. HeaderAdapter maps each position below the header count to a
 * header view and shifts every other position down by that count before asking the wrapped
 * adapter. Observers go straight to the wrapped adapter, so its data changes still refresh the
 * grid.
 */
package io.crossroad.app.utils.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView whose first items are header views, shown before the adapter's items. Item positions
 * (clicks included) count the headers: with one header, position 0 is the header and position 1
 * the adapter's item 0. Headers take one cell each, so this is meant for a one-column grid.
 */
public class HeaderGridView extends GridView {

    /**
     * HeaderAdapter is given this same list, not a copy, so it reads the headers as they stand.
     */
    private List<View> _headerViews = new ArrayList<View>();
    /**
     * The caller's unwrapped adapter, kept so addHeaderView can wrap it again.
     */
    private ListAdapter _adapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a header after those already added. It can be called before or after setAdapter.
     */
    public void addHeaderView(View v) {
        _headerViews.add(v);
        if (_adapter != null) {
            // Setting the adapter again makes the grid take up the new item count that includes
            // the added header.
            setAdapter(_adapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        _adapter = adapter;
        // With no header or a null adapter, the adapter goes in unwrapped, so getAdapter returns
        // the caller's own adapter.
        if (adapter != null && _headerViews.size() > 0) {
            super.setAdapter(new HeaderAdapter(_headerViews, adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    /**
     * Puts the header views in front of the wrapped adapter's items. Headers are never recycled.
     */
    private static class HeaderAdapter implements WrapperListAdapter {

        private final List<View> _headers;
        private final ListAdapter _wrapped;

        HeaderAdapter(List<View> headers, ListAdapter wrapped) {
            _headers = headers;
            _wrapped = wrapped;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return _wrapped;
        }

        @Override
        public int getCount() {
            return _headers.size() + _wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Example with two headers: positions 0 and 1 are the headers, and position 2 is the
            // wrapped adapter's item 0.
            return position < _headers.size() ? _headers.get(position) : _wrapped.getItem(position - _headers.size());
        }

        @Override
        public long getItemId(int position) {
            // Headers have no id of their own and report -1.
            return position < _headers.size() ? -1 : _wrapped.getItemId(position - _headers.size());
        }

        @Override
        public boolean hasStableIds() {
            return _wrapped.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < _headers.size()) {
                return _headers.get(position);
            }
            return _wrapped.getView(position - _headers.size(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            // ITEM_VIEW_TYPE_IGNORE keeps the grid from recycling a header view or passing it back
            // as convertView to the wrapped adapter. This is why headers need no extra view type
            // in getViewTypeCount.
            return position < _headers.size() ? AdapterView.ITEM_VIEW_TYPE_IGNORE : _wrapped.getItemViewType(position - _headers.size());
        }

        @Override
        public int getViewTypeCount() {
            return _wrapped.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            // Counts the headers too, so a grid with a header but an empty adapter is not reported
            // as empty.
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return _wrapped.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are always enabled, so a click on one reaches the grid's item listener with
            // a position below the header count.
            return position < _headers.size() || _wrapped.isEnabled(position - _headers.size());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Only the wrapped adapter notifies; adding a header notifies nobody, which is why
            // addHeaderView resets the adapter.
            _wrapped.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            _wrapped.unregisterDataSetObserver(observer);
        }
    }
}
