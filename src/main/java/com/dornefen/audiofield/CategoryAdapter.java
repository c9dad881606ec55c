/*
 * Shows a list of CategoryItem rows in two layouts: a fixed row whose name equals
 * R.string.all_recordings, and editable category rows. It marks the row whose name matches the
 * stored current category. A tap flashes the row and, 50 ms later, hands the row's name to the
 * hosting CategoryActivity. A long press on the fixed row only vibrates and shows a locked
 * message, while on any other row it opens a rename and delete dialog. Renames and deletes first
 * change the shared in-memory list and refresh it, then keep the "current_category" preference in
 * step, then write the change through DatabaseHandler.
 */
package com.dornefen.audiofield;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The Context passed in must be a CategoryActivity, because the click and long-click handlers cast
 * it to call returnResult and hideSelectHint.
 */
public class CategoryAdapter extends ArrayAdapter<CategoryItem> {

    /**
     * Static, so one Handler serves every adapter. It is created without a Looper, so it posts to
     * the looper of the thread that first loads this class.
     */
    private static final Handler handler = new Handler();
    private Context context;
    private List<CategoryItem> items;
    /**
     * Name of the selected category, compared by exact string with each row's name to show the
     * indicator. It starts from the preference and is updated here on rename or delete.
     */
    private String currentCategory;
    private SharedPreferences sharedPrefs;
    private Vibrator vibrator;
    /**
     * One drawable instance is shared by every row; a touch on any row moves it onto that row and
     * restarts it.
     */
    private TransitionDrawable transition;
    /**
     * Resolved once; setting it as the background clears both the tap flash and the touch
     * highlight.
     */
    private int transparent;

    public CategoryAdapter(Context c, int resource, List<CategoryItem> categories) {
        super(c, resource, categories);
        context = c;
        items = categories;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the fixed all-recordings row counts as current.
        currentCategory = sharedPrefs.getString("current_category", context.getString(R.string.all_recordings));
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        Resources r = c.getResources();
        transition = (TransitionDrawable) r.getDrawable(R.drawable.list_item_transition);
        transparent = r.getColor(R.color.transparent);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, which are 0 and 1.
        return 2;
    }

    /**
     * The fixed row and the categories use different layouts, so each is recycled only as its own
     * type.
     */
    @Override
    public int getItemViewType(int position) {
        // Returns 1 for the fixed row and 0 otherwise; any new value added here needs
        // getViewTypeCount raised to match.
        return items.get(position).getName().equals(context.getString(R.string.all_recordings)) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CategoryItem item = items.get(position);
        CategoryHolder holder;
        // The layout is picked only when a row is inflated; a recycled view of the same type keeps
        // its layout, and only its holder fields are rebound.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Uses the same name test as getItemViewType, so a recycled view always already
            // carries the matching layout.
            if (item.getName().equals(context.getString(R.string.all_recordings))) {
                convertView = inflater.inflate(R.layout.cat_list_fixed, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.cat_list_item, parent, false);
            }
            holder = new CategoryHolder();
            holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
            holder.categoryCount = (TextView) convertView.findViewById(R.id.category_count);
            holder.currentIndicator = (ImageView) convertView.findViewById(R.id.current_indicator);
            // The holder rides on the view's tag, so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (CategoryHolder) convertView.getTag();
        }

        final View finalView = convertView;

        holder.categoryName.setText(item.getName());
        // INVISIBLE rather than GONE keeps the indicator's space, so names stay aligned whether or
        // not the row is current.
        if (item.getName().equals(currentCategory)) {
            holder.currentIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.currentIndicator.setVisibility(View.INVISIBLE);
        }

        int itemCount = item.getCount();
        // A count of 1 picks R.string.file, while 0 or 3 pick R.string.files, giving text such as
        // "3 " followed by that string.
        holder.categoryCount.setText(itemCount + " " + context.getString((itemCount != 1) ? R.string.files : R.string.file));

