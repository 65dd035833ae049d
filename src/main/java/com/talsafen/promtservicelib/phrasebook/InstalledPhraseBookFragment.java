/*
 * Shows the installed phrase books as a list with up to two sections. The first section holds
 * server phrase books whose version differs from an installed one and can be updated. The second
 * holds the remaining installed books, which can be uninstalled. Rows are ticked into one of two
 * selection lists. Each section header carries a button that confirms through a dialog and then
 * starts an install through PhraseBookHelper or runs an uninstall on a background task. onResume
 * resets all state and registers for install broadcasts, which rebuild the list, and onPause
 * unregisters.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.R;
import com.talsafen.push.PromtPush;

import java.util.ArrayList;
import java.util.List;

public class InstalledPhraseBookFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Mixed list read by the adapter: String entries are section headers and PhraseBookInfo
	 * entries are rows, and getItemViewType picks the view kind by class.
	 */
	private List< Object > _phraseBookList;

	/**
	 * Header button tags, set in getView and read back in onClick to choose between update and
	 * uninstall.
	 */
	private final static int TAG_UPDATE		= 0;
	private final static int TAG_UNINSTALL	= 1;

	private List< PhraseBookInfo > _selectedToUpdate;

	/**
	 * True when position 0 is the "needs update" header. updateContent sets it and getView reads
	 * it.
	 */
	private boolean				 _hasUpdate		= false;
	/**
	 * Sum of getFileSize over _selectedToUpdate, shown in the confirm dialog. Ticking rows of 12.5
	 * and 3.0 gives 15.5, and unticking the 3.0 row brings it back to 12.5.
	 */
	private float				 _updateSize	= 0f;
	private List< PhraseBookInfo > _selectedToUninstall;

	private InstalledAdapter	  _adapter;
	private android.app.ProgressDialog _progressDialog;

	/**
	 * Clears the field only when a showing dialog was dismissed. Both onPause and the uninstall
	 * task's onPostExecute call this, so the second call finds nothing to do.
	 */
	private void hideProgressDialog()
	{
		if (_progressDialog != null && _progressDialog.isShowing())
		{
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}

	@Override
	public android.view.View onCreateView( android.view.LayoutInflater inflater,
										   android.view.ViewGroup container,
										   android.os.Bundle savedInstanceState )
	{
		// Uses the same layout and view ids as the not-installed screen.
		return inflater.inflate( R.layout.layout_installed, container, false );
	}

	@Override
	public void onClick( View v )
	{
		// getView stores the tag as a boxed int, and this cast unboxes it.
		if( (int)v.getTag() == TAG_UPDATE )
		{
            // With no install running, the header acts as "update" and asks for confirmation,
            // showing the selected size.
            if( !PhraseBookHelper.hasInstallingPhraseBook() )
            {
                String msg = String.format( getString( R.string.pb_install_warning ), _updateSize );

                Dialogs.show( getActivity(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        if( which == android.content.DialogInterface.BUTTON_POSITIVE )
                        {
                            // The states change before the install starts, so the redraw shows
                            // these rows as updating.
                            for( PhraseBookInfo pbInfo : _selectedToUpdate )
                                pbInfo.setState( PhraseBookInfo.PhraseBookState.Updating );
                            _adapter.notifyDataSetChanged();

                            PhraseBookHelper.installPhraseBook( getActivity(), _selectedToUpdate );
                            // The selection and its size reset once the install has been handed to
                            // the helper.
                            _updateSize = 0f;
                            _selectedToUpdate.clear();
                        }
                    }
                }, getString( R.string.attention ), msg,
                        new String[]{getString( R.string.resume ), getString( R.string.cancel )} );
            }
            else
                // An installation is running: the button cancels it
                getActivity().sendBroadcast( new Intent( PhraseBookInstallerService.ACTION_STOP ) );
		}
		else if( (int)v.getTag() == TAG_UNINSTALL )
		{
			// Asks for confirmation before removing the ticked installed books.
			Dialogs.show( getActivity(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					if( which == android.content.DialogInterface.BUTTON_POSITIVE )
					{
						// The books are marked NotInstalled before the background removal runs.
						for( PhraseBookInfo c : _selectedToUninstall )
							c.setState( PhraseBookInfo.PhraseBookState.NotInstalled );

						// the screen may be recreated while the uninstall runs
						final Context context = getActivity();
						new android.os.AsyncTask< Void, Void, Boolean >()
						{
							@Override
							protected void onPreExecute()
							{
								super.onPreExecute();
								// Runs on the UI thread before doInBackground, so the progress
								// dialog is up while the files are removed.
								_progressDialog = Dialogs.showProgress( getActivity(),
										R.string.pb_uninstalling );
							}

							@Override
							protected Boolean doInBackground( Void... params )
							{
								// Runs off the UI thread, and a false result is reported as an
								// error in onPostExecute.
								return PhraseBookHelper.uninstallingPhraseBook( context,
										_selectedToUninstall );
							}

							@Override
							protected void onPostExecute( Boolean aBoolean )
							{
								super.onPostExecute( aBoolean );
								hideProgressDialog();
								// The push channels and the list are refreshed whether or not the
								// uninstall succeeded; the list only while this screen is attached.
								PromtPush.registersChannels( context,
										PhraseBookHelper.getPbPushChannels( context ) );
								if( getActivity() == null )
									return;
								if( !aBoolean )
									Dialogs.show( getActivity(), null,
											getString( R.string.err_unknown ),
											R.string.pb_fail_uninstall, new int[0] );
								// The selection is cleared before the list is rebuilt, so no row
								// comes back ticked.
								_selectedToUninstall.clear();
								updateContent();
							}
						}.execute();
					}
				}
			}, getString( R.string.attention ), R.string.pb_uninstall_warning,
					new int[]{R.string.resume, R.string.cancel} );
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Everything is rebuilt on each resume, so selections made before a pause are lost.
		_adapter = new InstalledAdapter();
		_phraseBookList = new ArrayList<>();
		_selectedToUpdate = new ArrayList<>();
		_updateSize = 0f;
		_selectedToUninstall = new ArrayList<>();
		updateContent();
		// Paired with the unregister in onPause, so the receiver is active only while the screen
		// is resumed.
		getActivity().registerReceiver( _updatedPhraseBook,
				new IntentFilter( com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService.ACTION_INSTALLED ), Context.RECEIVER_NOT_EXPORTED );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		hideProgressDialog();
		getActivity().unregisterReceiver( _updatedPhraseBook );
	}

	/**
	 * Rebuilds the whole list on every install broadcast.
	 */
	private android.content.BroadcastReceiver _updatedPhraseBook = new android.content.BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			updateContent();
		}
	};

	/**
	 * Rebuilds _phraseBookList and reattaches the adapter. Installed A v1 and B v2 against server
	 * A v2 give a "needs update" header followed by server A, then the other header with B, plus
	 * installed A unless removeAll finds it equal to server A.
	 */
	private void updateContent()
	{
		_phraseBookList.clear();
		_hasUpdate = false;
		getActivity().findViewById( R.id.tvNoInstalled ).setVisibility( android.view.View.GONE );

		// A copy: the helper's cached list must keep the books moved to the update section below.
		List< PhraseBookInfo > installed = new ArrayList<>( PhraseBookHelper.getInstalledPhraseBook( getActivity() ) );
		// With nothing installed, the message is shown, the list is emptied and no header is
		// built.
		if( installed == null || installed.isEmpty() )
		{
			android.widget.TextView tvNoInstalled =
					(android.widget.TextView)getActivity().findViewById( R.id.tvNoInstalled );
			tvNoInstalled.setVisibility( android.view.View.VISIBLE );
			tvNoInstalled.setText( R.string.no_installed_pb );
			ListView lv = (ListView)getActivity().findViewById( R.id.lvInstalled );
			lv.setAdapter( null );
			return;
		}

		// Server phrase books whose version differs from an installed one
		List< PhraseBookInfo > updatePb = new ArrayList<>();
		// Without a server list there is no update section.
		if( PhraseBookHelper.getServerPhraseBooks() != null )
			for( PhraseBookInfo upd : PhraseBookHelper.getServerPhraseBooks() )
				for( PhraseBookInfo inst : installed )
				{
					// A pair where any compared field is null throws here. It is logged and
					// skipped, and the loops carry on.
					try
					{
						if( inst.getSource().equals( upd.getSource() ) &&
								inst.getTarget().equals( upd.getTarget() ) && !inst.getVersion()
								.equals( upd.getVersion() ) )
						{
							upd.setState( PhraseBookInfo.PhraseBookState.HasUpdate );
							updatePb.add( upd );
						}
					}
					catch( NullPointerException npe )
					{
						npe.printStackTrace();
					}
				}

		// The update section is added first, which is why getView treats only position 0 as the
		// update header.
		if( !updatePb.isEmpty() )
		{
			_phraseBookList.add( getString( R.string.pb_header_need_update ) );

			_phraseBookList.addAll( updatePb );
			_hasUpdate = true;
			// removeAll uses PhraseBookInfo.equals to drop installed entries that now appear under
			// the update header.
			installed.removeAll( updatePb );
		}

		if( !installed.isEmpty() )
		{
			_phraseBookList.add( getString( R.string.pb_header_updated ) );

			_phraseBookList.addAll( installed );
		}

		android.widget.ListView lvInstalled =
				(android.widget.ListView)getActivity().findViewById( R.id.lvInstalled );
		// Setting the adapter again makes the ListView redraw from the rebuilt list.
		lvInstalled.setAdapter( _adapter );
	}

	private class InstalledAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return _phraseBookList.size();
		}

		@Override
		public Object getItem( int position )
		{
			return _phraseBookList.get( position );
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			final Object obj = getItem( position );
			// A String item is a section header, so it gets the header layout and an action
			// button.
			if( obj instanceof String )
			{
				if( convertView == null )
					convertView = LayoutInflater.from(
							InstalledPhraseBookFragment.this.getActivity() ).inflate(
							R.layout.item_installed_header, null );

				((TextView)convertView.findViewById( R.id.tvInstalledHeaderTitle )).setText(
						(String)obj );

				// The first header belongs to the "needs update" section when there are updates
				boolean isUpdate = _hasUpdate && position == 0;
				android.widget.Button btn =
						(android.widget.Button)convertView.findViewById( R.id.btnInstalledHeaderTitle );
                // While an install runs, the update button reads "cancel", and onClick then sends
                // ACTION_STOP instead of confirming.
                int res = PhraseBookHelper.hasInstallingPhraseBook() ? R.string.cancel : R.string.update;
                btn.setText( getString( isUpdate ? res : R.string.uninstall ) );
				// The update header is enabled to cancel a running install or when something is
				// selected. The uninstall header is enabled only when something is selected.
				btn.setEnabled( isUpdate ? PhraseBookHelper.hasInstallingPhraseBook() ||
						!_selectedToUpdate.isEmpty() :
						!_selectedToUninstall.isEmpty() );
				// onClick reads this tag, so every header the adapter draws routes to the right
				// action.
				btn.setTag( isUpdate ? TAG_UPDATE : TAG_UNINSTALL );

				btn.setOnClickListener( InstalledPhraseBookFragment.this );
			}
			else
			{
				if( convertView == null )
					convertView = LayoutInflater.from(
							InstalledPhraseBookFragment.this.getActivity() ).inflate(
							R.layout.item_installed, null );

				final PhraseBookInfo pbInfo = (PhraseBookInfo)obj;

				// A row that is installing is shown ticked and locked.
				boolean isInstalling = pbInfo.getState() == PhraseBookInfo.PhraseBookState.Installing;
				String title = pbInfo.getTitle( getActivity().getResources() );
				((android.widget.TextView)convertView.findViewById( R.id.tvPhraseBookTitle )).setText(
						title );

				String descr = String.format( getString( R.string.pb_descr ),
						pbInfo.getFileSize(), pbInfo.getVersion() );
				((android.widget.TextView)convertView.findViewById( R.id.tvPhraseBookDescr )).setText(
						descr );

				final android.widget.CheckBox cb =
						(android.widget.CheckBox)convertView.findViewById( R.id.cbPhraseBookItem );
				cb.setEnabled( !isInstalling );
				// A row is ticked if it is installing or sits in either selection list, so
				// recycled views show the right state.
				boolean hasSelect =
						isInstalling || _selectedToUpdate.contains( obj ) || _selectedToUninstall.contains(
								obj );
				cb.setChecked( hasSelect );

				android.view.View.OnClickListener clickListener =
						new android.view.View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								boolean isChecked = cb.isChecked();
								// A click on the row toggles the check box itself
								if( !(v instanceof CheckBox) )
								{
									isChecked = !isChecked;
									cb.setChecked( isChecked );
								}

								// Rows that updateContent marked HasUpdate go to the update
								// selection and its size. Every other row goes to the uninstall
								// selection.
								if( pbInfo.getState() == PhraseBookInfo.PhraseBookState.HasUpdate )
								{
									if( isChecked )
									{
										_selectedToUpdate.add( pbInfo );
										_updateSize += pbInfo.getFileSize();
                                    }
									else
									{
										_selectedToUpdate.remove( pbInfo );
										_updateSize -= pbInfo.getFileSize();
                                    }
								}
								else
								{
									if( isChecked )
										_selectedToUninstall.add( pbInfo );
									else
										_selectedToUninstall.remove( pbInfo );
								}

								// Redraws so the header buttons pick up the changed selection and
								// enable or disable.
								notifyDataSetChanged();
							}
						};
				cb.setOnClickListener( clickListener );
				// The row and its check box share one listener, and the instanceof check above
				// tells the two apart.
				convertView.setOnClickListener( clickListener );
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount()
		{
			// Two view types, header 0 and row 1, so the ListView only hands back a convertView of
			// the same layout kind.
			return 2;
		}

		@Override
		public int getItemViewType( int position )
		{
			return getItem( position ) instanceof String ? 0 : 1;
		}
	}
}
