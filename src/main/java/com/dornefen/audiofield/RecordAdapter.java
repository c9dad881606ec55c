/*
 * Drives a list of audio recordings split by dated divider rows. Each row is built in one of four
 * layouts: divider, idle, selected, or pressed for playback. The pressed record is played through
 * a single shared MediaPlayer. A tap on a row stops any playback, marks that record pressed and
 * redraws the list, so the next getView pass creates and starts the player; a long press toggles
 * selection instead. Two runnables on a static Handler refresh the pressed row every 100 ms while
 * it plays and blink its seek bar every 500 ms while paused, finding the row through pressedIndex.
 * Button bars in the list's parent layout swap as state changes, and dialogs rename, overwrite,
 * delete, share or recategorise records, keeping the list, the files and the database in step.
 */
package com.dornefen.audiofield;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dornefen.audiofield.editor.EditorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends ArrayAdapter<RecordItem> {
	/**
	 * The one player for the pressed record. It is null when nothing plays and after completion;
	 * getView builds a new one only while it is null and isPlayPressed is set.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * The same list handed to the ArrayAdapter constructor, so adding or removing entries here
	 * changes what the adapter shows. Divider rows (TYPE_SEPARATOR) and file rows are interleaved,
	 * and the records under a date follow its divider.
	 */
	private List<RecordItem> items;
	/**
	 * Set when playback is paused by the row button or handleOnPause. While a player exists,
	 * redraws of the pressed row then show the play icon.
	 */
	private boolean isPaused;
	/**
	 * Set by the completion listener after the player is released. The next press of the row
	 * button then replays from the start instead of toggling pause.
	 */
	private boolean isFinished;
	/**
	 * A one-shot play request that getView consumes. A row tap or a replay sets it, and it is
	 * cleared once the player is built, so later redraws of the pressed row do not create a second
	 * player.
	 */
	private boolean isPlayPressed;
	/**
	 * Blocks repeated edit taps from launching the editor twice. handleOnStop or handleOnResume
	 * clear it again.
	 */
	private boolean isEditPressed;
	/**
	 * The type of the row currently being built; each getView call overwrites it.
	 */
	private int type;
	/**
	 * Taken from the parent passed to getView, so getView must have run before the runnables,
	 * lifecycle handlers or resetViewLayout use it.
	 */
	private ListView listView;
	/**
	 * Adapter position of the pressed row, with 0 meaning none. The lifecycle handlers skip their
	 * work at 0, and removeRow reads the entry before each record, so a record is expected never
	 * to sit at position 0.
	 */
	private int pressedIndex;
	private Context context;
	/**
	 * Static, so every adapter instance posts to and clears the same queue. A
	 * removeCallbacksAndMessages(null) call in one instance drops the pending posts of all of
	 * them.
	 */
	private static final Handler handler = new Handler();
	private SharedPreferences sharedPrefs;
	private Vibrator vibrator;
	/**
	 * These three drawables are loaded once so that later code can compare a seek bar's current
	 * drawable against them by reference.
	 */
	private Drawable progressDrawable;
	private Drawable completeDrawable;
	private Drawable pausedDrawable;
	/**
	 * One transition instance, set as the background of whichever row is being touched.
	 */
	private TransitionDrawable transition;
	private int transparent;
	/**
	 * Screen width in dp. Below 360, rows use smaller text and bar buttons are narrowed; for
	 * example, 720 px at density 2.0 gives 360 dp, which keeps the normal sizes.
	 */
	private float widthDp;
	/**
	 * True between a row's ACTION_DOWN and its ACTION_UP or ACTION_CANCEL. seekRunnable skips
	 * updates during that time.
	 */
	private boolean isInTransition;
	public static boolean isReloadNeeded;
	
	public RecordAdapter(Context context, int textViewResourceId, List<RecordItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		items = objects;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		Resources res = context.getResources();
		// The drawables are fetched once here so that the reference checks in pauseRunnable and in
		// the pause button hold for every row.
		progressDrawable = res.getDrawable(R.drawable.seekbar_progress);
		completeDrawable = res.getDrawable(R.drawable.seekbar_complete);
		pausedDrawable = res.getDrawable(R.drawable.seekbar_paused);
		transition = (TransitionDrawable) res.getDrawable(R.drawable.list_item_transition);
		transparent = res.getColor(R.color.transparent);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: widthPixels 1080 at density 3.0 gives 360 dp.
		widthDp = metrics.widthPixels / metrics.density;
		isReloadNeeded = true;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The row type is stored in the field and the parent is cast to ListView, since the
		// runnables and layout helpers later look rows up through listView.
		final RecordItem item = items.get(position);
		type = item.getType();
		listView = (ListView) parent;
		// this is a view holder with fields for our view
		ViewHolder holder;
		// check to see if we have a view that we can reuse, otherwise create new one
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			// The layout precedence is pressed, then selected, then default, the same order as
			// getItemViewType. A recycled convertView therefore already has the layout that this
			// item's state needs.
			if (type == RecordItem.TYPE_FILE) {
				if (item.isPressed()) {
					convertView = inflater.inflate(R.layout.list_row_pressed, parent, false);
					holder.pauseButton = (ImageButton) convertView.findViewById(R.id.list_pause_button);
					holder.fileName = (TextView) convertView.findViewById(R.id.list_file_name);
					holder.fileExtension = (TextView) convertView.findViewById(R.id.list_file_extension);
					holder.timeRemaining = (TextView) convertView.findViewById(R.id.list_time_remaining);
					holder.seekbar = (SeekBar) convertView.findViewById(R.id.list_seekbar);
				} else if (item.isSelected()) {
					convertView = inflater.inflate(R.layout.list_row_selected, parent, false);
					holder.fileName = (TextView) convertView.findViewById(R.id.list_file_name);
					holder.fileDate = (TextView) convertView.findViewById(R.id.list_file_date);
					holder.fileExtension = (TextView) convertView.findViewById(R.id.list_file_extension);
					holder.fileSize = (TextView) convertView.findViewById(R.id.list_file_size);
					holder.selectedIcon = (ImageView) convertView.findViewById(R.id.list_selected_icon);
				} else {
					convertView = inflater.inflate(R.layout.list_row_default, parent, false);
					holder.fileName = (TextView) convertView.findViewById(R.id.list_file_name);
					holder.fileDate = (TextView) convertView.findViewById(R.id.list_file_date);
					holder.fileDuration = (TextView) convertView.findViewById(R.id.list_file_duration);
					holder.fileSize = (TextView) convertView.findViewById(R.id.list_file_size);
				}
			} else {
				convertView = inflater.inflate(R.layout.list_row_divider, parent, false);
				holder.groupDate = (TextView) convertView.findViewById(R.id.record_group_date);
			}
			// The holder rides on the view as its tag, so a recycled row skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			// view already defined, we trade holder for it
			holder = (ViewHolder) convertView.getTag();
		}
		// Final copy of the row, used by the click listeners and by the direct getView calls that
		// rebuild this row in place.
		final View finalView = convertView;
		if (type == RecordItem.TYPE_FILE) {
			if (item.isPressed()) {
				// Records where the pressed row sits, so the runnables, handleEditFile and the
				// lifecycle handlers can find it with getChildAt.
				pressedIndex = position;
				// The player is set up only once per play request. Later redraws of the pressed
				// row, such as the one triggered by the pause button, fall to the else branch and
				// only refresh the name.
				if (mediaPlayer == null && isPlayPressed) {
					// Initialize MediaPlayer
					try {
						// Any exception from setup or prepare is printed and swallowed, and the
						// row is still drawn in its playing state.
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(item.getFilePath());
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setLooping(false);
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A single 250 ms fade-in is shared by the pause button and the seek bar.
					Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
					animation.setDuration(250);
					holder.pauseButton.setImageResource(R.drawable.ic_list_row_pause);
					holder.pauseButton.startAnimation(animation);
					holder.pauseButton.setVisibility(View.VISIBLE);
					holder.fileName.setText(item.getFileName());
					holder.fileExtension.setText(item.getExtension());
					holder.seekbar.setProgressDrawable(progressDrawable);
					holder.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only drags made by the user move playback, and only before
							// completion. The setProgress calls from seekRunnable also reach this
							// listener, but with fromUser false.
							if (fromUser && !isFinished) {
								mediaPlayer.seekTo(progress);
							}
						}
					});
					// Duration in milliseconds. Because the seek bar's max uses the same unit, a
					// progress value can go straight to seekTo; a 95000 ms file gives a max of
					// 95000 and a label of "-" plus its formatted length.
					final int duration = mediaPlayer.getDuration();
					holder.seekbar.setMax(duration);
					holder.seekbar.setProgress(0);
					holder.seekbar.startAnimation(animation);
					holder.seekbar.setVisibility(View.VISIBLE);
					holder.timeRemaining.setText("-" + HelperUtils.formatDurationTime(duration));
					// Starts the 100 ms polling loop that moves the bar and the remaining-time
					// label.
					handler.postDelayed(seekRunnable, 100);
					final ViewHolder holderRef = holder;
					// On completion, the bar is filled and switched to the complete drawable, the
					// icon goes back to play, the player is released and nulled, and polling
					// stops. isFinished then turns the next button press into a replay.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							holderRef.seekbar.setProgress(duration);
							holderRef.seekbar.setProgressDrawable(completeDrawable);
							holderRef.pauseButton.setImageResource(R.drawable.ic_list_row_play);
							holderRef.timeRemaining.setText("-00:00");
							mediaPlayer.stop();
							mediaPlayer.reset();
							mediaPlayer.release();
							mediaPlayer = null;
							handler.removeCallbacks(seekRunnable);
							isFinished = true;
						}
					 });
					// Clears the request so that redrawing this row does not start another player.
					isPlayPressed = false;
				} else {
					holder.fileName.setText(item.getFileName());
				}
				// A paused row that is redrawn, for example after a pause press, keeps the play
				// icon.
				if (mediaPlayer != null) {
					if (isPaused) {
						holder.pauseButton.setImageResource(R.drawable.ic_list_row_play);
					}
				}
				final ViewHolder holderRef = holder;
				// The button has three states. After completion, it requests a fresh player and
				// rebuilds the row. While paused, it resumes playback, stops the blink and
				// restarts polling. While playing, it pauses, stops polling and starts the blink.
				holder.pauseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isFinished) {
							isFinished = false;
							isPlayPressed = true;
							// getView is called directly with the same row as convertView, so the
							// existing holder is reused and the player is rebuilt in place without
							// notifyDataSetChanged.
							getView(position, finalView, parent);
						} else {
							if (isPaused) {
								mediaPlayer.start();
								handler.removeCallbacks(pauseRunnable);
								// The blink may have stopped on the paused drawable, so the normal
								// progress look is restored before polling resumes.
								if (holderRef.seekbar.getProgressDrawable() == pausedDrawable) {
									holderRef.seekbar.setProgressDrawable(progressDrawable);
								}
								handler.postDelayed(seekRunnable, 100);
								holderRef.pauseButton.setImageResource(R.drawable.ic_list_row_pause);
								isPaused = false;
							} else {
								mediaPlayer.pause();
								handler.removeCallbacks(seekRunnable);
								handler.post(pauseRunnable);
								holderRef.pauseButton.setImageResource(R.drawable.ic_list_row_play);
								isPaused = true;
							}
							// Redraws the row so the icon matches the new isPaused state.
							getView(position, finalView, parent);
						}
					}
				});
			} else if (item.isSelected()) {
				holder.fileName.setText(item.getFileName());
				holder.fileDate.setText(item.getReadableDate());
				holder.fileExtension.setText(item.getExtension());
				holder.fileSize.setText(item.getReadableSize());
				holder.fileExtension.setVisibility(View.VISIBLE);
				holder.fileSize.setVisibility(View.VISIBLE);
				// A tap on the selected icon performs a long click 250 ms later, which runs the
				// long-click listener below and so unselects the row.
				holder.selectedIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								finalView.performLongClick();
							}
						}, 250);
					}
				});
				// On screens narrower than 360 dp, the text sizes are reduced (in sp) so the
				// selected row fits.
				if (widthDp < 360) {
					holder.fileName.setTextSize(17);
					holder.fileDate.setTextSize(14);
					holder.fileExtension.setTextSize(15);
					holder.fileSize.setTextSize(13);
				}
			} else {
				holder.fileName.setText(item.getFileName());
				holder.fileDate.setText(item.getReadableDate());
				holder.fileDuration.setText(item.getDuration());
				holder.fileSize.setText(item.getReadableSize());
				if (widthDp < 360) {
					holder.fileName.setTextSize(17);
					holder.fileDate.setTextSize(14);
					holder.fileDuration.setTextSize(13);
					holder.fileSize.setTextSize(13);
				}
			}
			// Only idle rows react to a tap. The old player is released, all pending posts are
			// cleared and every other row is unpressed. Then either the missing-file dialog
			// appears, or the row is marked pressed with a play request and notifyDataSetChanged
			// leads getView to start playback.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!item.isPressed() && !item.isSelected()) {
						if (mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.reset();
							mediaPlayer.release();
							mediaPlayer = null;
						}
						handler.removeCallbacksAndMessages(null);
						// Inside this loop, the loop variable hides the tapped item; the tapped
						// item is used again after the loop.
						for (RecordItem item : items) {
							if (item.isPressed()) {
								item.setPressed(false);
							}
						}
						File file = new File(item.getFilePath());
						// A record whose file is gone is not played; the dialog then removes it
						// from the list and the database.
						if (!file.exists()) {
							showFileNotFoundDialog(item);
						} else {
							item.setPressed(true);
							isPlayPressed = true;
							isPaused = false;
							isFinished = false;
							notifyDataSetChanged();
							// The bars sit in the ListView's parent LinearLayout. The item buttons
							// fade in only when neither bar is showing yet, replacing the hint or,
							// failing that, the categories strip.
							LinearLayout parent = (LinearLayout) listView.getParent();
							LinearLayout itemButtons = (LinearLayout) parent.findViewById(R.id.item_buttons);
							LinearLayout selectButtons = (LinearLayout) parent.findViewById(R.id.select_buttons);
							LinearLayout proCategories = (LinearLayout) parent.findViewById(R.id.pro_categories);
							RelativeLayout hintMessage = (RelativeLayout) parent.findViewById(R.id.play_select_hint);
							if (selectButtons.getVisibility() != View.VISIBLE && itemButtons.getVisibility() != View.VISIBLE) {
								if (hintMessage.getVisibility() == View.VISIBLE) {
									hintMessage.setVisibility(View.GONE);
								} else if (proCategories.getVisibility() == View.VISIBLE) {
									proCategories.setVisibility(View.GONE);
								}
								// The 124 values are raw pixels, because layout params take pixel
								// sizes.
								if (widthDp < 360) {
									Button edit = (Button) itemButtons.getChildAt(0);
									edit.getLayoutParams().width = 124;
									edit.invalidate();
									Button delete = (Button) itemButtons.getChildAt(1);
									delete.getLayoutParams().width = 124;
									delete.invalidate();
								}
								Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
								itemButtons.startAnimation(animation);
								itemButtons.setVisibility(View.VISIBLE);
							}
							// The bar buttons get new listeners on every tap, so each acts on the
							// record that was tapped last.
							final Button editButton = (Button) parent.findViewById(R.id.edit_button);
							editButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!isEditPressed) {
										// The editor stays locked unless the preference has been
										// set to false. A missing preference shows the upgrade
										// dialog; otherwise pager swipes are disabled and the edit
										// starts.
										boolean isEditorLocked = sharedPrefs.getBoolean("is_editor_locked", true);
										if (isEditorLocked) {
											showUpgradeDialog();
										} else {
											MainActivity.viewPager.setTouchEventEnabled(false);
											isEditPressed = true;
											handleEditFile(item);
										}
									}
								}
							});
							Button renameButton = (Button) parent.findViewById(R.id.rename_button);
							renameButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									handleRenameFile(item);
								}
							});
							final ImageButton moreButton = (ImageButton) parent.findViewById(R.id.expand_more_button);
							moreButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									handleMoreClick(item, moreButton);
								}
							});
						}
					}
				}
			});
			// A long press toggles selection. If the record was pressed, its playback is stopped
			// and pressedIndex is reset first. The selected records are then counted to decide
			// which bar shows. Returning true stops a click from following the long press.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					File file = new File(item.getFilePath());
					if (!file.exists()) {
						showFileNotFoundDialog(item);
					} else {
						if (item.isPressed()) {
							if (mediaPlayer != null) {
								mediaPlayer.stop();
								mediaPlayer.reset();
								mediaPlayer.release();
								mediaPlayer = null;
							}
							handler.removeCallbacksAndMessages(null);
							item.setPressed(false);
							// Back to the "no pressed row" value, so the lifecycle handlers skip
							// this row from now on.
							pressedIndex = 0;
						}
						if (item.isSelected()) {
							item.setSelected(false);
						} else {
							item.setSelected(true);
						}
						notifyDataSetChanged();
						int count = 0;
						LinearLayout parent = (LinearLayout) listView.getParent();
						LinearLayout itemButtons = (LinearLayout) parent.findViewById(R.id.item_buttons);
						LinearLayout selectButtons = (LinearLayout) parent.findViewById(R.id.select_buttons);
						LinearLayout proCategories = (LinearLayout) parent.findViewById(R.id.pro_categories);
						RelativeLayout hintMessage = (RelativeLayout) parent.findViewById(R.id.play_select_hint);
						// The loop variable hides the long-pressed item inside this loop. All rows
						// are counted, not just the one toggled.
						for (RecordItem item : items) {
							if (item.isSelected()) {
								count++;
							}
						}
						Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
						// The select bar is faded in only when it is hidden, but the count label
						// and the button listeners are refreshed on every long press.
						if (count > 0) {
							if (selectButtons.getVisibility() != View.VISIBLE) {
								if (itemButtons.getVisibility() == View.VISIBLE) {
									itemButtons.setVisibility(View.GONE);
								}
								if (hintMessage.getVisibility() == View.VISIBLE) {
									hintMessage.setVisibility(View.GONE);
								} else if (proCategories.getVisibility() == View.VISIBLE) {
									proCategories.setVisibility(View.GONE);
								}
								if (widthDp < 360) {
									Button share = (Button) selectButtons.getChildAt(2);
									share.getLayoutParams().width = 124;
									share.invalidate();
									Button delete = (Button) selectButtons.getChildAt(3);
									delete.getLayoutParams().width = 124;
									delete.invalidate();
								}
								selectButtons.startAnimation(animation);
								selectButtons.setVisibility(View.VISIBLE);
							}
							TextView selectedCount = (TextView) parent.findViewById(R.id.selected_count);
							selectedCount.setText(String.valueOf(count));
							// Captured for the listeners. For example, selecting three rows and
							// then unselecting one rebinds share and delete with 2, which takes
							// the multi-file paths.
							final int finalCount = count;
							Button shareButton = (Button) parent.findViewById(R.id.share_button);
							shareButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// With a single selection, the loop shares the one selected
									// file directly. A missing file shows the dialog and stops the
									// loop.
									if (finalCount == 1) {
										for (RecordItem item : items) {
											if (item.isSelected()) {
												String filePath = item.getFilePath();
												File file = new File(filePath);
												if (!file.exists()) {
													showFileNotFoundDialog(item);
													return;
												} else {
													RecordItem.handleShareFile(context, filePath);
												}
											}
										}
									} else {
										handleShareFiles();
									}
								}
							});
							Button deleteButton = (Button) parent.findViewById(R.id.delete_button);
							deleteButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (finalCount == 1) {
										for (RecordItem item : items) {
											if (item.isSelected()) {
												handleDeleteFile(item);
											}
										}
									} else {
										handleDeleteFiles(finalCount);
									}
								}
							});
							// After the first selection, the hint is turned off for good, so
							// resetViewLayout shows the categories strip instead.
							sharedPrefs.edit().putBoolean("show_select_hint", false).apply();
						} else {
							selectButtons.setVisibility(View.GONE);
							boolean isAnyPressed = false;
							for (RecordItem item : items) {
								if (item.isPressed()) {
									isAnyPressed = true;
								}
							}
							// If another record is still pressed, its item buttons come back;
							// otherwise the categories strip does.
							if (isAnyPressed) {
								if (widthDp < 360) {
									Button edit = (Button) itemButtons.getChildAt(0);
									edit.getLayoutParams().width = 124;
									edit.invalidate();
									Button delete = (Button)itemButtons.getChildAt(1);
									delete.getLayoutParams().width = 124;
									delete.invalidate();
								}
								itemButtons.startAnimation(animation);
								itemButtons.setVisibility(View.VISIBLE);
							} else {
								proCategories.startAnimation(animation);
								proCategories.setVisibility(View.VISIBLE);
							}
						}
					}
					return true;
				}
			});
			// Pressing a row fades its background through the transition over 500 ms, and release
			// or cancel restores transparency. Returning false lets the click and long-click
			// listeners still run.
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundDrawable(transition);
						transition.startTransition(500);
						isInTransition = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(transparent);
						isInTransition = false;
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						v.setBackgroundColor(transparent);
						isInTransition = false;
					} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						
					}
					return false;
				}
			});
		} else {
			holder.groupDate.setText(item.getGroupDate());
			// smaller top padding for the first group date
			if (position == 0) {
				holder.groupDate.setPadding(0, convertDpToPixels(12), 0, 0);
			} else {
				holder.groupDate.setPadding(0, convertDpToPixels(30), 0, 0);
			}
			
		}
		return convertView;
	}
	
	@Override
	public int getViewTypeCount(){
		// getItemViewType returns either the record's own type or 2 or 3, and ListView needs each
		// view type to be distinct and below this count. The item type constants therefore must
		// not be 2 or 3.
		return 4;
	}
	
	@Override
	public int getItemViewType(int position){
		RecordItem item = items.get(position);
		int type = item.getType();
		// special cases
		if (type == RecordItem.TYPE_FILE) {
			if (item.isPressed()) {
				type = 2;
			} else if (item.isSelected()) {
				type = 3;
			}
		}
		return type;
	}
	
	@Override
	public boolean isEnabled(int position) {
		RecordItem item = items.get(position);
		if (item.getType() == RecordItem.TYPE_FILE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reposts itself every 100 ms until removed. Each code path in this class that nulls
	 * mediaPlayer also clears the handler's posts on the same thread. While a row is being touched
	 * it only reschedules, and when the pressed row is scrolled off-screen getChildAt returns null
	 * and the update is skipped.
	 */
	private final Runnable seekRunnable = new Runnable() {
		// Kept across runs. The row is only updated when the playback position has moved past the
		// last reading.
		int prevProgress;
		@Override
		public void run() {
			if (isInTransition) {
				handler.postDelayed(this, 100);
			} else {
				View view = listView.getChildAt(pressedIndex - listView.getFirstVisiblePosition());
				if (view != null) {
					int progress = mediaPlayer.getCurrentPosition();
					if (progress > prevProgress) {
						SeekBar seekbar = (SeekBar) view.findViewById(R.id.list_seekbar);
						seekbar.setProgress(progress);
						TextView timeRemaining = (TextView) view.findViewById(R.id.list_time_remaining);
						// Example: position 42000 ms of a 95000 ms file shows "-" followed by
						// 53000 ms formatted.
						timeRemaining.setText("-" + HelperUtils.formatDurationTime(mediaPlayer.getDuration() - progress));
					}
					prevProgress = progress;
				}
				handler.postDelayed(this, 100);
			}
		}
	};
	
	/**
	 * Swaps the pressed row's bar between the progress and paused drawables every 500 ms until
	 * removed, which makes a paused row blink.
	 */
	private final Runnable pauseRunnable = new Runnable() {
		@Override
		public void run() {
			View view = listView.getChildAt(pressedIndex - listView.getFirstVisiblePosition());
			if (view != null) {
				SeekBar seekbar = (SeekBar) view.findViewById(R.id.list_seekbar);
				if (seekbar.getProgressDrawable() == progressDrawable) {
					seekbar.setProgressDrawable(pausedDrawable);
				} else {
					seekbar.setProgressDrawable(progressDrawable);
				}
			}
			handler.postDelayed(this, 500);
		}
	};
	
	/**
	 * Pauses active playback and stops the polling. If playback was already paused, it only stops
	 * the blink, which handleOnResume posts again.
	 */
	public void handleOnPause() {
		if (items.size() != 0 && pressedIndex != 0) {
			if (mediaPlayer != null) {
				if (!isPaused) {
					mediaPlayer.pause();
					View view = listView.getChildAt(pressedIndex - listView.getFirstVisiblePosition());
					if (view != null) {
						ImageButton pauseButton = (ImageButton) view.findViewById(R.id.list_pause_button);
						pauseButton.setImageResource(R.drawable.ic_list_row_play);
					}
					isPaused = true;
					handler.removeCallbacks(seekRunnable);
				} else {
					handler.removeCallbacks(pauseRunnable);
				}
			}
		}
	}
	
	/**
	 * Clears the editor's working animation from the pressed row and resets playback, selection
	 * and the bars. It then re-enables pager swipes and allows editing again.
	 */
	public void handleOnStop() {
		if (items.size() != 0 &&  pressedIndex != 0) {
			View view = listView.getChildAt(pressedIndex - listView.getFirstVisiblePosition());
			if (view != null) {
				ImageView workingIcon = (ImageView) view.findViewById(R.id.list_working_icon);
				TextView extension = (TextView) view.findViewById(R.id.list_file_extension);
				workingIcon.setVisibility(View.GONE);
				extension.setVisibility(View.VISIBLE);
				AnimationDrawable animation = (AnimationDrawable)workingIcon.getBackground();
				animation.stop();
			}
			resetAdapter();
			resetViewLayout(true);
			MainActivity.viewPager.setTouchEventEnabled(true);
			isEditPressed = false;
		}
	}
	
	/**
	 * Restarts the blink for a paused player. After a return from the editor, it removes the
	 * working animation and re-enables swipes and editing.
	 */
	public void handleOnResume() {
		if (items.size() != 0 &&  pressedIndex != 0) {
			if (mediaPlayer != null && isPaused) {
				handler.post(pauseRunnable);
			}
			if (isEditPressed) {
				View view = listView.getChildAt(pressedIndex - listView.getFirstVisiblePosition());
				if (view != null) {
					ImageView workingIcon = (ImageView) view.findViewById(R.id.list_working_icon);
					TextView extension = (TextView) view.findViewById(R.id.list_file_extension);
					workingIcon.setVisibility(View.GONE);
					extension.setVisibility(View.VISIBLE);
					AnimationDrawable animation = (AnimationDrawable)workingIcon.getBackground();
					animation.stop();
				}
				MainActivity.viewPager.setTouchEventEnabled(true);
				isEditPressed = false;
			}
		}
	}
	
	/**
	 * Releases the player, drops every pending post on the shared handler, unpresses and unselects
	 * all rows, and redraws them. The bars are left alone; resetViewLayout handles those.
	 */
	public void resetAdapter() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		handler.removeCallbacksAndMessages(null);
		for (RecordItem item : items) {
			if (item.isPressed()) {
				item.setPressed(false);
			}
			if (item.isSelected()) {
				item.setSelected(false);
			}
		}
		notifyDataSetChanged();
		isPaused = false;
		isFinished = false;
		pressedIndex = 0;
	}
	
	/**
	 * A file that is already gone counts as deleted, and its row and database entry are removed.
	 * An existing file is removed from the list only when File.delete succeeds; otherwise the
	 * method returns false and the list is unchanged.
	 */
	public boolean deleteFile(RecordItem deleteItem) {
		boolean isDeleted = false;
		File file = new File(deleteItem.getFilePath());
		if (!file.exists()) {
			removeItem(deleteItem);
			isDeleted = true;
		} else {
			if (file.delete()) {
				removeItem(deleteItem);
				isDeleted = true;
			}
		}
		return isDeleted;
	}
	
	/**
	 * Adds up only file rows and writes the readable total into the category size label.
	 */
	public void updateTotalSize(LinearLayout parent) {
		long totalSize = 0;
		for (RecordItem item : items) {
			if (item.getType() == RecordItem.TYPE_FILE) {
				totalSize += item.getFileSize();
			}
		}
		TextView catSize = (TextView) parent.findViewById(R.id.total_cat_size);
		catSize.setText(HelperUtils.getReadableFileSize(totalSize));
	}
	
	public void deleteAll() {
		resetAdapter();
		// Targets are collected first because deleteFile removes entries from items, which would
		// break iteration over the same list.
		ArrayList<RecordItem> deleteItems = new ArrayList<RecordItem>();
		for (RecordItem item : items) {
			if (item.getType() == RecordItem.TYPE_FILE) {
				deleteItems.add(item);
			}
		}
		boolean isSuccess = true;
		for (RecordItem deleteItem : deleteItems) {
			if (!deleteFile(deleteItem)) {
				isSuccess = false;
			}
		}	
		if (isSuccess) {
			Toast.makeText(context, R.string.files_delete_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, R.string.files_delete_failure, Toast.LENGTH_SHORT).show();
		}
		resetViewLayout(false);
	}
	
	/**
	 * Drops the row, plus a divider it leaves empty, and the database entry keyed by
	 * "name.extension".
	 */
	private void removeItem(RecordItem deleteItem) {
		removeRow(deleteItem);
		DatabaseHandler db = new DatabaseHandler(context);
		db.deleteRecording(deleteItem.getFileName() + "." + deleteItem.getExtension());
		db.close();
	}
	
	/**
	 * Removes a record's row, and its date divider when it was the only record under that date,
	 * leaving the database as it is.
	 */
	private void removeRow(RecordItem deleteItem) {
		// The record must be in the list and not first, because the entry before it is read. For
		// example, in [D1, A, B] removing A keeps D1 since B follows, and in [D1, A, D2, B]
		// removing B also removes D2 because B is last.
		int index = items.indexOf(deleteItem);
		RecordItem divider1 = items.get(index - 1);
		RecordItem divider2 = null;
		if (index != items.size() - 1) {
			divider2 = items.get(index + 1);
		}
		if (divider2 != null) {
			if (divider1.getType() == RecordItem.TYPE_SEPARATOR && divider2.getType() == RecordItem.TYPE_SEPARATOR) {
				items.remove(divider1);
			}
		} else {
			if (divider1.getType() == RecordItem.TYPE_SEPARATOR) {
				items.remove(divider1);
			}
		}
		items.remove(deleteItem);
	}
	
	/**
	 * When the pressed row is on screen, its extension label turns into the working animation for
	 * 300 ms before the editor opens. Otherwise the editor opens at once.
	 */
	private void handleEditFile(final RecordItem item) {
		View view = listView.getChildAt(pressedIndex - listView.getFirstVisiblePosition());
		if (view != null) {
			TextView extension = (TextView) view.findViewById(R.id.list_file_extension);
			ImageView workingIcon = (ImageView) view.findViewById(R.id.list_working_icon);
			extension.setVisibility(View.GONE);
			workingIcon.setVisibility(View.VISIBLE);
			AnimationDrawable animation = (AnimationDrawable)workingIcon.getBackground();
			animation.start();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startEditActivity(item);
				}
			}, 300);
		} else {
			startEditActivity(item);
		}
	}
	
	private void startEditActivity(RecordItem item) {
		Intent intent = new Intent(context, EditorActivity.class);
		// The record travels as an extra, so RecordItem must be Serializable or Parcelable for
		// this putExtra call to compile.
		intent.putExtra("RECORD_ITEM", item);
		context.startActivity(intent);
	}
	
	/**
	 * Opens a rename dialog prefilled with the current name; the category picker is hidden. The
	 * keyboard is raised and the text selected 150 ms later, after dialog.show has run.
	 */
	private void handleRenameFile(final RecordItem item) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rename_file_dialog);
		TextView dialogTitle = (TextView) dialog.findViewById(R.id.rename_dialog_title);
		dialogTitle.setText(R.string.rename_recording);
		final String fileName = item.getFileName();
		final EditText editText = (EditText) dialog.findViewById(R.id.rename_file_input);
		editText.setText(fileName);
		LinearLayout categoryLayout = (LinearLayout) dialog.findViewById(R.id.category_layout);
		categoryLayout.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				editText.selectAll();
			}
		}, 150);
		Button confirmButton = (Button) dialog.findViewById(R.id.rename_dialog_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String newName = editText.getText().toString();
				String processedName = HelperUtils.processInputString(newName);
				// An input that processes to an empty name buzzes for 200 ms and shows a toast,
				// leaving the dialog open.
				if (processedName.equals("")) {
					vibrator.vibrate(200);
					Toast.makeText(context, R.string.file_name_empty, Toast.LENGTH_SHORT).show();
				} else if (processedName.equals(fileName)) {
					dialog.dismiss();
				} else {
					File file = new File(item.getFilePath());
					// The new path keeps the same folder and extension; only the base name
					// changes.
					String newPath = file.getParent() + File.separator + processedName + "." + item.getExtension();
					File newFile = new File(newPath);
					// An existing target leads to the overwrite dialog, unless the names differ
					// only in case. For example, "memo" to "Memo" goes straight to renameTo, since
					// on a case-insensitive file system the existing file is this one.
					if (newFile.exists() && !fileName.equalsIgnoreCase(processedName)) {
						handleOverwriteFile(item, newFile);
						dialog.dismiss();
					} else {
						boolean isSuccess = file.renameTo(newFile);
						if (isSuccess) {
							Toast.makeText(context, R.string.file_rename_success, Toast.LENGTH_LONG).show();
							// resetAdapter stops playback and clears the pressed and selected
							// marks before the record takes its new name and path.
							resetAdapter();
							item.setFileName(processedName);
							item.setFilePath(newPath);
							notifyDataSetChanged();
							resetViewLayout(false);
							DatabaseHandler db = new DatabaseHandler(context);
							String extension = item.getExtension();
							// The database is keyed by full file names, so both the old and the
							// new name carry the extension.
							db.renameRecording(fileName + "." + extension, processedName + "." + extension);
							db.close();
						} else {
							Toast.makeText(context, R.string.file_rename_failure, Toast.LENGTH_LONG).show();
						}
						dialog.dismiss();
					}
				}
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.rename_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Asks before replacing a file that already has the target name. On confirm, the current file
	 * is renamed to "temp_rename" in the same folder, the target is deleted, and the temp file is
	 * moved onto the target name.
	 */
	private void handleOverwriteFile(final RecordItem currentItem, final File newFile) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.overwrite_dialog);
		Button confirmButton = (Button) dialog.findViewById(R.id.overwrite_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File file = new File(currentItem.getFilePath());
				String oldName = file.getName();
				// Strips only the last extension; for example "take.one.wav" gives "take.one".
				String newName = newFile.getName().split("\\.(?=[^\\.]+$)")[0];
				File tempFile = new File(file.getParent() + File.separator + "temp_rename");
				// The target is deleted only once the current file has moved out of the way
				boolean isSuccess = file.renameTo(tempFile);
				if (isSuccess) {
					newFile.delete();
					isSuccess = tempFile.renameTo(newFile);
				}
				if (isSuccess) {
					Toast.makeText(context, R.string.file_rename_success, Toast.LENGTH_LONG).show();
					// Remove existing RecordItem
					RecordItem existingItem = null;
					// Matches the full name case-insensitively, like the rename check that leads
					// here, so a target differing only in case is still found and a record with
					// the same name but another extension is not.
					for (RecordItem item : items) {
						if (item.getType() != RecordItem.TYPE_SEPARATOR) {
							if ((item.getFileName() + "." + item.getExtension()).equalsIgnoreCase(newFile.getName())) {
								existingItem = item;
							}
						}
					}
					// removeItem drops the replaced record's row, its divider and its database entry.
					// Inside a category the overwritten record may not be listed.
					if (existingItem != null) {
						removeItem(existingItem);
					}
					// Runs after the replaced row is gone, so playback and the marks are cleared
					// on the final list.
					resetAdapter();
					// Update item and adapter
					String newPath = newFile.getPath();
					currentItem.setFileName(newName);
					currentItem.setFilePath(newPath);
					notifyDataSetChanged();
					resetViewLayout(false);
					// The sizes are summed again because the replaced record has left the list.
					updateTotalSize((LinearLayout) listView.getParent());
					DatabaseHandler db = new DatabaseHandler(context);
					// An overwritten record outside the list still has its entry; it is deleted before
					// the moved one is renamed, so the new name ends up with a single database row.
					if (existingItem == null) {
						db.deleteRecording(newFile.getName());
					}
					db.renameRecording(oldName, newFile.getName());
					db.close();
				} else {
					Toast.makeText(context, R.string.file_rename_failure, Toast.LENGTH_LONG).show();
				}
				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.overwrite_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Spins the more button and opens a dialog of four actions for the pressed record. Each action
	 * dismisses the dialog after starting its work.
	 */
	private void handleMoreClick(final RecordItem item, final ImageButton button) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_more_anim);
		button.startAnimation(animation);
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.item_more_dialog);
		Button assignButton = (Button) dialog.findViewById(R.id.item_more_assign);
		assignButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCategoryDialog(item);
				dialog.dismiss();
			}
		});
		Button shareButton = (Button) dialog.findViewById(R.id.item_more_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RecordItem.handleShareFile(context, item.getFilePath());
				dialog.dismiss();
			}
		});
		Button deleteButton = (Button) dialog.findViewById(R.id.item_more_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleDeleteFile(item);
				dialog.dismiss();
			}
		});
		Button propsButton = (Button) dialog.findViewById(R.id.item_more_props);
		propsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RecordItem.handlePropsClick(context, item);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void showCategoryDialog(final RecordItem item) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.assign_cat_dialog);
		// The current category defaults to the "all recordings" label when none is stored. It
		// decides below whether a moved record stays in the list.
		final String currentCategory = sharedPrefs.getString("current_category", context.getString(R.string.all_recordings));
		ArrayList<String> catNames = new ArrayList<String>();
		DatabaseHandler db = new DatabaseHandler(context);
		final ArrayList<CategoryItem> categories = db.getCategories();
		db.close();
		for (CategoryItem category : categories) {
			catNames.add(category.getName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.cat_dialog_item, catNames);
		final ListView categoriesList = (ListView) dialog.findViewById(R.id.categories_list);
		categoriesList.setAdapter(adapter);
		categoriesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// An id of 0 means no category, so nothing is pre-checked. Otherwise the matching entry is
		// checked if it is still in the database list.
		final int oldCategoryId = item.getCategory();
		if (oldCategoryId != 0) {
			int selectionIndex = -1;
			for (int i = 0; i < categories.size(); i++) {
				int id = categories.get(i).getId();
				if (oldCategoryId == id) {
					selectionIndex = i;
					break;
				}
			}
			if (selectionIndex != -1) {
				categoriesList.setItemChecked(selectionIndex, true);
			}
		}
		categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
		Button confirmButton = (Button) dialog.findViewById(R.id.category_dialog_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int position = categoriesList.getCheckedItemPosition();
				// nothing checked, nothing to assign
				if (position == ListView.INVALID_POSITION) {
					dialog.dismiss();
					return;
				}
				// The position indexes the categories list directly, since the names were added in
				// the same order.
				int newCategoryId = categories.get(position).getId();
				if (newCategoryId != oldCategoryId) {
					// Inside a specific category, a record moved elsewhere leaves the list, after
					// its playback is stopped, and takes its divider along when it was the only
					// record under it. With two items or fewer (one divider and one record), the
					// list is cleared.
					if (!currentCategory.equals(context.getString(R.string.all_recordings))) {
						resetAdapter();
						if (items.size() > 2) {
							removeRow(item);
						} else {
							items.clear();
						}
						notifyDataSetChanged();
						resetViewLayout(false);
					} else {
						// In the all-recordings view the row stays, and only its category id
						// changes.
						item.setCategory(newCategoryId);
					}
					// The database update is keyed by the full file name, as in rename and delete.
					String fullName = item.getFileName() + "." + item.getExtension();
					DatabaseHandler db = new DatabaseHandler(context);
					db.updateCategory(fullName, newCategoryId);
					db.close();
				}
				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.category_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Shares every selected file in one multi-send intent. If any selected file is missing, the
	 * not-found dialog opens and nothing is shared.
	 */
	private void handleShareFiles() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		ArrayList<String> types = new ArrayList<String>();
		for (RecordItem item : items) {
			if (item.isSelected()) {
				File file = new File(item.getFilePath());
				if (!file.exists()) {
					showFileNotFoundDialog(item);
					return;
				} else {
					Uri uri = Uri.fromFile(file);
					String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					types.add(mimeType);
					uris.add(uri);
				}
			}
		}
		boolean hasMixedTypes = false;
		String prevType = null;
		for (int i = 0; i < types.size(); i++) {
			String type = types.get(i);
			if (i != 0) {
				if (!type.equals(types.get(i - 1))) {
					hasMixedTypes = true;
				}
			}
			prevType = type;
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		if (!hasMixedTypes) {
			intent.setType(prevType);
		} else {
			intent.setType("audio/*");
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
	}
	
	/**
	 * After confirmation, the player is released and every mark cleared, then the file is deleted
	 * and the result shown in a toast. The layout is restored, and the total size is refreshed
	 * only if rows remain.
	 */
	private void handleDeleteFile(final RecordItem item) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.delete_file_dialog);
		TextView message = (TextView) dialog.findViewById(R.id.delete_dialog_text);
		message.setText(context.getString(R.string.confirm_del_single) + " \"" + item.getFileName() + "\"?");
		Button confirmButton = (Button) dialog.findViewById(R.id.delete_dialog_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				handler.removeCallbacksAndMessages(null);
				// The loop variable hides the item to delete inside this loop only; deleteFile
				// below receives the parameter.
				for (RecordItem item : items) {
					if (item.isPressed()) {
						item.setPressed(false);
					}
					if (item.isSelected()) {
						item.setSelected(false);
					}
				}
				if (deleteFile(item)) {
					Toast.makeText(context, R.string.file_delete_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.file_delete_failure, Toast.LENGTH_SHORT).show();
				}
				notifyDataSetChanged();
				resetViewLayout(false);
				if (items.size() > 0) {
					updateTotalSize((LinearLayout) listView.getParent());
				}
				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.delete_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * The count is used only for the confirmation text. The records actually deleted are whichever
	 * rows are still selected at the moment of confirmation.
	 */
	private void handleDeleteFiles(final int count) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.delete_file_dialog);
		TextView message = (TextView) dialog.findViewById(R.id.delete_dialog_text);
		message.setText(context.getString(R.string.confirm_del_multiple) + " " + count + " " + context.getString(R.string.files) + "?");
		Button confirmButton = (Button) dialog.findViewById(R.id.delete_dialog_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				handler.removeCallbacksAndMessages(null);
				boolean isSuccess = true;
				// Targets are collected first, and their marks cleared, because deleteFile removes
				// entries from items.
				ArrayList<RecordItem> deleteItems = new ArrayList<RecordItem>();
				for (RecordItem item : items) {
					if (item.isSelected()) {
						deleteItems.add(item);
						item.setSelected(false);
					}
					if (item.isPressed()) {
						item.setPressed(false);
					}
				}
				for (RecordItem deleteItem : deleteItems) {
					if (!deleteFile(deleteItem)) {
						isSuccess = false;
					}
				}
				if (isSuccess) {
					Toast.makeText(context, R.string.files_delete_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.files_delete_failure, Toast.LENGTH_SHORT).show();
				}
				notifyDataSetChanged();
				resetViewLayout(false);
				if (items.size() > 0) {
					updateTotalSize((LinearLayout) listView.getParent());
				}
				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.delete_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out. OK removes the missing record's
	 * row and database entry, then restores the layout.
	 */
	private void showFileNotFoundDialog(final RecordItem item) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.error_dialog);
		TextView dialogTitle = (TextView) dialog.findViewById(R.id.error_dialog_title);
		dialogTitle.setText(R.string.file_not_found);
		TextView message = (TextView) dialog.findViewById(R.id.error_dialog_text);
		message.setText(R.string.file_not_found_msg);
		Button closeButton = (Button) dialog.findViewById(R.id.error_dialog_close);
		closeButton.setText(R.string.ok);
		Button reportButton = (Button) dialog.findViewById(R.id.error_dialog_report);
		reportButton.setVisibility(View.GONE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeItem(item);
				notifyDataSetChanged();
				resetViewLayout(false);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Hides both button bars. With rows left, it shows the hint while the preference still allows
	 * it, else the categories strip. With no rows, it hides the list and shows an empty message
	 * styled for all recordings or for a single category. The playback flags and pressedIndex are
	 * reset in both cases.
	 */
	private void resetViewLayout(boolean isFinishing) {
		LinearLayout parent = (LinearLayout) listView.getParent();
		LinearLayout itemButtons = (LinearLayout) parent.findViewById(R.id.item_buttons);
		LinearLayout selectButtons = (LinearLayout) parent.findViewById(R.id.select_buttons);
		LinearLayout proCategories = (LinearLayout) parent.findViewById(R.id.pro_categories);
		RelativeLayout hintMessage = (RelativeLayout) parent.findViewById(R.id.play_select_hint);
		itemButtons.setVisibility(View.GONE);
		selectButtons.setVisibility(View.GONE);
		boolean showSelectHint = sharedPrefs.getBoolean("show_select_hint", true);
		if (items.size() > 0) {
			if (showSelectHint) {
				hintMessage.setVisibility(View.VISIBLE);
			} else {
				proCategories.setVisibility(View.VISIBLE);
			}
		} else {
			String currentCategory = sharedPrefs.getString("current_category", context.getString(R.string.all_recordings));
			TextView emptyMessage = (TextView) parent.findViewById(R.id.empty_message);
			TextView totalCatSize = (TextView) parent.findViewById(R.id.total_cat_size);
			ImageButton deleteAll = (ImageButton) parent.findViewById(R.id.delete_all_button);
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			float scale = metrics.density;
			listView.setVisibility(View.GONE);
			if (currentCategory.equals(context.getString(R.string.all_recordings))) {
				emptyMessage.setText(R.string.no_recordings);
				emptyMessage.setTextSize(18);
				// A density-scaled top padding, truncated: 50 dp at density 2.0 gives 100 px.
				emptyMessage.setPadding(0, (int) (50 * scale), 0, 0);
				deleteAll.setImageResource(R.drawable.delete_all_button);
				proCategories.setVisibility(View.GONE);
			} else {
				emptyMessage.setText(R.string.this_cat_is_empty);
				emptyMessage.setTextSize(17);
				emptyMessage.setPadding(0, (int) (15 * scale), 0, 0);
				totalCatSize.setText(null);
				deleteAll.setImageResource(R.drawable.ic_delete_all_disabled);
				proCategories.setVisibility(View.VISIBLE);
			}
			emptyMessage.setVisibility(View.VISIBLE);
		}
		isPaused = false;
		isFinished = false;
		pressedIndex = 0;
	}
	
	/**
	 * Shows a dialog with an upgrade button that opens UpgradeActivity and a close button
	 * relabelled "no".
	 */
	private void showUpgradeDialog() {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.trial_dialog);
		TextView title = (TextView) dialog.findViewById(R.id.trial_dialog_title);
		title.setText(R.string.pro_feature);
		TextView text = (TextView) dialog.findViewById(R.id.trial_dialog_text);
		text.setText(R.string.purchase_pro_text);
		Button upgradeButton = (Button) dialog.findViewById(R.id.trial_dialog_upgrade);
		upgradeButton.setVisibility(View.VISIBLE);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(context, UpgradeActivity.class));
				dialog.dismiss();
			}
		});
		Button closeButton = (Button) dialog.findViewById(R.id.trial_dialog_close);
		closeButton.setText(R.string.no);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Rounds half up by adding 0.5 before truncating. For example, 12 dp at density 2.625 is 31.5,
	 * which becomes 32 px.
	 */
	private int convertDpToPixels(int dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int)(dp * scale + 0.5f);
	}
	
	// View holder pattern
	private static class ViewHolder {
		/**
		 * Only the fields used by the inflated layout are filled and the rest stay null; for
		 * example, seekbar is set only on pressed rows.
		 */
		TextView fileName;
		TextView fileExtension;
		TextView fileDate;
		TextView fileDuration;
		TextView fileSize;
		TextView timeRemaining;
		TextView groupDate;
		SeekBar seekbar;
		ImageButton pauseButton;
		ImageView selectedIcon;
	}

}
