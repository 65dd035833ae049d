/*
 * Shows the server phrase books that are not installed, under a single header whose button starts
 * installing the ticked books or cancels a running install. When the server list is not loaded
 * yet, onResume fetches it on a low-priority thread. Once it arrives, the fragment detaches and
 * reattaches itself so that onResume runs again and builds the list. An install broadcast removes
 * rows whose state has become Installed and refreshes the push channels.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.R;
import com.talsafen.push.PromtPush;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotInstalledPhraseBookFragment extends Fragment implements View.OnClickListener
{
	private NotInstalledAdapter _adapter;

	/**
	 * Holds the header String at index 0, followed by PhraseBookInfo rows.
	 */
	private List< Object >		_phraseBookList;
	private List< PhraseBookInfo > _selectedForInstall;

	/**
	 * Sum of getFileSize over _selectedForInstall, shown in the confirm dialog.
	 */
	private float _selectedSize;

	@Override
	public android.view.View onCreateView( android.view.LayoutInflater inflater,
										   android.view.ViewGroup container,
										   android.os.Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.layout_installed, container, false );
	}

	@Override
	public void onClick( View v )
	{
        // With no install running, the header button confirms and starts an install. Otherwise it
        // cancels through ACTION_STOP.
        if( !PhraseBookHelper.hasInstallingPhraseBook() )
        {
            String msg = String.format( getString( R.string.pb_install_warning ), _selectedSize );

            Dialogs.show( getActivity(), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    if( which == android.content.DialogInterface.BUTTON_POSITIVE )
                    {
                        // Installing state makes getView show the installing text and a locked,
                        // ticked check box.
                        for( PhraseBookInfo c : _selectedForInstall )
                            c.setState( PhraseBookInfo.PhraseBookState.Installing );

                        _adapter.notifyDataSetChanged();

                        PhraseBookHelper.installPhraseBook( getActivity(), _selectedForInstall );
                        _selectedSize = 0;
                        _selectedForInstall.clear();
                    }
                }
            }, getString( R.string.attention ), msg,
                    new String[]{getString( R.string.resume ), getString( R.string.cancel )} );
        }
        else
            // An installation is running: the button cancels it
            getActivity().sendBroadcast( new Intent( PhraseBookInstallerService.ACTION_STOP ) );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Selection, size and list start fresh on each resume.
		_selectedForInstall = new ArrayList<>();
		_selectedSize = 0;
		_phraseBookList = new ArrayList<>();
		if( PhraseBookHelper.getServerPhraseBooks() == null )
		{
			// Load the server list off the UI thread; once it is here, the list is shown again
			final android.app.Activity activity = getActivity();
			Thread t = new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					PhraseBookHelper.checkForNewPhraseBook( activity, null );
					activity.runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							// Acts only if the fragment is still resumed and the list has now
							// loaded. Detach then attach, each committed at once, rebuilds the
							// view and runs onResume again.
							if( isResumed() && PhraseBookHelper.getServerPhraseBooks() != null )
							{
								FragmentManager fm = getParentFragmentManager();
								fm.beginTransaction().detach( NotInstalledPhraseBookFragment.this ).commitNow();
								fm.beginTransaction().attach( NotInstalledPhraseBookFragment.this ).commitNow();
							}
						}
					} );
				}
			} );
			t.setPriority( Thread.MIN_PRIORITY );
			t.start();
		}

		// Skipped while the fetch is pending, so no adapter exists yet. The receiver below checks
		// for that.
		if( PhraseBookHelper.getServerPhraseBooks() != null )
		{
			List< PhraseBookInfo > installed =
					PhraseBookHelper.getInstalledPhraseBook( getActivity() );

			// contains uses PhraseBookInfo.equals to leave out server books already installed.
			if( installed != null && !installed.isEmpty() )
			{
				for( PhraseBookInfo server : PhraseBookHelper.getServerPhraseBooks() )
					if( !installed.contains( server ) )
						_phraseBookList.add( server );
			}
			else
				_phraseBookList.addAll( PhraseBookHelper.getServerPhraseBooks() );

			// Every listed row starts as NotInstalled on each resume.
			for( Object pbInfo : _phraseBookList )
				if( pbInfo instanceof PhraseBookInfo )
					((PhraseBookInfo)pbInfo).setState( PhraseBookInfo.PhraseBookState.NotInstalled );

			_adapter = new NotInstalledAdapter();
			updateContent();
		}

		// Registered even while the list is still loading, and paired with the unregister in
		// onPause.
		getActivity().registerReceiver( _installedPhraseBook,
				new IntentFilter( com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService.ACTION_INSTALLED ), Context.RECEIVER_NOT_EXPORTED );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().unregisterReceiver( _installedPhraseBook );
	}

	/**
	 * Drops rows that have reached Installed, clears the lone header when no row is left, and
	 * shows the empty message then.
	 */
	private android.content.BroadcastReceiver _installedPhraseBook = new android.content.BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			if( _phraseBookList != null )
			{
				Iterator< Object > iterator = _phraseBookList.iterator();
				while( iterator.hasNext() )
				{
					Object obj = iterator.next();
					if( obj instanceof PhraseBookInfo &&
							((PhraseBookInfo)obj).getState() == PhraseBookInfo.PhraseBookState.Installed )
						iterator.remove();
				}

				// Only the header is left
				if( _phraseBookList.size() == 1 )
					_phraseBookList.clear();
				if( _adapter != null )
					_adapter.notifyDataSetChanged();
			}

			if( _phraseBookList == null || _phraseBookList.isEmpty() )
			{
				android.widget.TextView tvNoInstalled =
						(android.widget.TextView)getActivity().findViewById( R.id.tvNoInstalled );
				tvNoInstalled.setVisibility( android.view.View.VISIBLE );
				tvNoInstalled.setText( R.string.no_new_pb );
			}

			// Push channels are re-registered after every install broadcast.
			PromtPush.registersChannels( getActivity(),
					PhraseBookHelper.getPbPushChannels( getActivity() ) );
		}
	};

	/**
	 * Inserts the header at index 0. This is safe because onResume builds a fresh list before each
	 * call, so a second call on the same list would add a second header.
	 */
	private void updateContent()
	{
		if( !_phraseBookList.isEmpty() )
		{
			_phraseBookList.add( 0, getString( R.string.pb_header_not_installed ) );

			android.widget.ListView lvInstalled =
					(android.widget.ListView)getActivity().findViewById( R.id.lvInstalled );
			lvInstalled.setAdapter( _adapter );
		}
		else
		{
			android.widget.TextView tvNoInstalled =
					(android.widget.TextView)getActivity().findViewById( R.id.tvNoInstalled );
			tvNoInstalled.setVisibility( android.view.View.VISIBLE );
			tvNoInstalled.setText( R.string.no_new_pb );
		}
	}

	private class NotInstalledAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return _phraseBookList.size();
		}

		@Override
		public Object getItem( int position )
		{
			// An out-of-range position yields null, which getView leaves without binding and
			// getItemViewType counts as a row.
			try
			{
				return _phraseBookList.get( position );
			}
			catch( Exception e )
			{
				return null;
			}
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
			if( obj instanceof String )
			{
				if( convertView == null )
					convertView = LayoutInflater.from(
							NotInstalledPhraseBookFragment.this.getActivity() ).inflate(
							R.layout.item_installed_header, null );

				((TextView)convertView.findViewById( R.id.tvInstalledHeaderTitle )).setText(
						(String)obj );

				android.widget.Button btn =
						(android.widget.Button)convertView.findViewById( R.id.btnInstalledHeaderTitle );
				// The button reads "cancel" while any install runs, matching the branch that
				// onClick takes.
				int res = PhraseBookHelper.hasInstallingPhraseBook() ? R.string.cancel : R.string.install;
				btn.setText( getString( res ) );
				// Enabled to cancel a running install, or to install once something is ticked.
				btn.setEnabled( !_selectedForInstall.isEmpty() ||
						PhraseBookHelper.hasInstallingPhraseBook() );
				btn.setOnClickListener( NotInstalledPhraseBookFragment.this );
			}
			else if( obj instanceof PhraseBookInfo )
			{
				if( convertView == null )
					convertView = LayoutInflater.from(
							NotInstalledPhraseBookFragment.this.getActivity() ).inflate(
							R.layout.item_installed, null );

				final PhraseBookInfo pbInfo = (PhraseBookInfo)obj;

				boolean isInstalling = pbInfo.getState() == PhraseBookInfo.PhraseBookState.Installing;
				String title = pbInfo.getTitle( getActivity().getResources() );
				((TextView)convertView.findViewById( R.id.tvPhraseBookTitle )).setText( title );

				String descr = String.format( getString( R.string.pb_descr ),
						pbInfo.getFileSize(), pbInfo.getVersion() );
				((android.widget.TextView)convertView.findViewById( R.id.tvPhraseBookDescr )).setText(
						isInstalling ? getString( R.string.pb_installing ) : descr );

				final android.widget.CheckBox cb =
						(android.widget.CheckBox)convertView.findViewById( R.id.cbPhraseBookItem );
				// Check boxes are locked while any installation runs, not only on the row being
				// installed.
				cb.setEnabled( !isInstalling && !PhraseBookHelper.hasInstallingPhraseBook() );
				cb.setChecked( _selectedForInstall.contains( obj ) || isInstalling );

				android.view.View.OnClickListener clickListener =
						new android.view.View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								// A disabled check box also makes a click on the row do nothing.
								if( !cb.isEnabled() )
									return;
								boolean isChecked = cb.isChecked();
								// A click on the row toggles the check box itself
								if( !(v instanceof CheckBox) )
								{
									isChecked = !isChecked;
									cb.setChecked( isChecked );
								}

								// Ticking rows of 40 and 25 gives 65, and unticking the 25 row
								// brings it back to 40.
								if( isChecked )
								{
									_selectedSize += pbInfo.getFileSize();
									_selectedForInstall.add( pbInfo );
								}
								else
								{
									_selectedSize -= pbInfo.getFileSize();
									_selectedForInstall.remove( pbInfo );
								}

								notifyDataSetChanged();
							}
						};
				convertView.setOnClickListener( clickListener );
				cb.setOnClickListener( clickListener );
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType( int position )
		{
			// The header is type 0, and every other item, including null, is type 1.
			return getItem( position ) instanceof String ? 0 : 1;
		}
	}
}
