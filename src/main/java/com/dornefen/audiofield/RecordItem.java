/*
 * Models one row of the recordings list, which is either a recorded file or a date separator, and
 * carries two static actions used from that list. A file row holds path, name, extension, creation
 * time, duration text, size and category, plus pressed and selected flags; a separator row uses
 * only type and groupDate. handleShareFile hands a file to a share chooser, and handlePropsClick
 * fills a properties dialog from the database row keyed by name plus extension, together with the
 * item's own size and date. Parcelling carries the file fields only, so a rebuilt item is always a
 * file that is neither pressed nor selected.
 */
package com.dornefen.audiofield;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Map;

public class RecordItem implements Parcelable {
	/**
	 * Holds TYPE_FILE or TYPE_SEPARATOR, which decides whether the file fields or groupDate carry
	 * meaning.
	 */
	private int type;
	private String filePath;
	private String fileName;
	private String extension;
	private long dateCreated;
	private String duration;
	private long fileSize;
	private int category;
	/**
	 * Label of a separator row; the file constructor leaves it null and it is never written to a
	 * parcel.
	 */
	private String groupDate;
	/**
	 * List UI state; it is not parcelled, and createFromParcel resets it to false.
	 */
	private boolean isPressed;
	private boolean isSelected;

	public static final int TYPE_FILE = 0;
	public static final int TYPE_SEPARATOR = 1;

	/**
	 * Constructor
	 */
	public RecordItem() {

	}

	/**
	 * Builds a file row; groupDate stays null.
	 */
	public RecordItem(int type, String filePath, String fileName,
			String extension, long dateCreated, String duration, long fileSize,
			int category, boolean isPressed,
			boolean isSelected) {
		this.type = type;
		this.filePath = filePath;
		this.fileName = fileName;
		this.extension = extension;
		this.dateCreated = dateCreated;
		this.duration = duration;
		this.fileSize = fileSize;
		this.category = category;
		this.isPressed = isPressed;
		this.isSelected = isSelected;
	}

	/**
	 * Builds a separator row; every file field keeps its Java default of null, zero or false.
	 */
	public RecordItem(int type, String groupDate) {
		this.type = type;
		this.groupDate = groupDate;
	}

