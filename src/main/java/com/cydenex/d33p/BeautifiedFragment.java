/*
 * Shows each photo that has a beautified file, with or without a frame, as a list of thumbnails
 * with their times, and opens a tapped one in PhotoFragment. onStart opens the database and one
 * cursor, copies each row into mPhotosList in cursor order, and hands the same cursor to
 * PhotoAdapter. As a result, list position i, cursor row i and mPhotosList.get(i) are the same
 * photo. Each bind starts a thread that decodes a reduced bitmap and posts it back to the UI
 * thread.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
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

public class BeautifiedFragment extends ListFragment {
    private SQLiteDatabase mSqLiteDatabase;
    private Cursor mCursor;
    private LayoutInflater mLayoutInflater;
    private List<Photo> mPhotosList;
    private String mSortOrder;

    public BeautifiedFragment() {
    }

    public BeautifiedFragment(String sortOrder) {
        mSortOrder = sortOrder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for PhotoAdapter.newView, which inflates every row with it.
        mLayoutInflater = inflater;
        View v = inflater.inflate(R.layout.beautified_by_date, container, false);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A restart opens both again, so the earlier ones are closed first.
        if (mCursor != null) mCursor.close();
        if (mSqLiteDatabase != null) mSqLiteDatabase.close();
        mSqLiteDatabase = new DatabaseHelper(getActivity()).getReadableDatabase();
        // A row matches when either beautified name is set, so a photo that has only the framed
        // version is listed too.
        mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM photo WHERE filename_beautified NOT NULL OR filename_beautified_with_frame NOT NULL", null);
        mPhotosList = new ArrayList<Photo>();
        // On an empty result getCount is 0, so the loop does not run and mPhotosList stays empty.
        mCursor.moveToFirst();
        for (int i = 0; i < mCursor.getCount(); i++) {
            Photo photo = new Photo();
            photo.filename = mCursor.getString(mCursor.getColumnIndex("filename"));
            // Show the image with frame
            if (mCursor.getString(mCursor.getColumnIndex("filename_beautified_with_frame")) != null) {
                photo.filenameBeautified = mCursor.getString(mCursor.getColumnIndex("filename_beautified_with_frame"));
            } else {
                photo.filenameBeautified = mCursor.getString(mCursor.getColumnIndex("filename_beautified"));
            }
            // The column is read as milliseconds since the epoch, which is what Date(long) takes.
            photo.timestamp = new Date(mCursor.getLong(mCursor.getColumnIndex("timestamp")));
            photo.albumname = mCursor.getString(mCursor.getColumnIndex("album_name"));
            photo.ownerName = mCursor.getString(mCursor.getColumnIndex("owner_name"));
            photo.caption = mCursor.getString(mCursor.getColumnIndex("caption"));

            // Moving before add does no harm, since photo is already filled. After the last row
            // the cursor sits past the end, and the adapter moves it to each position it binds.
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
        // The position indexes mPhotosList, because that list holds the rows in the adapter's
        // cursor order.
        transaction.add(R.id.fragment_container, new PhotoFragment(mPhotosList, l.getPositionForView(v), false));
        transaction.hide(this);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private class PhotoAdapter extends CursorAdapter {
        public PhotoAdapter () {
            super(getActivity(), BeautifiedFragment.this.mCursor);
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
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // BitmapFactory rounds inSampleSize down to a power of two, so 5 acts as 4.
                    // For example, a 4000 x 3000 file decodes to about 1000 x 750, a sixteenth of
                    // the pixels.
                    options.inSampleSize = 5;
                    File file = new File(photo.filename);
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // This runs off the UI thread on a new thread for each bind. A file that
                    // cannot be decoded gives a null bitmap.
                    final Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                    try {
                        if (fis != null) fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        Log.i("thumbnail size", bitmap.getWidth() + " " + bitmap.getHeight());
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
                                Log.i("thumbnail size", viewHolder.wrapper.getWidth()+ " " + viewHolder.wrapper.getHeight());
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = mLayoutInflater.inflate(R.layout.photo_list_item, parent, false);
            // The row's own tag holds the ViewHolder, while the image's tag holds the bound Photo.
            // The two tags are separate.
            v.setTag(new ViewHolder(v));
            return v;
        }

        private class ViewHolder {
            public FrameLayout wrapper;
            public ImageView image;
            public ProgressBar progressBar;
            public TextView timestamp;

            public ViewHolder (View v) {
                wrapper = (FrameLayout)v.findViewById(R.id.image_wrapper);
                image = (ImageView)v.findViewById(R.id.image);
                progressBar = (ProgressBar)v.findViewById(R.id.loading);
                timestamp = (TextView)v.findViewById(R.id.timestamp);
            }
        }
    }
}
