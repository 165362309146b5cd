/*
 * Binds each row of a file-listing cursor to a list row showing icon, name, size, owner,
 * modification date, label colour and download, favourite or progress markers. newView inflates a
 * row and caches its child views in a ViewHolder stored as the view's tag. bindView reads the
 * current cursor row into a FileItem and resets every part of the recycled row, skipping calls
 * whose cached state already matches. swapCursor installs a new cursor together with the
 * label-to-colour map and an id set. In edit mode a synchronized set of selected ids is kept, and
 * toggleSelection flips an id and asks the list to rebind so selected rows get the highlight
 * colour.
 */
package de.alnofen.documenthub.components.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.LabelView;
import de.alnofen.documenthub.util.FileIcons;
import de.alnofen.documenthub.util.FileSizeFormatter;
import de.alnofen.documenthub.xml.FileItem;

import java.text.DateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DirectoryAdapter extends CursorAdapter {

	private final String TAG = DirectoryAdapter.class.getSimpleName();

	private LayoutInflater mInflater;
	private DateFormat mDateFormat;
	private FileSizeFormatter mFileSizeFormatter;

	/**
	 * Edit mode and mSelectedSet go together: the set is null whenever the adapter is not in edit
	 * mode, so callers of getSelectedFiles must handle null.
	 */
	private boolean mEditMode;
	public Set<Long> mSelectedSet;

	/**
	 * Replaced wholesale on every swapCursor call; the adapter never copies or edits it.
	 */
	public HashSet<Long> mIDs;

	/**
	 * The three colours are resolved once in the constructor, so later theme or resource changes
	 * need a new adapter.
	 */
	private int mColorStar;
	private int mColorStarOOS;
	private int mColorSelected;


	/**
	 * Maps a label id to an RGB colour; while null (before the first swapCursor) every row's label
	 * is cleared.
	 */
	private HashMap<Integer, Integer> mLabelMap = null;

	public DirectoryAdapter(Context context, Cursor cursor, int flags,
							boolean editMode, Set<Long> selection) {

		super(context, cursor, flags);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFileSizeFormatter = new FileSizeFormatter();
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

		mEditMode = editMode;

		// An empty or null selection leaves a non-null empty set but switches edit mode off. For
		// example, editMode true with selection null gives an empty set and mEditMode false, so
		// toggleSelection is ignored until setEditMode(true) creates a fresh set.
		if (editMode) {
			mSelectedSet = selection;
			if (selection == null)
				mSelectedSet = Collections.synchronizedSet(new HashSet<>());

			if (mSelectedSet.isEmpty())
				mEditMode = false;
		} else {
			mSelectedSet = null;
		}


		// getColor(int, Theme) exists only from API 23; older devices fall back to the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mColorStar = context.getResources().getColor(R.color.download_star_color, null);
			mColorStarOOS = context.getResources().getColor(R.color.download_star_oosync_color, null);
			mColorSelected = context.getResources().getColor(R.color.row_selection, null);
		} else {
			mColorStar = context.getResources().getColor(R.color.download_star_color);
			mColorStarOOS = context.getResources().getColor(R.color.download_star_oosync_color);
			mColorSelected = context.getResources().getColor(R.color.row_selection);
		}
	}

	/**
	 * The map and id set are assigned before the cursor swap so that the rebind triggered by the
	 * swap already sees them. The old cursor is returned, not closed, so the caller decides its
	 * fate.
	 */
	public Cursor swapCursor(Cursor cursor, HashMap<Integer, Integer> labelMap, HashSet<Long> idsToMark) {
		mLabelMap = labelMap;
		mIDs = idsToMark;
		return super.swapCursor(cursor);
	}





	/**
	 * Does nothing when the mode is unchanged. Entering edit mode always starts from a new empty
	 * set; leaving drops the set. No redraw is requested here, so visible rows pick up the change
	 * on their next bind.
	 */
	public void setEditMode(boolean b) {
		if (b != mEditMode) {
			mEditMode = b;

			if (!mEditMode)
				mSelectedSet = null;
			else {

				this.mSelectedSet = Collections.synchronizedSet(new HashSet<>());

			}
		}
	}

	/**
	 * Ignored outside edit mode. notifyDataSetChanged is needed because the highlight is painted
	 * only in bindView.
	 */
	public void toggleSelection(long id) {
		if (mEditMode) {
			if (mSelectedSet.contains(id))
				mSelectedSet.remove(id);
			else
				mSelectedSet.add(id);
			notifyDataSetChanged();
		}
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	/**
	 * Returns the live set, not a copy, or null outside edit mode.
	 */
	public Set<Long> getSelectedFiles() {
		return mSelectedSet;
	}

	/**
	 * Row views are recycled, so every visual property set for one row must be reset explicitly
	 * when the view is bound to another.
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		boolean showStar = false, showFavourite = false;
		boolean showProgress = false;

		FileItem item = new FileItem(cursor);

		// Selected rows get a flat colour; all others get back the drawable captured in newView.
		// setBackground needs API 16, so older devices use the deprecated setter.
		if (mSelectedSet != null && mSelectedSet.contains(item._id)) {
			view.setBackgroundColor(mColorSelected);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(holder.defaultBackground);
		} else {
			view.setBackgroundDrawable(holder.defaultBackground);
		}

		// holder.labelColor caches the colour already shown, with 0 meaning no label. For example,
		// a row with label 3 mapped to green sets green; if the view is later bound to a row with
		// label 0, the else branch resets it to 0.
		if (item.label > 0 && mLabelMap != null && mLabelMap.containsKey(item.label)) {
			int color = mLabelMap.get(item.label);
			if (color != holder.labelColor) {
				holder.labelView.setLabelColorRGB(color);
				holder.labelColor = color;
			}
		} else if (holder.labelColor != 0) {
			holder.labelView.setLabelColorRGB(0);
			holder.labelColor = 0;
		}

		// Directories use the ".dir" icon key and an empty size; files choose their icon from
		// their name.
		if (item.isDir) {
			holder.imageView.setImageResource(FileIcons.getResourceId(".dir"));
			holder.fileSizeView.setText("");

		} else {
			holder.imageView.setImageResource(FileIcons.getResourceId(item.name));

			holder.fileSizeView.setText(mFileSizeFormatter.getSizeStr(item.size));
		}


		// A download in progress wins over the markers. Only a completed download of a file shows
		// a star or, when isFav is true (null counts as false), a favourite. The shown marker is
		// tinted with the out-of-sync colour when modified and downloadModified differ.
		if (FileItem.DOWNLOAD_PROGRESS_STATES.contains(item.downloadState)) {
			showProgress = true;
		} else if (!item.isDir && item.downloadState == FileItem.DWL_COMPLETE) {

			if (item.isFav != null && item.isFav) {
				showFavourite = true;
			} else {
				showStar = true;
			}

			if (!item.modified.equals(item.downloadModified)) {
				if (item.isFav != null && item.isFav) {
					holder.favouriteImageView.setColorFilter(mColorStarOOS);
				} else {
					holder.starImageView.setColorFilter(mColorStarOOS);
				}
			} else {
				if (item.isFav != null && item.isFav) {
					holder.favouriteImageView.setColorFilter(mColorStar);
				} else {
					holder.starImageView.setColorFilter(mColorStar);
				}
			}
		}

		// Visibility is compared first so unchanged rows avoid redundant layout calls. The
		// progress bar is hidden with GONE, while the star and favourite use INVISIBLE and keep
		// their space.
		if (showProgress) {
			if (holder.mProgressBar.getVisibility() != View.VISIBLE)
				holder.mProgressBar.setVisibility(View.VISIBLE);
		} else {
			if (holder.mProgressBar.getVisibility() != View.GONE)
				holder.mProgressBar.setVisibility(View.GONE);
		}

		if (showStar) {
			if (holder.starImageView.getVisibility() != View.VISIBLE)
				holder.starImageView.setVisibility(View.VISIBLE);
		} else {
			if (holder.starImageView.getVisibility() != View.INVISIBLE)
				holder.starImageView.setVisibility(View.INVISIBLE);
		}

		if (showFavourite) {
			if (holder.favouriteImageView.getVisibility() != View.VISIBLE)
				holder.favouriteImageView.setVisibility(View.VISIBLE);
		} else {
			if (holder.favouriteImageView.getVisibility() != View.INVISIBLE)
				holder.favouriteImageView.setVisibility(View.INVISIBLE);
		}

		holder.filenameView.setText(item.displayName);

		// A mode of 0 greys out the text views. The filename view's enabled flag serves as the
		// record of the current state, so the two blocks toggle all four views together. The owner
		// view may be absent from the layout, hence the null checks.
		if (item.mode == 0 && holder.filenameView.isEnabled()) {
			holder.filenameView.setEnabled(false);
			holder.fileSizeView.setEnabled(false);
			holder.modDate.setEnabled(false);
			if (holder.owner != null)
				holder.owner.setEnabled(false);
		}
		if (item.mode != 0 && !holder.filenameView.isEnabled()) {
			holder.filenameView.setEnabled(true);
			holder.fileSizeView.setEnabled(true);
			holder.modDate.setEnabled(true);
			if (holder.owner != null)
				holder.owner.setEnabled(true);
		}

		if (holder.owner != null)
			holder.owner.setText(item.owner);

		// A row with no modification date shows an empty date.
		holder.modDate.setText(item.modified != null ? mDateFormat.format(item.modified) : "");
	}

	/**
	 * Inflated against the parent for layout params but not attached; the list attaches it.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = mInflater.inflate(R.layout.fragment_directory_row, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.labelView = (LabelView) view.findViewById(R.id.fileLabelView);
		holder.imageView = (ImageView) view.findViewById(R.id.fileImageView);
		holder.filenameView = (TextView) view.findViewById(R.id.fileNameTextView);
		holder.fileSizeView = (TextView) view.findViewById(R.id.fileSizeTextView);
		holder.owner = (TextView) view.findViewById(R.id.fileOwnerTextView);
		holder.modDate = (TextView) view.findViewById(R.id.fileModDateTextView);

		holder.starImageView = (ImageView) view.findViewById(R.id.downloadStarImage);
		holder.favouriteImageView = (ImageView) view.findViewById(R.id.favouriteImage);

		holder.mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		// Captured before any selection colour is set, so bindView can restore the layout's own
		// background.
		holder.defaultBackground = view.getBackground();


		view.setTag(holder);

		return view;
	}


	/**
	 * Per-row cache of child views and of the label colour shown; labelColor starts at 0, matching
	 * a row with no label.
	 */
	private static class ViewHolder {
		public LabelView labelView;

		public ImageView imageView;
		public ImageView starImageView;
		public ImageView favouriteImageView;

		public TextView filenameView;
		public TextView fileSizeView;
		public TextView modDate;
		public TextView owner;
		public ProgressBar mProgressBar;

		public Drawable defaultBackground;
		boolean fav;
		int labelColor;
	}
}
