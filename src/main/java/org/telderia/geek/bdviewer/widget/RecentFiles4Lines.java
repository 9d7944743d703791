/*
 * Fills a four-row home-screen widget with up to sixteen comic covers from the library's recent
 * list, each opening its comic in ChallengerViewer when tapped. onUpdate opens LibraryDBHelper,
 * loads the list once and calls setCover for the sixteen slots in order, each writing into one
 * shared RemoteViews. setCover shows the stored cover bitmap and, when the comic and its library
 * rows exist, attaches an intent carrying the comic path and provider type. The view is then
 * pushed to every widget id before the database is closed.
 */
package org.telderia.geek.bdviewer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.provider.Provider;

public class RecentFiles4Lines extends AppWidgetProvider
{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		ChallengerViewer.setContext(context);
		LibraryDBHelper db = new LibraryDBHelper(context);
		db.open();
		// Sixteen entries, one per slot; a null or shorter list just leaves the unfilled slots on
		// the default image.
		List<Recent> covers = db.listOfRecent(16);
		RemoteViews main = new RemoteViews(context.getPackageName(), R.layout.widget_recent_band_4_row);
		// Indexes are zero-based: 0 fills comic_cover1 and 15 fills comic_cover16, and the same
		// index serves as the click request code.
		setCover(context, main, db, R.id.comic_cover1, 0,covers);
		setCover(context, main, db, R.id.comic_cover2, 1,covers);
		setCover(context, main, db, R.id.comic_cover3, 2,covers);
		setCover(context, main, db, R.id.comic_cover4, 3,covers);
		setCover(context, main, db, R.id.comic_cover5, 4,covers);
		setCover(context, main, db, R.id.comic_cover6, 5,covers);
		setCover(context, main, db, R.id.comic_cover7, 6,covers);
		setCover(context, main, db, R.id.comic_cover8, 7,covers);
		setCover(context, main, db, R.id.comic_cover9, 8,covers);
		setCover(context, main, db, R.id.comic_cover10, 9,covers);
		setCover(context, main, db, R.id.comic_cover11, 10,covers);
		setCover(context, main, db, R.id.comic_cover12, 11,covers);
		setCover(context, main, db, R.id.comic_cover13, 12,covers);
		setCover(context, main, db, R.id.comic_cover14, 13,covers);
		setCover(context, main, db, R.id.comic_cover15, 14,covers);
		setCover(context, main, db, R.id.comic_cover16, 15,covers);
		// One view for all ids in appWidgetIds, so every instance of this widget shows the same
		// sixteen covers.
		appWidgetManager.updateAppWidget(appWidgetIds, main);
		// Must come after the last setCover call, since each one queries db for the cover, comic
		// and library.
		db.close();
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void setCover(final Context context, final RemoteViews main, final LibraryDBHelper db, final int viewResourceId, final int index, final List<Recent> covers)
	{
		Intent intent;
		// For example, with ten recents, index 10 to 15 fail here and those six slots reset to the
		// default image.
		if ((covers != null) && (index >= 0) && (index < covers.size()))
		{
			Recent recentBook = covers.get(index);
			// A null entry is treated like a missing one and also resets the slot.
			if (recentBook != null)
			{
				long comicId = recentBook.getComicId();
				Bitmap cover = db.findComicCover(comicId);
				if (cover != null)
				{
					main.setImageViewBitmap(viewResourceId,cover);
				}
				else
				{
					// No cover -> reset default cover
					main.setImageViewResource(viewResourceId, 0);
				}
				// The cover and the click target are decided separately: a comic with no bitmap
				// still gets a click intent, while a comic whose row or library row is missing
				// shows its image with no click action.
				final Comic register = db.findComic(comicId);
				if (register != null)
				{
					final Library libRegister = db.findLibrary(register.getLibraryId());
					if (libRegister != null)
					{
						final Provider.Type providerType = libRegister.getProviderType(); 
						// Using index as request code keeps sixteen distinct PendingIntents, since
						// matching ignores extras; with a shared code, FLAG_UPDATE_CURRENT would
						// make every cover open the last comic set.
						intent = new Intent(context, ChallengerViewer.class);
						intent.putExtra(ChallengerViewer.SHORTCUT_PATH_PARAMETER_NAME, register.getPath());
						// The provider type is sent as its enum constant name, so the extra is a
						// plain String.
						intent.putExtra(ChallengerViewer.SHORTCUT_PROVIDER_PARAMETER_NAME, providerType.name());
						// Open the comic when the cover is clicked
						main.setOnClickPendingIntent(viewResourceId, PendingIntent.getActivity(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
					}
				}
			}
			else
			{
				// Not recent book -> reset default cover
				main.setImageViewResource(viewResourceId, 0);			
			}
		}
		else
		{
			// No more cover found -> reset default cover
			main.setImageViewResource(viewResourceId, 0);			
		}
	}
}
