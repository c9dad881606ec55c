package com.dornefen.audiofield;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Displays categories and allows users to choose one.
 */
public class CategoryActivity extends Activity {

	private ArrayList<CategoryItem>	items;
	private CategoryAdapter			adapter;
	private ListView				listView;
	private SharedPreferences		sharedPrefs;
	private RelativeLayout			selectHint;
	private Vibrator				vibrator;

	private ImageView				addCategory;

	private static final Handler	handler	= new Handler();

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.category_activity );

		// Get the "add category" button and setup a callback.

		addCategory = (ImageView) findViewById( R.id.add_category );

		addCategory.setOnClickListener( new View.OnClickListener() {
			@Override
		    public void onClick( View v ) {
		        showAddCategoryDialog();
		    }
		});

		// Populate the array of CategoryItems and create the new adapter.
		
		items = new ArrayList<CategoryItem>();
		
		DatabaseHandler dbh = new DatabaseHandler( this );
		int numOfRecords = dbh.getNumOfRecords();
		ArrayList<CategoryItem> savedItems = dbh.getCategories();
		dbh.close();

		// Create a special CategoryItem for the "All Recordings"
		// category and add it before the others.

		CategoryItem allItem = new CategoryItem(
			getString( R.string.all_recordings ), 0, numOfRecords );
		items.add( allItem );

		for( CategoryItem item : savedItems ) {
			items.add( item );
		}

		adapter = new CategoryAdapter( CategoryActivity.this,
			R.layout.cat_list_item, items );
		listView = (ListView) findViewById( R.id.categories_list );
		listView.setAdapter( adapter );

		vibrator = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );

		// Use the wide hint image on wider screens.
		
		selectHint = (RelativeLayout) findViewById( R.id.cat_select_hint );
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if( dm.widthPixels / dm.density > 360 ) {
			ImageView longPressImage = (ImageView) selectHint.getChildAt( 0 );
			longPressImage.setImageResource( R.drawable.hint_long_tap_select_w );
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if( sharedPrefs.getBoolean( "show_cat_hint", true ) ) {
			selectHint.setVisibility( View.VISIBLE );
		}
	}

	public void returnResult( String category ) {
		// Set the result (OK) and pass the category string to the caller
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra( "result", category );
		
		setResult( Activity.RESULT_OK, returnIntent );
		finish();
	}

	public void hideSelectHint() {
		// Use an animation to hide the hint.

		Animation anim = AnimationUtils.loadAnimation(
			CategoryActivity.this, android.R.anim.fade_out );
		selectHint.startAnimation( anim );
		selectHint.setVisibility( View.GONE );
	}

	private void showAddCategoryDialog() {
		// Animate the "add category" button.

		Animation anim = AnimationUtils.loadAnimation(
			CategoryActivity.this, R.anim.rotate_add_anim );
		addCategory.startAnimation( anim );

		// Create the dialog with the custom layout.

		final Dialog dialog = new Dialog( CategoryActivity.this,
			android.R.style.Theme_Holo_Dialog );
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setContentView( R.layout.new_cat_dialog );
		
		// Show keyboard when the dialog appears.

		final EditText editText = (EditText) dialog.findViewById(
			R.id.new_category_input );

		handler.postDelayed( new Runnable() {			
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE );
				mgr.showSoftInput( editText, InputMethodManager.SHOW_IMPLICIT );
			}
		}, 150 );

		// Get the "OK" button and add a callback.

		Button confirm = (Button) dialog.findViewById(
			R.id.new_category_confirm );

		confirm.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
				String newCatName = editText.getText().toString();

				// Normalize the entered name.
		        newCatName = HelperUtils.processInputString( newCatName );

		        // Reject empty or reserved names.

		        if( newCatName.equals( "" ) ) {
		        	vibrator.vibrate( 200 );
		        	Toast.makeText( CategoryActivity.this, R.string.cat_name_empty,
		        		Toast.LENGTH_SHORT ).show();
		        	return;
		        }

		        if( newCatName.equalsIgnoreCase( getString( R.string.all_recordings ) ) ) {
		        	vibrator.vibrate( 200 );
		        	Toast.makeText( CategoryActivity.this, R.string.invalid_cat_name,
		        		Toast.LENGTH_SHORT ).show();
		        	return;
		        }

		        // Check if a category with this name already exists.

		        DatabaseHandler dbh = new DatabaseHandler( CategoryActivity.this );
		        ArrayList<CategoryItem> items = dbh.getCategories();

		        for( CategoryItem item : items ) {
		        	if( newCatName.equalsIgnoreCase( item.getName() ) ) {
		        		vibrator.vibrate( 200 );
		        		Toast.makeText( CategoryActivity.this,
		        			R.string.cat_already_exists, Toast.LENGTH_SHORT ).show();
			        	dbh.close();
			        	return;
		        	}
					
				}

		        // Add the new category to the list.

		        CategoryItem newItem = new CategoryItem( newCatName, 0, 0 );

		        CategoryActivity.this.items.add( newItem );
				adapter.notifyDataSetChanged();

				dbh.addCategory( newCatName );
				dbh.close();

				dialog.dismiss();
			}
		});

		// Get the "Cancel" button and add a dismiss-on-click callback.

		Button cancel = (Button) dialog.findViewById(
			R.id.new_category_cancel );

		cancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				dialog.dismiss();
			}
		});

		// Display the dialog.

		dialog.show();
	}
}