	// getters & setters
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	/**
	 * Formatting of the raw timestamp is left to HelperUtils; the stored long is not changed.
	 */
	public String getReadableDate() {
		return HelperUtils.getReadableFileDate(dateCreated);
	}

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getReadableSize() {
		return HelperUtils.getReadableFileSize(fileSize);
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getGroupDate() {
		return groupDate;
	}

	public void setGroupDate(String groupDate) {
		this.groupDate = groupDate;
	}

	public boolean isPressed() {
		return isPressed;
	}

	public void setPressed(boolean isPressed) {
		this.isPressed = isPressed;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Share a file
	 * 
	 * @param filePath
	 * @param ctx
	 */
	public static void handleShareFile(Context ctx, String filePath) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);

		// derive the MIME type from the file extension
		String extensionUrl = MimeTypeMap.getFileExtensionFromUrl(uri
				.toString());
		// The MIME type comes from the file extension, so a path ending in take1.wav yields the
		// extension wav, and the chooser then offers apps that accept the type MimeTypeMap gives
		// for it.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extensionUrl);
		shareIntent.setType(mimeType);
		// The stream URI is built by concatenating the raw path rather than reusing uri, so the
		// path is used exactly as given.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
				+ filePath));
		ctx.startActivity(Intent.createChooser(shareIntent,
				ctx.getString(R.string.share_via)));
	}

	/**
	 * Open Properties Dialog
	 * 
	 * @param item
	 * @param ctx
	 */
	public static void handlePropsClick(Context ctx, RecordItem item) {
		final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Holo_Dialog);
		// The no-title feature must be requested before setContentView, because window features
		// cannot be changed once content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.properties_dialog);

		// set file name
		String fileName = item.getFileName() + "." + item.getExtension();
		// The same name-plus-extension string is also the database lookup key, so take1 and wav
		// give take1.wav.
		TextView propsName = (TextView) dialog.findViewById(R.id.props_file_name);
		propsName.setText(fileName);

		// get file info from DB
		DatabaseHandler db = new DatabaseHandler(ctx);
		Map<String, Object> dbReturn = db.getRecording(fileName);
		// The handler is closed straight after the single lookup, and everything below reads from
		// the returned map.
		db.close();

		// set audio codec
		int audioCodec = (Integer) dbReturn.get("audio_codec");
		// The values for audio_codec, sample_rate and bit_depth must be stored as Integer, since
		// they are cast and unboxed, while bit_rate is only appended to text, so any stored type
		// works.
		String bitRate = dbReturn.get("bit_rate") + " kbit/s";
		int sampleRate = (Integer) dbReturn.get("sample_rate");
		int bitDepth = (Integer) dbReturn.get("bit_depth");
		String duration = (String) dbReturn.get("duration");

		TextView propsCodec = (TextView) dialog
				.findViewById(R.id.props_audio_codec);
		// The codec label depends on bit depth as well, so both values are passed.
		String audioCodecString = AudioCodecs.getTypeAsString(audioCodec,
				bitDepth);
		propsCodec.setText(audioCodecString); // codec

		TextView durationText = (TextView) dialog
				.findViewById(R.id.props_duration);
		durationText.setText(duration);

		// bit rate on WAV is sample rate * bit depth / 1000 (kbit/s)
		if (audioCodec == AudioCodecs.PCM) {
			// WAV stores no bit rate, so it is derived; for example 44100 Hz at 16 bit gives
			// 705.6 kbit/s. The cast to float happens after the int product, which stays well
			// inside int range for audio rates.
			float wavBitRate = (float) (sampleRate * bitDepth) / 1000;
			TextView bitRateProps = (TextView) dialog
					.findViewById(R.id.props_bit_rate);
			DecimalFormat df = new DecimalFormat("0.#");
			bitRateProps.setText(df.format(wavBitRate) + " kbit/s");
		} else if (audioCodec == AudioCodecs.AMR) {
			TextView bitRateProps = (TextView) dialog
					.findViewById(R.id.props_bit_rate);
			// AMR has a fixed bit rate, so the stored value is ignored.
			bitRateProps.setText("12.8 kbit/s");
		} else {
			TextView bitRateProps = (TextView) dialog
					.findViewById(R.id.props_bit_rate);
			bitRateProps.setText(bitRate);
		}

		// AMR also has a fixed sample rate; the bits row is not hidden in this branch, so its
		// visibility stays as the layout defines it.
		if (audioCodec == AudioCodecs.AMR) {
			TextView sampleRateText = (TextView) dialog
					.findViewById(R.id.props_sample_rate);
			sampleRateText.setText("8000 Hz");
			TextView bitDepthText = (TextView) dialog
					.findViewById(R.id.props_bit_depth);
			bitDepthText.setText("12.8 kbit/s");
		} else {
			TextView sampleRateText = (TextView) dialog
					.findViewById(R.id.props_sample_rate);
			sampleRateText.setText(sampleRate + " Hz"); // sample rate

			LinearLayout bitsLayout = (LinearLayout) dialog
					.findViewById(R.id.props_bits_layout);

			// if WAV show bit depth + bit rate
			if (audioCodec == AudioCodecs.PCM) {
				TextView bitDepthText = (TextView) dialog
						.findViewById(R.id.props_bit_depth);
				bitDepthText.setText(bitDepth + " bit"); // bit depth
				bitsLayout.setVisibility(View.VISIBLE);
			} else {
				// For codecs other than PCM and AMR, the whole bits row is removed from the
				// layout.
				bitsLayout.setVisibility(View.GONE);
			}
		}

		// set size from item
		TextView sizeText = (TextView) dialog.findViewById(R.id.props_file_size);
		// Size and date come from the list item, not from the database row.
		sizeText.setText(item.getReadableSize());

		// set created date from item
		TextView dateText = (TextView) dialog
				.findViewById(R.id.props_file_created);
		dateText.setText(item.getReadableDate());

		// set button handler
		Button button = (Button) dialog.findViewById(R.id.props_close_button);
		// The listener captures the final dialog so the close button can dismiss it.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Implement Parcelable
	 * 
	 */
	public static final Parcelable.Creator<RecordItem> CREATOR = new Parcelable.Creator<RecordItem>() {
		// Reads the fields in exactly the order that writeToParcel writes them. The type is forced
		// to TYPE_FILE because separator data is never written.
		public RecordItem createFromParcel(Parcel in) {
			RecordItem p = new RecordItem();
			p.setType(TYPE_FILE);
			p.setFilePath(in.readString());
			p.setFileName(in.readString());
			p.setExtension(in.readString());
			p.setDateCreated(in.readLong());
			p.setDuration(in.readString());
			p.setFileSize(in.readLong());
			p.setCategory(in.readInt());
			p.setPressed(false);
			p.setSelected(false);

			return p;
		}

		public RecordItem[] newArray(int size) {
			return new RecordItem[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// This order is the contract with createFromParcel: path, name, extension, date, duration,
		// size, category. Changing one side alone misreads every field after the change.
		parcel.writeString(filePath);
		parcel.writeString(fileName);
		parcel.writeString(extension);
		parcel.writeLong(dateCreated);
		parcel.writeString(duration);
		parcel.writeLong(fileSize);
		parcel.writeInt(category);
	}
}
