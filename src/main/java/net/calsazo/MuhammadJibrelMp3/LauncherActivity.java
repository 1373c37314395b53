/*
 * Shows a list of screen titles and starts the tapped screen by its class name. Two parallel
 * string arrays drive it. The class-name array sets the row count and each row's target; the title
 * array gives each row's text. The title array therefore needs at least as many entries as the
 * class-name array.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start screen: lists the screens named in R.array.activity_000_classes (class names
 * relative to the package) under their titles from R.array.activity_000_titles, and opens the one
 * tapped.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Both arrays are final so the anonymous adapter and click listener can read them. Entry i
        // of one pairs with entry i of the other.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // One column by default; wider screens get as many as fit the grid width.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row.
                // The row itself is the TextView that onBindViewHolder casts to.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                // A new listener is set on every bind because rows are recycled. It reads the
                // holder's position at tap time instead of capturing position, so it follows the
                // row's current place in the adapter.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // The short name from the array is prefixed with the application's package
                        // name and a dot to make the full class name.
                        intent.setClassName(LauncherActivity.this,
                                getPackageName() + "." + classNames[holder.getAdapterPosition()]);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classNames.length;
            }
        });
    }
}
