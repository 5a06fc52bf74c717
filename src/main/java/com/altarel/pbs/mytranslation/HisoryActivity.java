/*
 * Lists saved translations from the SQLite history table in a RecyclerView and lets the user star,
 * delete or reopen each one. A bottom navigation bar switches between every row and only starred
 * rows. selectBottomBar remembers which view is active, so a delete can reload the same one. Each
 * reload reads the whole table again through getItemsFromDB and hands the list to the adapter,
 * which replaces its contents. Tapping a row's texts starts MainActivity with the full source and
 * translated strings as extras.
 */
package com.altarel.pbs.mytranslation;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class HisoryActivity extends ActionBarActivity {
    DBHelper dbHelper;
    LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RecyclerAdapter recyclerAdapter;
    /**
     * True while the full-history tab is shown and false for the starred tab; onCreate and each
     * tab switch set it, and the delete handler reads it to pick which list to rebuild.
     */
    Boolean selectBottomBar;
    /**
     * Writable handle opened once in onCreate; the star and delete handlers write through it.
     */
    SQLiteDatabase database;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected in the bar; an unknown id returns
            // false and leaves the selection as it was.
            boolean new_value = true;
            switch (item.getItemId()) {
                case R.id.history_bottom_naviagtion:
                    // Both tabs reread the whole table, so a star changed on one tab shows up
                    // after switching to the other.
                    recyclerAdapter.addAll(getItemsFromDB());
                    recyclerAdapter.notifyDataSetChanged();
                    selectBottomBar = true;
                    break;
                case R.id.best_bottom_navigation:
                    recyclerAdapter.addOnlyStars(getItemsFromDB());
                    recyclerAdapter.notifyDataSetChanged();
                    selectBottomBar = false;
                    break;
                default:
                    new_value = false;
            }
            return new_value;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hisory);

        dbHelper = new DBHelper(this);
        // Opened before the adapter is filled, because getItemsFromDB and the row handlers need
        // dbHelper and this handle.
        database = dbHelper.getWritableDatabase();

        recyclerView = (RecyclerView) findViewById(R.id.recycle);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerAdapter = new RecyclerAdapter();
        recyclerView.setAdapter(recyclerAdapter);

        // The screen starts on the full-history view, which matches selectBottomBar being set to
        // true below.
        recyclerAdapter.addAll(getItemsFromDB());
        selectBottomBar = true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lol, menu);
        return true;
    }


    /**
     * Holds the views of one history row. In bind it fills them and attaches click handlers that
     * capture that row's ItemHistory.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {

        private TextView textFrom;
        private TextView textTo;
        private ImageView star;
        private ImageView korzina;
        private LinearLayout linearLayout;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            Log.i("tag", "RecyclerViewHolder ");
            textFrom = (TextView) itemView.findViewById(R.id.textViewHistoryfrom);
            textTo = (TextView) itemView.findViewById(R.id.textViewHistoryTo);
            star = (ImageView) itemView.findViewById(R.id.imageViewStar);
            korzina = (ImageView) itemView.findViewById(R.id.imageViewKorzina);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.layout_texts);
        }

        public void bind(final ItemHistory itemHistory) {
            if (itemHistory != null) {
                String temp = itemHistory.getFrom();
                // Long texts are cut to a fixed length: a 30-character source keeps its first 22
                // characters plus three dots, 25 characters in all.
                if(itemHistory.getFrom().length()>25){
                    temp = itemHistory.getFrom().substring(0,22)+"...";
                }
                textFrom.setText(temp);

                temp = itemHistory.getTo();
                // Same rule with a 35-character limit: a 40-character translation becomes its
                // first 32 characters plus three dots.
                if(itemHistory.getTo().length()>35){
                    temp = itemHistory.getTo().substring(0,32)+"...";
                }
                textTo.setText(temp);
                // Any star value other than STAR shows the empty star.
                if (itemHistory.getStar() == ItemHistory.STAR) {
                    star.setImageResource(R.mipmap.ic_blue_starr);
                } else {
                    star.setImageResource(R.mipmap.ic_blue_unstar);
                }

                korzina.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is removed from the table by id first, then the list is rebuilt
                        // from the table for the current tab, so no position points at a deleted
                        // item.
                        deleteItem(itemHistory.getId());

                        if (selectBottomBar) {
                            recyclerAdapter.addAll(getItemsFromDB());
                        } else {
                            recyclerAdapter.addOnlyStars(getItemsFromDB());
                        }

                        recyclerAdapter.notifyDataSetChanged();
                    }
                });

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the full, untruncated texts; MainActivity puts these extras into
                        // its two fields in onCreate.
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("stringFrom", itemHistory.getFrom());
                        intent.putExtra("stringTo", itemHistory.getTo());
                        startActivity(intent);
                    }
                });

                star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon, the in-memory item and the table row all change together. Any
                        // other star value leaves all three unchanged.
                        if (itemHistory.getStar() == ItemHistory.STAR) {
                            star.setImageResource(R.mipmap.ic_blue_unstar);
                            itemHistory.setStar(ItemHistory.UNSTAR);
                            database.execSQL("UPDATE history SET star='" + String.valueOf(ItemHistory.UNSTAR) + "' WHERE id='" + itemHistory.getId() + "'");
                        } else if (itemHistory.getStar() == ItemHistory.UNSTAR) {
                            star.setImageResource(R.mipmap.ic_blue_starr);
                            itemHistory.setStar(ItemHistory.STAR);
                            database.execSQL("UPDATE history SET star='" + String.valueOf(ItemHistory.STAR) + "' WHERE id='" + itemHistory.getId() + "'");
                        }

                    }
                });
            }
        }
    }


    /**
     * Holds the list currently shown; each add method replaces it with a new list rather than
     * appending to it.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        private ArrayList<ItemHistory> items;

        public void addAll(ArrayList<ItemHistory> _items) {
            Log.i("tag", "addAll ");
            items = new ArrayList<ItemHistory>();
            // Read after the list is replaced, so pos is always 0 and the range covers the whole
            // new list; the callers also call notifyDataSetChanged afterwards.
            int pos = getItemCount();
            items.addAll(_items);
            // Reverses the order the query returned, so the last row read appears at the top.
            Collections.reverse(items);
            notifyItemRangeChanged(pos, items.size());
        }

        public void addOnlyStars(ArrayList<ItemHistory> _items) {
            items = new ArrayList<ItemHistory>();
            int pos = getItemCount();
            for (int i = 0; i < _items.size(); i++) {
                // Keeps the query order, unlike addAll, which reverses it.
                if (_items.get(i).getStar() == ItemHistory.STAR) {
                    items.add(_items.get(i));
                }
            }
            notifyItemRangeChanged(pos, items.size());

        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.i("tag", "onCreateViewHolder ");
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            Log.i("tag", "onBindViewHolder ");
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            Log.i("tag", " getItemCount");
            return items.size();
        }
    }

    void deleteItem(int id) {
        // Removes the row whose id matches; the caller reloads the list afterwards.
        database.delete("history", "id=" + id, null);
    }


    public ArrayList<ItemHistory> getItemsFromDB() {
        ArrayList<ItemHistory> items = new ArrayList<>();
        // This is a separate handle taken from dbHelper, not the field. A query with all nulls
        // returns every column of every row.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = database.query("history", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            // Column indices are looked up once and reused for each row.
            int Index_id = cursor.getColumnIndex("id");
            int Index_text_from = cursor.getColumnIndex("text_from");
            int Index_text_to = cursor.getColumnIndex("text_to");
            int Index_star = cursor.getColumnIndex("star");

            do {
                items.add(new ItemHistory(cursor.getInt(Index_id), cursor.getString(Index_text_from), cursor.getString(Index_text_to), cursor.getInt(Index_star)));

            } while (cursor.moveToNext());
        }
        // An empty table shows a short toast, and the empty list is still returned, so the adapter
        // ends up showing nothing.
        if (items.size() == 0) {
            Toast.makeText(this, "Пусто", Toast.LENGTH_SHORT).show();
        }
        cursor.close();
        return items;
    }

    /**
     * Logs the first row of the history table; the loop that follows only moves the cursor forward
     * without reading.
     */
    void readDatabase() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = database.query("history", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int Indext_id = cursor.getColumnIndex("id");
            int Indext_from = cursor.getColumnIndex("text_from");
            int Indext_to = cursor.getColumnIndex("text_to");
            int Indext_star = cursor.getColumnIndex("star");
            Log.i("tag", "ID = " + cursor.getInt(Indext_id)
                    + ", from " + cursor.getString(Indext_from)
                    + ", to " + cursor.getString(Indext_to)
                    + ", star " + cursor.getString(Indext_star));
        }
        while (cursor.moveToNext()) {

        }
        cursor.close();
    }


}
