/*
 * Fragment that lists server OCR languages with no installed counterpart under one header, whose
 * button installs the checked entries or cancels a running installation. onResume compares server
 * and installed data to build the list, resets each listed entry to NotInstalled, prepends the
 * header through updateContent, and registers a receiver for the installer's broadcast. That
 * receiver removes entries whose state has become Installed and shows an empty message when none
 * are left. Clicking a row adds it to the install selection and its size to the total shown in the
 * confirmation dialog.
 */
package com.talsafen.ocr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrInstallerService;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NotInstalledOcrLangs extends Fragment implements View.OnClickListener {

	/**
	 * Sum of file sizes in _selectedForInstall; it is reset on every resume and after an install
	 * starts.
	 */
	private float _selectedSize;
	private List<OcrLanguageData> _selectedForInstall;
	/**
	 * Header string at index 0, followed by the not-installed entries.
	 */
	private List<Object> _phraseBookList;
	private OcrDataAdapter _adapter;
	HashMap<Integer, String> mDirName = null;

	/**
	 * Builds the id-to-name map from R.array.Langs. Element 0 of each referenced array is parsed
	 * as the id and element 1 is the name; resource ids of 0 or less are skipped.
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

	private String getLangName(Slid lang) {
		if (mDirName == null) {
			fillLangName();
		}
		return mDirName.get(lang.Id());
	}

	/**
	 * Headers are view type 0 and entries are type 1, so recycled views match their layout.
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
				// The single header shows cancel while any installation is running, otherwise
				// install. It is enabled when something is selected or an installation can be
				// cancelled.
				btnHeader.setText(getString(OcrContentManager.hasInstallingOcr() ? R.string.cancel : R.string.install));
				boolean isEnabledBtn = !_selectedForInstall.isEmpty() || OcrContentManager.hasInstallingOcr();
				btnHeader.setEnabled(isEnabledBtn);
				btnHeader.setOnClickListener(NotInstalledOcrLangs.this);
			} else if (item instanceof OcrLanguageData) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.ocr_data_item, null);
				}
				final OcrLanguageData info = (OcrLanguageData) item;
				String langName = getLangName(Slid.FromRFCPrefix(info.getId()));

				if (langName != null && !langName.isEmpty()) {
					TextView tvLangName = (TextView) convertView.findViewById(R.id.idLang);
					tvLangName.setText(langName);
				}
				boolean isInstalling = info.getState() == OcrContentManager.OcrState.Installing;
				String description = String.format(
						getString(R.string.ocr_descr), info.getFileSize(),
						info.getVersion());

				final CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cbOcrLangItem);
				TextView tvInfo = (TextView) convertView.findViewById(R.id.idInfo);
				// Rows that are installing show the installing text instead of size and version.
				tvInfo.setText(isInstalling ? getString(R.string.ocr_installing) : description);

				// While any installation is running, every checkbox is disabled, so the selection
				// cannot change mid-install.
				cbSelect.setEnabled(!isInstalling && !OcrContentManager.hasInstallingOcr());
				cbSelect.setChecked(_selectedForInstall.contains(item) || isInstalling);

				// A checkbox click arrives already toggled; a click elsewhere on the row toggles
				// the box by hand unless it is disabled. The size total and the selection then
				// change together.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean checked = cbSelect.isChecked();
						if (!(v instanceof CheckBox)) {
							if (!cbSelect.isEnabled())
								return;
							checked = !checked;
							cbSelect.setChecked(checked);
						}

						if (checked) {
							_selectedSize += info.getFileSize();
							_selectedForInstall.add(info);
						} else {
							_selectedSize -= info.getFileSize();
							_selectedForInstall.remove(info);
						}
						notifyDataSetChanged();
					}
				};
				convertView.setOnClickListener(listener);
				cbSelect.setOnClickListener(listener);
			}
			return convertView;
		}
	}

	/**
	 * Drops entries whose state is now Installed. If only the header is left, for example a header
	 * plus two entries that both installed, the list is cleared so the empty message appears.
	 */
	private BroadcastReceiver _installedOcrData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(_phraseBookList != null){
				Iterator<Object> iterator = _phraseBookList.iterator();
				while (iterator.hasNext()){
					Object item = iterator.next();
					if (!(item instanceof OcrLanguageData))
						continue;
					if(((OcrLanguageData)item).getState() == OcrContentManager.OcrState.Installed)
						iterator.remove();
				}
				// Only the header is left
				if(_phraseBookList.size() == 1)
					_phraseBookList.clear();
				if (_adapter != null)
					_adapter.notifyDataSetChanged();
			}
			if(_phraseBookList == null || _phraseBookList.isEmpty()){
				TextView noInstalled = (TextView) getActivity().findViewById(R.id.tvNoInstalled);
				noInstalled.setVisibility(View.VISIBLE);
				noInstalled.setText(R.string.no_new_ocr);
			}
		}
	};

	/**
	 * Expects the list filled by onResume. The header is inserted at index 0 once per resume,
	 * because the list is recreated each time.
	 */
	private void updateContent() {
		if (!_phraseBookList.isEmpty()) {
			_phraseBookList.add(0, getString(R.string.ocr_header_not_installed));
			((ListView) getActivity().findViewById(R.id.listItems)).setAdapter(_adapter);
		} else {
			TextView noInstalled = (TextView) getActivity().findViewById(R.id.tvNoInstalled);
			noInstalled.setVisibility(View.VISIBLE);
			noInstalled.setText(getResources().getString(R.string.no_new_ocr).toUpperCase());
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.ocr_data_fragment, container, false);

	}

	@Override
	public void onClick(View view) {

		// Without a network connection, a toast is shown and no dialog opens.
		if (!OcrContentManager.hasInstallingOcr()) {
			Context curContext = getContext();
			if (!PMTNetUtils.isNetworkConnected(curContext)) {
				Toast.makeText(getActivity(), R.string.error_access_network,
						Toast.LENGTH_LONG).show();
				return;
			}
			String message = String.format(
					getString(R.string.ocr_install_warning), _selectedSize);

			Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// BUTTON1 is "resume". Entries are marked Installing and passed to the
					// installer, then the size and selection are reset.
					if (which == DialogInterface.BUTTON1) {
						for (OcrLanguageData d : _selectedForInstall) {
							d.setState(OcrContentManager.OcrState.Installing);
						}
						_adapter.notifyDataSetChanged();
						OcrContentManager.installOcrData(getActivity(),
								_selectedForInstall);
						_selectedSize = 0;
						_selectedForInstall.clear();
						getActivity().setResult(1);
					}
				}
			}, getString(R.string.attention), message,
					new String[]{getString(R.string.resume), getString(R.string.cancel)});
		} else {
			getActivity().sendBroadcast(new Intent(OcrInstallerService.ACTION_STOP));
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(_installedOcrData);
	}

	@Override
	public void onResume() {
		super.onResume();

		_selectedForInstall = new ArrayList<>();
		_selectedSize = 0;
		_phraseBookList = new ArrayList<>();
		// With no server data, no list or adapter is set up; only the receiver is registered.
		List<OcrLanguageData> onlineOcr = OcrContentManager.getServerOcrData();
		if (onlineOcr != null) {
			List<OcrLanguageData> installedLangs = OcrContentManager.getInstalledOcrData(getActivity());
			if (installedLangs != null && !installedLangs.isEmpty()) {
				for (OcrLanguageData onlineData : onlineOcr) {
					boolean isInstalled = false;
					for (OcrLanguageData installedLang : installedLangs) {
						// Languages are compared case-insensitively, so "ENG" on the server
						// matches an installed "eng".
						if (installedLang.getLang().equalsIgnoreCase(onlineData.getLang())) {
							isInstalled = true;
							break;
						}
					}
					if (!isInstalled)
						_phraseBookList.add(onlineData);
				}
			} else {
				_phraseBookList.addAll(onlineOcr);
			}
			// Overwrites any state the listed entries carry, such as HasUpdate set by
			// InstalledOcrLangs, so every row starts as not installed.
			for(Object object : _phraseBookList){
				if(!(object instanceof OcrLanguageData))
					continue;
				((OcrLanguageData) object).setState(OcrContentManager.OcrState.NotInstalled);
			}
			_adapter = new OcrDataAdapter();
			updateContent();
		}
		// Registered on every resume and unregistered in onPause; not exported, so only broadcasts
		// from within the app arrive.
		getActivity().registerReceiver(_installedOcrData, new IntentFilter(OcrInstallerService.ACTION_INSTALLED), Context.RECEIVER_NOT_EXPORTED);
	}

}
