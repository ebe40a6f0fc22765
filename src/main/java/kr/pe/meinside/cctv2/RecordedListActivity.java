/*
 * Shows the photos of one Picasa album feed, whose link arrives as an intent extra, in a list, and
 * lets the user open, share or delete each photo. PhotoListAsyncTask fetches the feed on a worker
 * thread and swaps the result into the photos field, which PhotoListAdapter reads directly instead
 * of its own ArrayAdapter storage. A long press stores selectedPhoto, which the share and delete
 * actions then use; deletion runs in PhotoDeleteAsyncTask after a confirmation dialog. The
 * PicasaListener callbacks log progress, and on an error or a failed authorization they cancel
 * both tasks and close the screen.
 */
package kr.pe.meinside.cctv2;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.pe.meinside.cctv2.etc.Settings;
import kr.pe.meinside.cctv2.picasa.PicasaHelper;
import kr.pe.meinside.cctv2.picasa.model.PhotoEntry;
import kr.pe.meinside.cctv2.picasa.model.Thumbnail;

import org.andlib.helpers.Logger;

/**
 * 녹화된 사진 목록 보기
 *
 */
public class RecordedListActivity extends ListActivity implements PicasaHelper.PicasaListener
{
	/**
	 * Backed by the photos field rather than by ArrayAdapter's internal list, so every change to
	 * photos must be followed by notifyDataSetChanged.
	 */
	private PhotoListAdapter		listAdapter       = null;
	private LayoutInflater			inflater          = null;
	/**
	 * Replaced as a whole by the list task's onPostExecute and shrunk by the delete task through
	 * the handler, so it is only changed on the UI thread.
	 */
	private ArrayList<PhotoEntry>	photos            = new ArrayList<PhotoEntry>();
	/**
	 * Set when the context menu is built and read afterwards by sharePhoto and deletePhoto; it
	 * keeps its value after the menu closes.
	 */
	private PhotoEntry				selectedPhoto     = null;

	// helper and settings
	private PicasaHelper			picasa            = null;
	private Settings				settings          = null;

	// current async task
	private PhotoListAsyncTask		currentListTask   = null;
	private PhotoDeleteAsyncTask	currentDeleteTask = null;

	// passed as an intent extra
	public static final String		KEY_FEED_LINK     = "kr.pe.meinside.CCTV.RecordedListActivity.feed_link";
	public static final String		KEY_ALBUM_TITLE   = "kr.pe.meinside.CCTV.RecordedListActivity.album_title";
	/**
	 * Passed unchanged to PicasaHelper.getPhotos; it is null if the extra was missing.
	 */
	private String					feedLink          = null;

	// handler
	private Handler					handler           = null;
	
