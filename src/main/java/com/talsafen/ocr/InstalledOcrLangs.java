/*
 * Fragment that lists the installed OCR language data in two sections, one for entries with a
 * newer server version and one for entries that are up to date. Each section starts with a header
 * row that has an action button. onResume creates fresh selection lists and a fresh adapter,
 * builds the list through updateContent, and registers a receiver that rebuilds it after each
 * installer broadcast; onPause unregisters that receiver. Clicking a row adds it to either the
 * update selection or the uninstall selection. The header buttons confirm and start an update,
 * cancel a running installation, or run the uninstall on a background task and then rebuild.
 */
package com.talsafen.ocr;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrInstallerService;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstalledOcrLangs extends Fragment implements View.OnClickListener {

	/**
	 * Tags stored on the header buttons, so the single onClick can tell the update header from the
	 * uninstall header.
	 */
	private static final int TAG_UPDATE = 0;
	private static final int TAG_UNINSTALL = 1;

	private List<OcrLanguageData> _selectedToUpdate;
	private List<OcrLanguageData> _selectedToUninstall;
	private boolean _hasUpdate = false;
	/**
	 * Running total of file sizes in the update selection; it is inserted into the update
	 * confirmation message.
	 */
	private float _updateSize = 0;
	/**
	 * Mixed list that the adapter reads directly: String header rows followed by their
	 * OcrLanguageData rows.
	 */
	private List<Object> _phraseBookList;
	private OcrDataAdapter _adapter;
	private ProgressDialog _progressDialog;
	/**
	 * Cache from numeric language id to display name, filled on first use.
	 */
	HashMap<Integer, String> mDirName = null;

	/**
	 * Each item of R.array.Langs refers to another string array whose element 0 is parsed as the
	 * integer id and element 1 is the display name; items whose resource id is 0 or less are
	 * skipped.
	 */
	private void fillLangName() {
		if (mDirName == null) {
			mDirName = new HashMap<Integer, String>();

			TypedArray langsArray = getResources().obtainTypedArray(
					R.array.Langs);
			for (int i = 0; i < langsArray.length(); i++) {
				int id = langsArray.getResourceId(i, 0);
				if (id <= 0)
					continue;

				String[] dict = getResources().getStringArray(id);
				mDirName.put(Integer.parseInt(dict[0]), dict[1]);
				String concepts = dict[2];
				if (dict.length > 3) {
					String concepts2 = dict[3];
				}
			}
		}
	}

	/**
	 * Returns null for an id that has no entry in R.array.Langs, so getView leaves the name field
	 * as it was.
	 */
	private String getLangName(Slid lang) {
		if (mDirName == null) {
			fillLangName();
		}
		return mDirName.get(lang.Id());
	}

	/**
	 * Uses two view types, 0 for header strings and 1 for language rows, so a recycled convertView
	 * always comes from the matching layout.
	 */
	private class OcrDataAdapter extends BaseAdapter {

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			return (item instanceof String) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return _phraseBookList.size();
		}

		/**
		 * An out-of-range position yields null instead of an exception.
		 */
		@Override
		public Object getItem(int position) {
			try {
				return _phraseBookList.get(position);
			} catch (Exception exc) {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			// The first header belongs to the "needs update" section when updates exist
			boolean isUpdateSection = position == 0 && _hasUpdate;
			if (item instanceof String) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.ocr_data_item_header, null);
				}
				TextView tvHeader = (TextView) convertView
						.findViewById(R.id.header);
				tvHeader.setText((String) item);
				Button btnHeader = (Button) convertView
						.findViewById(R.id.btnInstalledHeaderTitle);
				// Update header: shows cancel while any OCR installation is running, otherwise
				// update. The other header always shows uninstall.
				int resBtnTitle = isUpdateSection ? OcrContentManager.hasInstallingOcr() ? R.string.cancel : R.string.update : R.string.uninstall;
				btnHeader.setText(getString(resBtnTitle));
				// The uninstall button needs at least one checked entry. The update button needs a
				// checked entry or a running installation, so that cancel stays clickable.
				boolean isEnabledBtn = !isUpdateSection ? !_selectedToUninstall
						.isEmpty() : !_selectedToUpdate.isEmpty() || OcrContentManager.hasInstallingOcr();
				btnHeader.setEnabled(isEnabledBtn);
				btnHeader.setTag(isUpdateSection ? TAG_UPDATE : TAG_UNINSTALL);
				btnHeader.setOnClickListener(InstalledOcrLangs.this);
			} else if (item instanceof OcrLanguageData) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.ocr_data_item, null);
				}
				final OcrLanguageData langData = (OcrLanguageData) item;
				// Rows that are installing are shown checked and disabled, so they cannot be
				// unselected.
				final boolean isInstalling = langData.getState() == OcrContentManager.OcrState.Installing;
				String langName = getLangName(Slid.FromRFCPrefix(langData.getId()));

				if (langName != null && !langName.isEmpty()) {
					TextView tvLangName = (TextView) convertView.findViewById(R.id.idLang);
					tvLangName.setText(langName);
				}
				String description = String.format(
							getString(R.string.ocr_descr), langData.getFileSize(),
							langData.getVersion());
				TextView tvInfo = (TextView) convertView.findViewById(R.id.idInfo);
				tvInfo.setText(description);
				final CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cbOcrLangItem);
				cbSelect.setEnabled(!isInstalling);
				cbSelect.setChecked(isInstalling || _selectedToUpdate.contains(item) || _selectedToUninstall.contains(item));
				// When the checkbox itself is clicked, Android has already toggled it, so
				// isChecked is the new state. A click elsewhere on the row toggles it by hand and
				// is ignored if the box is disabled. HasUpdate entries go to the update selection
				// and adjust the size; all other entries go to the uninstall selection.
				// notifyDataSetChanged then refreshes the enabled state of the header buttons.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean addToSelect = cbSelect.isChecked();
						if (!(v instanceof CheckBox)) {
							if (!cbSelect.isEnabled())
								return;
							cbSelect.setChecked(addToSelect = !addToSelect);
						}

						if (langData.getState() == OcrContentManager.OcrState.HasUpdate) {
							if (addToSelect){
								_selectedToUpdate.add(langData);
								_updateSize += langData.getFileSize();
							} else {
								_selectedToUpdate.remove(langData);
								_updateSize -= langData.getFileSize();
							}
						} else {
							if (addToSelect)
								_selectedToUninstall.add(langData);
							else
								_selectedToUninstall.remove(langData);
						}
						notifyDataSetChanged();
					}
				};
				cbSelect.setOnClickListener(listener);
				convertView.setOnClickListener(listener);
			}
			return convertView;
		}
	}

	private void hideProgressDialog() {
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}

	/**
	 * After an installer broadcast, the list is rebuilt and the activity result is set to 1, so
	 * the caller sees that the data changed.
	 */
	private BroadcastReceiver _updatedOcrData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateContent();
			getActivity().setResult(1);
		}
	};

	/**
	 * Every server entry is compared with every local entry by language. When the versions differ,
	 * the server entry is marked HasUpdate and placed in the update section. For example, local
	 * eng v1 and deu v1 against server eng v2 gives a need-update header with eng v2, then an
	 * updated header with deu. A NullPointerException is caught per pair, so one incomplete entry
	 * does not stop the scan.
	 */
	private void updateContent() {
		_phraseBookList.clear();
		_hasUpdate = false;
		getActivity().findViewById(R.id.tvNoInstalled).setVisibility(View.GONE);
		List<OcrLanguageData> localOcrData = OcrContentManager.getInstalledOcrData(getActivity());
		if (localOcrData != null && !localOcrData.isEmpty()) {
			List<OcrLanguageData> updateOcrData = new ArrayList<>();
			if (OcrContentManager.getServerOcrData() != null) {
				for (OcrLanguageData onlineData : OcrContentManager.getServerOcrData()) {
					for (OcrLanguageData localData : localOcrData) {
						try {
							if (localData.getLang().equals(onlineData.getLang())) {
								if (!localData.getVersion().equals(onlineData.getVersion())) {
									onlineData
											.setState(OcrContentManager.OcrState.HasUpdate);
									updateOcrData.add(onlineData);
								}
							}
						} catch (NullPointerException exc){
							exc.printStackTrace();
						}
					}
				}
			}
			if (!updateOcrData.isEmpty()) {
				_phraseBookList.add(getString(R.string.ocr_header_need_update));
				_phraseBookList.addAll(updateOcrData);
				_hasUpdate = true;
				// Local entries equal to an update entry are removed, so no language appears in
				// both sections.
				localOcrData.removeAll(updateOcrData);
			}
			if(!localOcrData.isEmpty()){
				_phraseBookList.add(getString(R.string.ocr_header_updated));
				_phraseBookList.addAll(localOcrData);
			}
			((ListView) getActivity().findViewById(R.id.lvInstalled)).setAdapter(_adapter);
		} else {
			TextView noInstalled = (TextView) getActivity().findViewById(R.id.tvNoInstalled);
			noInstalled.setVisibility(View.VISIBLE);
			noInstalled.setText(R.string.no_installed_ocr);
			((ListView) getActivity().findViewById(R.id.lvInstalled)).setAdapter(null);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.layout_installed, container, false);

	}

	@Override
	public void onClick(View v) {
		if ((int) v.getTag() == TAG_UPDATE) {
			// With no installation running, the user confirms the update of the selected entries
			// along with their total size; otherwise the button acts as cancel and sends
			// ACTION_STOP to the installer.
			if (! OcrContentManager.hasInstallingOcr()) {
				String messageInstall = String.format(
						getString(R.string.ocr_install_warning), _updateSize);

				Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// BUTTON1 is the first button, "resume". Entries are marked Updating and
						// handed to the installer before the selection and its size are reset.
						if (which == DialogInterface.BUTTON1) {
							for (OcrLanguageData od : _selectedToUpdate) {
								od.setState(OcrContentManager.OcrState.Updating);
							}
							_adapter.notifyDataSetChanged();
							OcrContentManager.installOcrData(
									getActivity(), _selectedToUpdate);
							_selectedToUpdate.clear();
							_updateSize = 0;
							getActivity().setResult(1);
						}
					}
				}, getString(R.string.attention), messageInstall,
						new String[]{getString(R.string.resume), getString(R.string.cancel)});
			} else {
				getActivity().sendBroadcast(new Intent(OcrInstallerService.ACTION_STOP));
			}
		} else if ((int) v.getTag() == TAG_UNINSTALL) {
			Dialogs.show(getActivity(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (which == DialogInterface.BUTTON1) {
								for (final OcrLanguageData od : _selectedToUninstall) {
									od.setState(OcrContentManager.OcrState.NotInstalled);
								}
								// the screen may be recreated while the removal runs
								final Context context = getActivity();
								new AsyncTask<Void, Void, Boolean>() {

									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										_progressDialog = Dialogs.showProgress(getActivity(), R.string.ocr_uninstalling);
									}

									@Override
									protected Boolean doInBackground(Void... params) {
										// Runs off the UI thread; a false result shows the failure
										// dialog in onPostExecute.
										return OcrContentManager
												.uninstallingOcrData(
														context,
														_selectedToUninstall);
									}

									@Override
									protected void onPostExecute(
											Boolean result) {
										super.onPostExecute(result);
										hideProgressDialog();
										// The fragment may be detached when the task finishes; in
										// that case the selection is left as is and nothing is
										// rebuilt.
										if (getActivity() == null)
											return;
										if (!result) {
											Dialogs.show(
													getActivity(),
													null,
													getString(R.string.err_unknown),
													R.string.ocr_fail_uninstall);
										}
										_selectedToUninstall.clear();
										updateContent();
										getActivity()
												.setResult(1);
									}
								}.execute();
							}
						}
					}, getString(R.string.attention),
					R.string.ocr_uninstall_warning, R.string.resume,
					R.string.cancel);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here keeps the progress dialog from outliving the window. Unregistering pairs
		// with the registration in onResume.
		hideProgressDialog();
		getActivity().unregisterReceiver(_updatedOcrData);
	}

	@Override
	public void onResume() {
		super.onResume();
		// All list and selection state is recreated on every resume, so selections do not survive
		// a pause.
		_adapter = new OcrDataAdapter();
		_phraseBookList = new ArrayList<>();
		_selectedToUpdate = new ArrayList<>();
		_selectedToUninstall = new ArrayList<>();

		updateContent();

		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
		getActivity().registerReceiver(_updatedOcrData, new IntentFilter(OcrInstallerService.ACTION_INSTALLED), Context.RECEIVER_NOT_EXPORTED);
	}

}