        // Listeners are set again on every bind, since a recycled view would otherwise act on the
        // item it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalView.setBackgroundColor(Color.parseColor("#005F6B"));
                // The flash color stays for 50 ms; then the background is cleared and the name
                // goes to CategoryActivity.returnResult.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalView.setBackgroundColor(transparent);
                        ((CategoryActivity) context).returnResult(item.getName());
                    }
                }, 50);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The fixed row can't be edited: it vibrates after 50 ms and shows a toast. Other
                // rows open the edit dialog, hide the activity's select hint and store
                // show_cat_hint as false.
                if (item.getName().equals(context.getString(R.string.all_recordings))) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vibrator.vibrate(200); // Vibrate
                        }
                    }, 50);
                    Toast.makeText(context, R.string.this_cat_is_locked, Toast.LENGTH_SHORT).show();
                } else {
                    showEditCategoryDialog(item);
                    ((CategoryActivity) context).hideSelectHint();
                    sharedPrefs.edit().putBoolean("show_cat_hint", false).apply();
                }
                // Returning true consumes the long press, so the click handler doesn't also run
                // for it.
                return true;
            }
        });

        // Highlight the row with the transition drawable while it is touched
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)   // touch down code
                {
                    // startTransition runs again on each ACTION_DOWN, over 500 ms. UP and CANCEL
                    // both clear the background, and MOVE leaves it alone.
                    v.setBackgroundDrawable(transition);
                    transition.startTransition(500);
                } else if (event.getAction() == MotionEvent.ACTION_UP)  // touch up code
                {
                    v.setBackgroundColor(transparent);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundColor(transparent);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                }
                // Returning false leaves the event unconsumed, so the view's own click and
                // long-click detection still see it.
                return false;
            }
        });

        return convertView;
    }

    /**
     * Opens a dialog prefilled with the category's name. Its confirm button validates the input
     * and renames; its delete button hands off to handleDeleteCategory.
     */
    private void showEditCategoryDialog(final CategoryItem item) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_cat_dialog);
        final EditText editText = (EditText) dialog.findViewById(R.id.edit_category_input);
        editText.setText(item.getName());
        final String oldName = item.getName();
        Button confirmButton = (Button) dialog.findViewById(R.id.edit_category_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: an unchanged name just closes the dialog. Then come an
                // empty name, the reserved all-recordings name in any case, and finally a clash
                // with a stored category. Each of these is rejected with a vibration and a toast
                // while the dialog stays open.
                String newName = HelperUtils.processInputString(editText.getText().toString());
                // The comparison is exact, so a case-only change passes here. Renaming "Birds" to
                // "birds" then matches "Birds" in the loop below, ignoring case, and is refused as
                // already existing.
                if (newName.equals(oldName)) {
                    dialog.dismiss();
                } else if (newName.equals("")) {
                    vibrator.vibrate(200); // Vibrate
                    Toast.makeText(context, R.string.cat_name_empty, Toast.LENGTH_SHORT).show();
                } else if (newName.equalsIgnoreCase(context.getString(R.string.all_recordings))) {
                    vibrator.vibrate(200); // Vibrate
                    Toast.makeText(context, R.string.invalid_cat_name, Toast.LENGTH_SHORT).show();
                } else {
                    DatabaseHandler db = new DatabaseHandler(context);
                    // Duplicates are checked against the database rows, not the adapter's list.
                    ArrayList<CategoryItem> categories = db.getCategories();
                    for (CategoryItem category : categories) {
                        if (newName.equalsIgnoreCase(category.getName())) {
                            vibrator.vibrate(200); // Vibrate
                            Toast.makeText(context, R.string.cat_already_exists, Toast.LENGTH_SHORT).show();
                            // Closed here because the early return skips the close further down.
                            db.close();
                            return;
                        }
                    }
                    // The list, the current-category field and the preference all change before
                    // the database. Renaming the current category carries the selection over to
                    // the new name.
                    item.setName(newName);
                    CategoryAdapter.this.notifyDataSetChanged();
                    if (oldName.equals(currentCategory)) {
                        currentCategory = newName;
                        sharedPrefs.edit().putString("current_category", newName).apply();
                    }
                    // Matches the row by its old name; recordings refer to categories by id, so
                    // they follow the rename.
                    db.renameCategory(oldName, newName);
                    db.close();
                    dialog.dismiss();
                }
            }
        });
        Button deleteButton = (Button) dialog.findViewById(R.id.edit_category_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit dialog closes at once; confirming or cancelling happens in the separate
                // dialog opened here.
                handleDeleteCategory(item);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void handleDeleteCategory(final CategoryItem item) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_file_dialog);

        TextView message = (TextView) dialog.findViewById(R.id.delete_dialog_text);
        // Builds the prompt as the confirm string, a space, then the name in double quotes
        // followed by "?".
        message.setText(context.getString(R.string.confirm_cat_delete) + " \"" + item.getName() + "\"?");

        final String catName = item.getName();
        Button confirmButton = (Button) dialog.findViewById(R.id.delete_dialog_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // items is the same list handed to the superclass constructor, so removing from it
                // changes what the adapter shows once notifyDataSetChanged runs.
                items.remove(item);
                CategoryAdapter.this.notifyDataSetChanged();

                // Deleting the current category moves the selection, in both the field and the
                // preference, back to the all-recordings name.
                if (catName.equals(currentCategory)) {
                    currentCategory = context.getString(R.string.all_recordings);
                    sharedPrefs.edit().putString("current_category", context.getString(R.string.all_recordings)).apply();
                }

                DatabaseHandler db = new DatabaseHandler(context);
                db.deleteCategory(catName);
                db.close();
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.delete_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Caches one row's child views, so getView can rebind without searching the layout again.
     */
    private static class CategoryHolder {
        TextView categoryName;
        TextView categoryCount;
        ImageView currentIndicator;
    }
}
