/*
 * Lists, newest first, the beautified photos of one owner, or of no owner when the owner is null,
 * as thumbnails, and opens a tapped one in PhotoFragment. The owner comes from the constructor and
 * is read again from the arguments in onStart. onStart then opens the database and a filtered
 * cursor, copies the rows into mPhotosList in cursor order, and binds PhotoAdapter to the same
 * cursor. Each bind decodes a reduced bitmap on a new thread and posts it to its row on the UI
 * thread. onResume requeries, and onDestroy closes the cursor and database.
 */
package com.cydenex.d33p;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydenex.d33p.data.Photo;
import com.cydenex.d33p.helper.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BeautifiedOfFriendFragment extends ListFragment {
    private SQLiteDatabase mSqLiteDatabase;
    private Cursor mCursor;
    /**
     * Null, as passed for the grouped row whose owner is NULL, selects photos that have no owner.
     */
    private String mOwner;
    private LayoutInflater mLayoutInflater;
    private List<Photo> mPhotosList;

    public BeautifiedOfFriendFragment() {
    }

    public BeautifiedOfFriendFragment(String owner) {
        mOwner = owner;
        // Arguments outlive a recreation, which comes back through the empty constructor.
        Bundle arguments = new Bundle();
        arguments.putString("owner", owner);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View v = inflater.inflate(R.layout.beautified_by_date, container, false);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without arguments, mOwner keeps its current value, which is null after the empty
        // constructor.
        if (getArguments() != null) mOwner = getArguments().getString("owner");
        // A restart opens both again, so the earlier ones are closed first.
        if (mCursor != null) mCursor.close();
        if (mSqLiteDatabase != null) mSqLiteDatabase.close();
        mSqLiteDatabase = new DatabaseHelper(getActivity()).getReadableDatabase();
        if (mOwner == null) {
            // In SQL, owner = NULL never matches, so the null case needs IS NULL and no bound
            // argument.
            mCursor = mSqLiteDatabase.query("photo", null, "filename_beautified NOT NULL AND owner IS NULL", null, null, null, "timestamp DESC");
        } else {
            // Only filename_beautified is tested, so a photo that has just a framed version is not
            // listed here. DESC puts the largest timestamp, the newest photo, at the top.
            mCursor = mSqLiteDatabase.query("photo", null, "filename_beautified NOT NULL AND owner = ?", new String[] {mOwner + ""}, null, null, "timestamp DESC");
        }
        mPhotosList = new ArrayList<Photo>();
        // On an empty result getCount is 0, so the loop does not run and mPhotosList stays empty.
        mCursor.moveToFirst();
        for (int i = 0; i < mCursor.getCount(); i++) {
            Photo photo = new Photo();
            photo.filename = mCursor.getString(mCursor.getColumnIndex("filename"));
            // Only the unframed name goes into the Photo that is handed to PhotoFragment.
            photo.filenameBeautified = mCursor.getString(mCursor.getColumnIndex("filename_beautified"));
            photo.timestamp = new Date(mCursor.getLong(mCursor.getColumnIndex("timestamp")));
            photo.albumname = mCursor.getString(mCursor.getColumnIndex("album_name"));
            photo.ownerName = mCursor.getString(mCursor.getColumnIndex("owner_name"));
            photo.caption = mCursor.getString(mCursor.getColumnIndex("caption"));

            // Moving before add does no harm, since photo is already filled. Row i of the cursor
            // always lands at index i of mPhotosList.
            mCursor.moveToNext();
            mPhotosList.add(photo);
        }

        setListAdapter(new PhotoAdapter());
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

        mCursor.requery();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The tapped position indexes mPhotosList, because the adapter and the list share the
        // cursor's timestamp DESC order.
        transaction.add(R.id.fragment_container, new PhotoFragment(mPhotosList, l.getPositionForView(v), false));
        transaction.hide(this);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private class PhotoAdapter extends CursorAdapter {
        public PhotoAdapter () {
            super(getActivity(), BeautifiedOfFriendFragment.this.mCursor);
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            final ViewHolder viewHolder = (ViewHolder)view.getTag();
            final Photo photo = DatabaseHelper.createFromCursor(cursor);

            // Until the decode posts back, the row shows only the progress bar and the time. This
            // also hides the image a reused row still holds.
            viewHolder.image.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.timestamp.setText(DateFormat.getDateTimeInstance().format(photo.timestamp));
            // The row remembers the photo it now shows, so a decode for the row's earlier photo is dropped.
            viewHolder.image.setTag(photo);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(photo.filename);
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Decoded at about a quarter of each side, as BeautifiedFragment does.
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 5;
                    // This runs off the UI thread. A file that cannot be decoded gives a null
                    // bitmap.
                    final Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                    try {
                        if (fis != null) fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The fragment may be detached by the time decoding ends. getActivity is then
                    // null and the bitmap is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Compared by reference, so only the exact Photo object set in
                                // this bind lets the result through.
                                if (viewHolder.image.getTag() != photo) return;
                                // A null bitmap also reaches here: it leaves the image empty and
                                // still hides the progress bar.
                                viewHolder.image.setImageBitmap(bitmap);
                                viewHolder.image.setVisibility(View.VISIBLE);
                                viewHolder.progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating with parent and false gives the row the list's layout parameters, while
            // the ListView attaches the row itself.
            View v = mLayoutInflater.inflate(R.layout.photo_list_item, parent, false);
            v.setTag(new ViewHolder(v));
            return v;
        }

        private class ViewHolder {
            public ImageView image;
            public ProgressBar progressBar;
            public TextView timestamp;

            public ViewHolder (View v) {
                image = (ImageView)v.findViewById(R.id.image);
                progressBar = (ProgressBar)v.findViewById(R.id.loading);
                timestamp = (TextView)v.findViewById(R.id.timestamp);
            }
        }
    }
}
