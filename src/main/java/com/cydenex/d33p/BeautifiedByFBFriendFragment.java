/*
 * Lists each owner that has at least one beautified photo, one row per owner with its photo count,
 * and opens that owner's photos on a tap. onStart opens a readable database and a grouped cursor,
 * which OwnerAdapter binds. onResume requeries the cursor, and onDestroy closes the cursor and the
 * database. A tap turns the row's id back into an owner value with a second query and shows
 * BeautifiedOfFriendFragment for that owner on top of this list.
 */
package com.cydenex.d33p;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydenex.d33p.helper.DatabaseHelper;

public class BeautifiedByFBFriendFragment extends ListFragment {
    private SQLiteDatabase mSqLiteDatabase;
    private Cursor mCursor;
    private LayoutInflater mLayoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for OwnerAdapter.newView, which inflates every row with it.
        mLayoutInflater = inflater;
        View v = inflater.inflate(R.layout.beautified_by_user, container, false);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A restart opens both again, so the earlier ones are closed first.
        if (mCursor != null) mCursor.close();
        if (mSqLiteDatabase != null) mSqLiteDatabase.close();
        mSqLiteDatabase = new DatabaseHelper(getActivity()).getReadableDatabase();
        // GROUP BY owner gives one row per distinct owner, and all rows whose owner is NULL fall
        // into a single group. number is the group's size, and _ID, which CursorAdapter needs,
        // comes from one row of the group. For example, three beautified photos of one owner give
        // a single row with number 3.
        mCursor = mSqLiteDatabase.query("photo",
                new String[] {BaseColumns._ID, "owner_first_name", "owner_last_name", "owner_name", "owner", "count(*) AS number"},
                "filename_beautified NOT NULL", null, "owner", null, null);

        setListAdapter(new OwnerAdapter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSqLiteDatabase != null) {
            mSqLiteDatabase.close();
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onStart always runs before onResume, so mCursor is already set here.
        mCursor.requery();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        SQLiteDatabase db = new DatabaseHelper(getActivity()).getReadableDatabase();
        // The id is the _ID picked for the group, so this reads back that photo's owner. For the
        // group of photos with no owner it reads NULL, and the next fragment then lists the photos
        // with no owner.
        Cursor c = db.query("photo", null, "_id = ?", new String[] {id + ""}, null, null, null);
        if (c.moveToFirst()) {
            String owner = c.getString(c.getColumnIndex("owner"));

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, new BeautifiedOfFriendFragment(owner));
            // Hiding instead of replacing keeps this list's views. The back stack entry shows the
            // list again when Back pops the new fragment.
            transaction.hide(this);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        c.close();
        db.close();
    }

    private class OwnerAdapter extends CursorAdapter {
        public OwnerAdapter () {
            super(getActivity(), BeautifiedByFBFriendFragment.this.mCursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            String ownerName = cursor.getString(cursor.getColumnIndex("owner_name"));
            Long number = cursor.getLong(cursor.getColumnIndex("number"));

            // A row whose owner_name is NULL gets the device label instead. Otherwise a name X
            // with 4 photos reads "X (4)".
            if (ownerName == null) {
                viewHolder.owner.setText(getString(R.string.photos_from_device) + " ( " + number + ")");
            } else {
                viewHolder.owner.setText(ownerName + " (" + number + ")");
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = mLayoutInflater.inflate(R.layout.owner_list_item, parent, false);
            v.setTag(new ViewHolder(v));
            return v;
        }

        private class ViewHolder {
            public TextView owner;

            public ViewHolder (View v) {
                owner = (TextView)v.findViewById(R.id.owner);
            }
        }
    }
}
