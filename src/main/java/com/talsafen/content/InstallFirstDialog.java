/*
 * Shows a non-cancelable dialog that offers to install the missing phrasebook, dictionary and OCR
 * content of language pack 0. show() builds the dialog, binds its views, reads connectivity, draws
 * the first screen, registers a connectivity receiver and starts a background search. The search
 * thread loads pack details, stores the resulting state and redraws through updateUI on the UI
 * thread. A connectivity change re-runs a failed search, checkbox clicks copy the selections into
 * pack 0, and the action button starts installing pack 0. finish() unregisters the receiver and
 * dismisses the dialog, so it is meant to run only after show() registered it.
 */
package com.talsafen.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.promtservicelib.PMTNetUtils;

import java.net.UnknownHostException;

public class InstallFirstDialog {

    /**
     * Supplies resources, receiver registration and the UI thread; when it is null, show() does
     * nothing.
     */
    private Activity mActivity;

    private View btnClose;

    private AlertDialog mDialog;
    private TextView labelInfo;
    private ProgressBar pbarSearch;
    private TextView labelNotFound;

    private View layoutPb;
    private CheckBox cboxPb;
    private TextView infoPb;
    private TextView labelPbDetails;

    private View layoutEd;
    private CheckBox cboxEd;
    private TextView infoEd;
    private TextView labelEdDetails;

    private View layoutOcr;
    private CheckBox cboxOcr;
    private TextView infoOcr;
    private TextView labelOcrDetails;

    private View layoutContent;

    private TextView labelCboxPb;
    private TextView labelCboxEd;
    private TextView labelCboxOcr;

    private Button btnAction;

    /**
     * Written by the search thread and by changeNetwork, read by updateUI; NONE makes updateUI
     * return without touching any view.
     */
    private EState state = EState.SEARCHING;
    enum EState { NONE, SEARCHING, CONTENT_FOUND, CONTENT_NOT_FOUND }

    /**
     * Last known connectivity, which lets changeNetwork react only to real transitions rather than
     * to every broadcast.
     */
    private boolean hasConnection = false;