	/**
	 * The application context is given to Picasso, so image loads are not tied to this activity
	 * instance.
	 */
	private Context context = null;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// basic initiations
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorded_list);

		Logger.doNotLogUnlessDebuggable(getApplicationContext());
		
		context = getApplicationContext();

		// take intent extras
		feedLink = getIntent().getStringExtra(KEY_FEED_LINK);

		// helper and settings
		settings = new Settings(this);
		handler = new Handler();
		picasa = new PicasaHelper(this);
		picasa.authenticate(this.settings.getAuthToken());
		// Registered before reloadList runs, so this activity is already the listener when the
		// first fetch starts.
		picasa.setListener(this);

		// photo list
		listAdapter = new PhotoListAdapter(this, R.layout.empty_list);
		setListAdapter(listAdapter);

		// set event listener(s)
		final ListView list = getListView();
		// Enables the long-press menu, which calls onCreateContextMenu.
		registerForContextMenu(list);

		// layout inflater for list cells
		inflater = getLayoutInflater();

		// associate window's title
		setTitle(getResources().getString(R.string.title_recorded_list) + " " + getIntent().getStringExtra(KEY_ALBUM_TITLE));

		// request data from picasa
		reloadList();
	}

	/** {@inheritDoc} */
	@Override
	public void onResume()
	{
		super.onResume();

		// load ad
		final AdView adView = findViewById(R.id.ad);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded()
			{
				// ignore
			}
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				Logger.e("ad failed to load: " + errorCode);
			}
			@Override
			public void onAdOpened()
			{
				// ignore
			}
			@Override
			public void onAdLeftApplication()
			{
				// ignore
			}
			@Override
			public void onAdClosed()
			{
				// ignore
			}
		});
		// A new request is built on every resume, so the banner reloads each time the screen
		// returns to the foreground.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		// A running delete would dismiss its progress dialog after this window is gone.
		if (currentDeleteTask != null)
		{
			currentDeleteTask.cancel(true);
			currentDeleteTask.progress.dismiss();
			// Cleared so later callbacks no longer see a delete task to cancel.
			currentDeleteTask = null;
		}

		super.onDestroy();
	}
	
	/** refresh photo list */
	private void reloadList()
	{
		synchronized (this)
		{
			// The list empties at once, but the adapter is only told about it when the new task's
			// onPostExecute calls notifyDataSetChanged.
			photos.clear();
		}

		if (currentListTask != null)
		{
			currentListTask.cancel(true);
			currentListTask = null;
		}
		currentListTask = new PhotoListAsyncTask();
		currentListTask.execute();
	}

	/** {@inheritDoc} */
	@Override
	protected void onListItemClick(ListView l, View v, final int position, final long id)
	{
		PhotoEntry photo = listAdapter.getItem(position);
		if (photo != null)
		{
			final String url = photo.getImageUrl();
			Logger.v("launching url: " + url);

			try
			{
				// Opens the full image URL in whatever app handles it; if no app can, the catch
				// below shows a toast instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, R.string.str_no_url_handler, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Logger.e("no photo at item position: " + position);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// android.R.id.list is the id of the ListActivity's own list view, so the menu is only
		// built for list rows.
		if (v.getId() == android.R.id.list)
		{
			selectedPhoto = listAdapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);

			menu.setHeaderTitle(R.string.title_recorded_list_context_menu);
			// Both items have id 0 and are told apart only by their order, 0 for share and 1 for
			// delete, which onContextItemSelected switches on.
			menu.add(0, 0, 0, R.string.str_recorded_list_share);
			menu.add(0, 0, 1, R.string.str_recorded_list_delete);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Any other order falls through, yet true is still returned, so the event is consumed
		// either way.
		switch (item.getOrder())
		{
			case 0:
				sharePhoto();
				break;
			case 1:
				deletePhoto();
				break;
		}

		return true;
	}

	/** share the photo */
	private void sharePhoto()
	{
		if (selectedPhoto != null)
		{
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing: " + selectedPhoto.title);
			// For a photo titled "a", the subject is "Sharing: a" and the body is the image URL, a
			// blank line, then the app's tagline.
			intent.putExtra(Intent.EXTRA_TEXT, selectedPhoto.getImageUrl() + "\n\n" + getResources().getString(R.string.str_shared_by_cctv));

			startActivity(Intent.createChooser(intent, getResources().getString(R.string.str_share_with)));
		}
	}

	/** delete the chosen photo */
	private void deletePhoto()
	{
		if (selectedPhoto != null)
		{
			// Only the positive button starts a deletion; the negative button and a cancel both
			// leave the photo in place.
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// A back press or a tap outside cancels the dialog, and any delete task still
					// referenced here is cancelled too.
					if (currentDeleteTask != null)
					{
						currentDeleteTask.cancel(true);
						currentDeleteTask = null;
					}
				}
			});
			dialog.setTitle(R.string.str_delete_file_confirm);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					currentDeleteTask = new PhotoDeleteAsyncTask();
					// selectedPhoto is passed as the task parameter, so the task keeps this entry
					// even if another long press changes the field later.
					currentDeleteTask.execute(selectedPhoto);

					dialog.dismiss();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void taskStarted(PicasaHelper.Task task, Object data)
	{
		Logger.v("task started - " + task + ", " + data);
	}

	/** {@inheritDoc} */
	@Override
	public void taskFinished(PicasaHelper.Task task, Object data)
	{
		Logger.v("task finished - " + task + ", " + data);
	}

	/** {@inheritDoc} */
	@Override
	public void taskFinishedWithError(PicasaHelper.Task task, Object data, final Exception e)
	{
		Logger.v("task failed with error - " + task + ", " + data + " (" + e + ")");

		// Posting through the handler shows the toast on the UI thread whichever thread made this
		// callback.
		handler.post(new Runnable() {
			public void run()
			{
				Toast.makeText(RecordedListActivity.this, R.string.str_error, Toast.LENGTH_SHORT).show();
			}
		});

		if (e != null)
		{
			Logger.e(e.toString());
		}

		if (currentListTask != null)
		{
			currentListTask.cancel(true);
			currentListTask = null;
		}
		if (currentDeleteTask != null)
		{
			currentDeleteTask.cancel(true);
			currentDeleteTask = null;
		}

		// Any error, after both tasks are cancelled, ends the screen rather than leaving a partly
		// filled list.
		finish();
	}

	/** {@inheritDoc} */
	@Override
	public void authorizationFailed()
	{
		// Same path as the error case, but with the not-authorized message.
		handler.post(new Runnable() {
			public void run()
			{
				Toast.makeText(RecordedListActivity.this, R.string.str_not_authorized_yet, Toast.LENGTH_SHORT).show();
			}
		});

		if (currentListTask != null)
		{
			currentListTask.cancel(true);
			currentListTask = null;
		}
		if (currentDeleteTask != null)
		{
			currentDeleteTask.cancel(true);
			currentDeleteTask = null;
		}

		finish();
	}

	/** AsyncTask of deleting photos */
	private class PhotoDeleteAsyncTask extends AsyncTask<Object, Void, Void>
	{
		/**
		 * Kept in a field so onDestroy can dismiss it if the activity goes away mid-delete.
		 */
		private ProgressDialog progress = null;

		@Override
		protected void onPreExecute()
		{
			progress = ProgressDialog.show(RecordedListActivity.this, null, getResources().getString(R.string.str_progress_loading));
			progress.setCancelable(true);
			// Cancelling the spinner closes the whole screen, not just the dialog.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					dialog.dismiss();
					finish();
				}
			});
			progress.show();
		}

		@Override
		protected Void doInBackground(Object... data)
		{
			// data[0] must be a PhotoEntry; deletePhoto passes exactly one.
			final PhotoEntry photo = (PhotoEntry)data[0];
			if (picasa.deletePhoto(photo))
			{
				handler.post(new Runnable() {
					public void run()
					{
						// Runs on the UI thread through the handler, so the list and the adapter
						// change together; the entry is removed by equals.
						photos.remove(photo);
						listAdapter.notifyDataSetChanged();

						Toast.makeText(RecordedListActivity.this, R.string.str_deleted_photo, Toast.LENGTH_SHORT).show();
					}
				});
			}
			else
			{
				handler.post(new Runnable() {
					public void run()
					{
						Toast.makeText(RecordedListActivity.this, R.string.str_delete_photo_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			progress.dismiss();

			// Refreshes the list again once the spinner is gone.
			listAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled()
		{
			progress.dismiss();
			finish();
		}
	}

	/** AsyncTask of photo list retrieving */
	private class PhotoListAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progress = null;
		private ArrayList<PhotoEntry> loaded = null;

		/** {@inheritDoc} */
		@Override
		protected void onPreExecute()
		{
			// Stays null if showing the dialog throws, which is why every later dismiss is wrapped
			// in a try.
			progress = null;
			try
			{
				progress = ProgressDialog.show(RecordedListActivity.this, null, getResources().getString(R.string.str_progress_loading));
				progress.setCancelable(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
						finish();
					}
				});
				progress.show();
			}
			catch(Exception e)
			{
				progress = null;
				Logger.e(e.toString()); // maybe a dirty workaround.
			}
		}

		/** {@inheritDoc} */
		@Override
		protected Void doInBackground(Void... data)
		{
			// The new list is swapped in by onPostExecute on the UI thread, right before
			// notifyDataSetChanged; the adapter reads the photos field directly.
			loaded = picasa.getPhotos(feedLink);

			return null;
		}

		/** {@inheritDoc} */
		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				progress.dismiss();
			}
			catch(Exception e)
			{
				Logger.e(e.toString()); // maybe a dirty workaround.
			}

			// If getPhotos returns null, getCount's null check makes the list show as empty.
			photos = loaded;
			listAdapter.notifyDataSetChanged();
		}

		/** {@inheritDoc} */
		@Override
		protected void onCancelled()
		{
			try
			{
				progress.dismiss();
			}
			catch(Exception e)
			{
				Logger.e(e.toString()); // maybe a dirty workaround.
			}

			// Cancelling the fetch, including from the spinner, closes the screen.
			finish();
		}
	}

	/** array adapter for displaying photos in the list view */
	private class PhotoListAdapter extends ArrayAdapter<PhotoEntry>
	{
		PhotoListAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
			// This only affects ArrayAdapter's own add and remove; the data here lives in photos,
			// so the code calls notifyDataSetChanged itself.
			setNotifyOnChange(true);
		}

		/** {@inheritDoc} */
		@Override
		public PhotoEntry getItem(int position)
		{
			// position must lie between 0 and getCount() minus 1, counted over the photos field.
			return photos.get(position);
		}

		/** {@inheritDoc} */
		@Override
		public int getCount()
		{
			return (photos == null) ? 0 : photos.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View cell = convertView;
			ViewHolder holder;

			// A row is inflated only when no recycled view is offered; the holder saved in its tag
			// avoids repeated findViewById calls.
			if (cell == null)
			{
				cell = inflater.inflate(R.layout.photo_list_cell, parent, false);

				holder = new ViewHolder();
				holder.image = cell.findViewById(R.id.photo_thumbnail);
				holder.title = cell.findViewById(R.id.photo_title);
				holder.time = cell.findViewById(R.id.photo_time);
				cell.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)cell.getTag();
			}

			final PhotoEntry photo = getItem(position);
			if (photo != null)
			{
				ArrayList<Thumbnail> thumbnails = photo.getThumbnails();
				String imageUrl;
				// Only the first thumbnail is loaded. Entries without thumbnails show the icon.
				if (thumbnails != null && thumbnails.size() > 0)
				{
					// Only the first thumbnail is shown; the icon is used while it loads and if it
					// fails.
					imageUrl = thumbnails.get(0).url;
					
					// download thumbnail asyncly with picasso
					Picasso
						.with(context)
						.load(imageUrl)
						.placeholder(R.drawable.icon)
						.error(R.drawable.icon)
						.into(holder.image);
				}
				else
				{
					// Cancels any Picasso load started for a recycled row, so a late image cannot
					// replace the icon.
					Picasso.with(context).cancelRequest(holder.image);
					holder.image.setImageResource(R.drawable.icon);
				}
				holder.title.setText(photo.title);
				// The timestamp goes straight into the Date constructor, which reads it as
				// milliseconds since the epoch.
				holder.time.setText(dateTimeFormat.format(new Date(photo.timestamp)));
			}

			return cell;
		}

		private class ViewHolder
		{
			public ImageView image;
			public TextView title;
			TextView time;
		}
	}

	/**
	 * Short date style and full time style in the default locale, created once and shared by every
	 * row.
	 */
	public static final DateFormat	dateTimeFormat	= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
}