    /**
     * Registered in show() and unregistered in finish(); it passes only connectivity broadcasts
     * on, ignoring null intents and actions.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;

            if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                changeNetwork();
            }
        }
    };

    public InstallFirstDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * Example: a search failed (CONTENT_NOT_FOUND) and the connection goes from false to true; the
     * state returns to SEARCHING, the helper is asked to check for new packs and a fresh search
     * thread starts. Losing the connection only redraws, which switches the label to the
     * no-internet text.
     */
    private void changeNetwork() {
        boolean hasConn = PMTNetUtils.isNetworkConnected(mActivity);
        if (hasConnection != hasConn) {
            hasConnection = hasConn;
            if (hasConnection) {
                if (state == EState.CONTENT_NOT_FOUND) {
                    state = EState.SEARCHING;
                    LanguagePackHelper.startCheckNewLangPack(mActivity, true);
                    startSearch();
                }
            }
            // Exceptions from the redraw are printed here so they do not escape the broadcast
            // callback.
            try {
                updateUI();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters first, then dismisses; both the close button and a successful install action end
     * here.
     */
    private void finish() {
        if (mActivity != null)
            mActivity.unregisterReceiver(mReceiver);

        if (mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Клики по  чекбоксам и надписям к чекбоксам
     */
    View.OnClickListener clickedListener = new View.OnClickListener() {

        // Handles clicks on the checkboxes and on their text labels; a checkbox click has already
        // been toggled by the widget itself, so no branch below matches it and only the sync and
        // redraw run.
        @Override
        public void onClick(View view) {
            // Clicks are ignored while the phrasebook or dictionary checkbox is disabled.
            if (!cboxPb.isEnabled() || !cboxEd.isEnabled())
                return;

            if (view.getId() == R.id.labelCboxPb) {
                cboxPb.setChecked(!cboxPb.isChecked());
            }
            else if (view.getId() == R.id.labelCboxEd) {
                cboxEd.setChecked(!cboxEd.isChecked());
            }
            else if (view.getId() == R.id.labelCboxOcr) {
                cboxOcr.setChecked(!cboxOcr.isChecked());
            }

            // The selections are written only when pack 0 exists and is in the Internal state; the
            // single OCR checkbox drives both OCR selections.
            LanguagePackInfo pack = LanguagePackHelper.getLanguagePack(0);
            if (pack != null && pack.getState() == ILanguagePack.EContentState.Internal) {
                pack.setSelectedPhrasebooks(cboxPb.isChecked());
                pack.setSelectedDictionary(cboxEd.isChecked());
                pack.setSelectedOcr1(cboxOcr.isChecked());
                pack.setSelectedOcr2(cboxOcr.isChecked());
            }

            try {
                updateUI();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on a worker thread. The state is set only after loading ends, to CONTENT_NOT_FOUND when
     * loading throws. Only a completed load sets CONTENT_FOUND.
     */
    private Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            EState result = EState.CONTENT_NOT_FOUND;
            try {
                LanguagePackHelper.loadDetailsLangPack(mActivity, false, false, true);
                result = EState.CONTENT_FOUND;
            } catch (Exception e) { e.printStackTrace(); }
            state = result;

            // The state is kept even if the dialog was dismissed meanwhile; only the redraw is
            // skipped.
            if (!mDialog.isShowing()) return;

            // Views may only be changed on the UI thread, so the redraw is posted there from the
            // worker.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateUI();
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            });
        }
    };

    /**
     * Each call creates a new minimum-priority thread named after this class; nothing here stops
     * an earlier search.
     */
    private void startSearch() {
        Thread thread = new Thread(searchRunnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName(InstallFirstDialog.class.getSimpleName());
        thread.start();
    }

    /**
     * Настройка интерфейса
     */
    private void updateUI() {

        // текст информации
        int labelResource = 0;

        // всего по пакетам
        String infoStrPb = "0";
        String infoStrEd = "0";
        String infoStrOcr = "0";

        // сервис не запущен
        if (state == EState.NONE) return;

        // текст кнопки действия
        int nActionButtonText = R.string.button_action_install;
        int nActionButtonImg = R.drawable.btn_install;

        // доступность активной кнопки действия
        boolean hasAction = false;

        // поиск
        boolean isSearching = false;

        int countPb = 0;
        String titlePhrasebooks = null;

        int countEd = 0;
        String titleDictionaries = null;

        int countOcr = 0;
        String titleOcr = null;

        // SEARCHING shows the progress bar and hides the content block; CONTENT_NOT_FOUND sets no
        // label, so with a connection the info text keeps whatever it showed before.
        if (state == EState.SEARCHING) {
            labelResource = R.string.first_dialog_info_searching;
            isSearching = true;
        }
        else if (state == EState.CONTENT_FOUND) {

            labelResource = R.string.first_dialog_info_found_ok;

            // The action is possible only when at least one content kind is checked.
            hasAction = cboxPb.isChecked() || cboxEd.isChecked() || cboxOcr.isChecked();

            LanguagePackInfo pack = LanguagePackHelper.getLanguagePack(0);
            // Only pack 0 is examined, and only when it is internal; otherwise every count stays 0
            // and the not-found label appears.
            if (pack != null && pack.isInternal()) {

                if (pack.getPhrasebookState() == ILanguagePack.EContentState.NotInstalled) {
                    float nMb = pack.getPbZipFilesSize();
                    if (!cboxPb.isChecked()) nMb = 0f;
                    int nFormat = R.string.details_item_size;
                    // Sizes are in megabytes, and an unchecked box shows 0. A positive size under
                    // one megabyte, e.g. 0.4 where (int)0.4 is 0, uses the second format; 2.7 uses
                    // the first.
                    if (nMb > 0 && (int)nMb == 0) nFormat = R.string.details_item_size2;
                    infoStrPb = String.format(mActivity.getString(nFormat), nMb);
                    // The count becomes 1 only when the phrasebooks are not installed, and it
                    // alone decides whether their section is shown below.
                    countPb++;

                    titlePhrasebooks = pack.getTitleAllPhrasebooks(mActivity);
                }

                if (pack.getDictionaryState() == ILanguagePack.EContentState.NotInstalled) {
                    float nMb = pack.getEdZipFilesSize();
                    if (!cboxEd.isChecked()) nMb = 0f;
                    int nFormat = R.string.details_item_size;
                    if (nMb > 0 && (int)nMb == 0) nFormat = R.string.details_item_size2;
                    infoStrEd = String.format(mActivity.getString(nFormat), nMb);
                    countEd++;

                    titleDictionaries = pack.getTitleAllDictionaries(mActivity);
                }

                // The OCR section appears when either OCR part is missing, and the size sums only
                // the missing parts; e.g. OCR1 missing at 3.0 MB and OCR2 installed gives 3.0.
                if (pack.getOcr1State() == ILanguagePack.EContentState.NotInstalled ||
                    pack.getOcr2State() == ILanguagePack.EContentState.NotInstalled)
                {
                    float nMb = 0;
                    if (pack.getOcr1State() == ILanguagePack.EContentState.NotInstalled) nMb += pack.getOcr1ZipFilesSize();
                    if (pack.getOcr2State() == ILanguagePack.EContentState.NotInstalled) nMb += pack.getOcr2ZipFilesSize();
                    if (!cboxOcr.isChecked()) nMb = 0f;
                    int nFormat = R.string.details_item_size;
                    if (nMb > 0 && (int)nMb == 0) nFormat = R.string.details_item_size2;
                    infoStrOcr = String.format(mActivity.getString(nFormat), nMb);
                    countOcr++;

                    titleOcr = pack.getTitleAllOcr(mActivity);
                }
            }
        }

        // A missing connection overrides the label chosen for any state.
        if (!hasConnection) {
            labelResource = R.string.first_dialog_info_not_internet;
        }

        // Текст информации
        int color = Color.BLACK;
        // Without a connection the label is grayed and the action disabled, even if boxes are
        // checked.
        if (labelResource != 0) {
            if (!hasConnection) {
                color = Color.GRAY;
                hasAction = false;
            }

            labelInfo.setText(labelResource);
            labelInfo.setTextColor(color);
        }

        // Данные по размерам пакетов
        if (!isSearching) {
            layoutPb.setVisibility(countPb > 0 ? View.VISIBLE : View.GONE);
            infoPb.setText(infoStrPb);

            layoutEd.setVisibility(countEd > 0 ? View.VISIBLE : View.GONE);
            infoEd.setText(infoStrEd);

            layoutOcr.setVisibility(countOcr > 0 ? View.VISIBLE : View.GONE);
            infoOcr.setText(infoStrOcr);

            // Shown only when no content kind is missing, which includes every CONTENT_NOT_FOUND
            // pass.
            labelNotFound.setVisibility(countPb == 0 && countEd == 0 && countOcr == 0 ? View.VISIBLE : View.GONE);
        }

        // Информация о комплектации
        if (titlePhrasebooks != null) {
            labelPbDetails.setText(titlePhrasebooks);
            labelPbDetails.setVisibility(View.VISIBLE);
        }
        else
            labelPbDetails.setVisibility(View.GONE);
        if (titleDictionaries != null) {
            labelEdDetails.setText(titleDictionaries);
            labelEdDetails.setVisibility(View.VISIBLE);
        }
        else
            labelEdDetails.setVisibility(View.GONE);
        if (titleOcr != null) {
            labelOcrDetails.setText(titleOcr);
            labelOcrDetails.setVisibility(View.VISIBLE);
        }
        else
            labelOcrDetails.setVisibility(View.GONE);

        // идет поиск
        pbarSearch.setVisibility(isSearching ? View.VISIBLE : View.GONE);
        layoutContent.setVisibility(!isSearching ? View.VISIBLE : View.GONE);

        // текст/состояние кнопки действия
        btnAction.setText(nActionButtonText);
        btnAction.setEnabled(hasAction);
        if (hasAction) btnAction.setBackgroundResource(nActionButtonImg);

        // состояние кнопки закрытия
        btnClose.setVisibility(View.VISIBLE);

        // Forces the whole dialog window to redraw after the batch of changes.
        mDialog.getWindow().getDecorView().invalidate();
    }

    public void show() {

        if (mActivity == null) return;

        // строим диалог
        AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);

        // иконка
        ab.setIcon(mActivity.getApplicationInfo().icon);

        // заголовок
        ab.setTitle(mActivity.getApplicationInfo().labelRes);

        // нет закрытия по отмене
        ab.setCancelable(false);

        // задаем вьев
        View view = View.inflate(mActivity, R.layout.install_first_dialog, null);
        // The view is attached before show() so that the lookups below can find it through the
        // window.
        ab.setView(view);

        // создаем и показываем диалог
        mDialog = ab.show();
        // Views are looked up through the shown dialog's window, so show() must come before any
        // lookup.
        final Window w = mDialog.getWindow();

        // получаем ссылки на элементы визуального интерфейса

        labelInfo = (TextView) w.findViewById(R.id.labelInfo);
        pbarSearch = (ProgressBar) w.findViewById(R.id.pbarSearch);
        labelNotFound = (TextView) w.findViewById(R.id.labelNotFound);

        layoutContent = w.findViewById(R.id.layoutContent);

        // The layoutDt section of the shared layout is always hidden in this dialog.
        w.findViewById(R.id.layoutDt).setVisibility(View.GONE);

        layoutPb = w.findViewById(R.id.layoutPb);
        cboxPb = (CheckBox) w.findViewById(R.id.cboxPb);
        // Each checkbox and its label share clickedListener, so clicking either one syncs the pack
        // and redraws.
        cboxPb.setOnClickListener(clickedListener);
        labelCboxPb = (TextView) w.findViewById(R.id.labelCboxPb);
        labelCboxPb.setOnClickListener(clickedListener);
        labelPbDetails = (TextView) w.findViewById(R.id.labelDetailsPb);
        infoPb = (TextView) w.findViewById(R.id.infoPb);

        layoutEd = w.findViewById(R.id.layoutEd);
        cboxEd = (CheckBox) w.findViewById(R.id.cboxEd);
        cboxEd.setOnClickListener(clickedListener);
        labelCboxEd = (TextView) w.findViewById(R.id.labelCboxEd);
        labelCboxEd.setOnClickListener(clickedListener);
        labelEdDetails = (TextView) w.findViewById(R.id.labelDetailsEd);
        infoEd = (TextView) w.findViewById(R.id.infoEd);

        layoutOcr = w.findViewById(R.id.layoutOcr);
        cboxOcr = (CheckBox) w.findViewById(R.id.cboxOcr);
        cboxOcr.setOnClickListener(clickedListener);
        labelCboxOcr = (TextView) w.findViewById(R.id.labelCboxOcr);
        labelCboxOcr.setOnClickListener(clickedListener);
        labelOcrDetails = (TextView) w.findViewById(R.id.labelDetailsOcr);
        infoOcr = (TextView) w.findViewById(R.id.infoOcr);

        btnClose = w.findViewById(R.id.btn_close);
        // The close button is optional in the layout and is wired only when present.
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        btnAction = (Button) w.findViewById(R.id.btn_install);
        btnAction.setOnClickListener(new ClickActionButton());

        // обновляем значения
        hasConnection = PMTNetUtils.isNetworkConnected(mActivity);

        // The first draw runs with state SEARCHING, so the progress bar shows until the worker
        // finishes.
        try {
            updateUI();
        }
        catch (Exception e) { e.printStackTrace(); }

        // Because hasConnection was just read, the receiver acts only on a later change of
        // connectivity.
        mActivity.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The search starts last, after the views it redraws are bound.
        startSearch();
    }

    /**
     * Starts every task for pack 0. A true result closes the dialog, a false one leaves it open,
     * and UnknownHostException shows a network error toast and keeps the dialog.
     */
    private class ClickActionButton implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                if (LanguagePackHelper.startAction(mActivity, 0, ILanguagePack.ETask.All))
                    finish();
            }
            catch (UnknownHostException e) {
                Toast.makeText(mActivity, R.string.error_access_network, Toast.LENGTH_LONG).show();
            }
        }
    }
}
