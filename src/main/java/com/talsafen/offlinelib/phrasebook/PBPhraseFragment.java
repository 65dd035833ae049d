/*
 * Shows one phrasebook item: source phrase, translation, transcription and an optional caption
 * row. It also has a speak button and a show button that passes the item to the manager's
 * showBookItem. newInstance and setCaption must supply the item and caption before onViewCreated,
 * which reads both. Text alignment follows the item's language pair, and the speak button appears
 * only when some audio source exists.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.TTSEngine;

public class PBPhraseFragment extends PBBaseFragment2 {
    private PhraseBookItem phraseBookItem;

    private Bundle bundle;
    private TextView tvCaption;
    private TextView tvSource;
    private TextView tvTranslation;
    private TextView tvTranscription;
    private View	 vLayoutCaption;

    private String caption;

    /**
     * The item must be non-null, because onViewCreated dereferences it without a check.
     */
    public static PBPhraseFragment newInstance(IPhrasebookManager manager, PhraseBookItem phraseBookItem) {
        PBPhraseFragment fragment = new PBPhraseFragment();
        fragment.setPBManager(manager);

        fragment.setPBItem(phraseBookItem);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pb_phrase, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vLayoutCaption = view.findViewById(R.id.layoutCaption);
        tvCaption = (TextView) view.findViewById(R.id.caption);
        tvSource = (TextView) view.findViewById(R.id.source);
        tvTranslation = (TextView) view.findViewById(R.id.translation);
        tvTranscription = (TextView) view.findViewById(R.id.transcription);

        tvSource.setText(phraseBookItem.getPhrase());
        tvTranslation.setText(phraseBookItem.getTranslation());
        tvTranscription.setText(phraseBookItem.getTranscription());

        // A null or empty caption hides the whole caption row.
        if ((caption != null) && !caption.isEmpty()) {
            vLayoutCaption.setVisibility(View.VISIBLE);
            tvCaption.setText(caption);
        } else
            vLayoutCaption.setVisibility(View.GONE);

        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tvTranslation.getLayoutParams();
        // RU_AR right-aligns the translation and AR_RU right-aligns the source; every other pair
        // stays left-aligned.
        if (PhraseBook.Lang.RU_AR == phraseBookItem.getLang())
            llp.gravity = Gravity.RIGHT;
        else
            llp.gravity = Gravity.LEFT;
        tvTranslation.setLayoutParams(llp);

        llp = (LinearLayout.LayoutParams) tvSource.getLayoutParams();
        if (PhraseBook.Lang.AR_RU == phraseBookItem.getLang())
            llp.gravity = Gravity.RIGHT;
        else
            llp.gravity = Gravity.LEFT;
        tvSource.setLayoutParams(llp);

        View btnSpeak = view.findViewById(R.id.labelSpeak);
        btnSpeak.setOnClickListener(onSpeakClick);

        View btnShow = view.findViewById(R.id.labelShow);
        btnShow.setOnClickListener(onShowClick);

        // The audio state is cached on the item: 0 unchecked, 1 recording present, 2 none.
        // isExists therefore runs at most once per item.
        if (phraseBookItem.getIsAudio() == 0)
            phraseBookItem.setIsAudio(isExists(phraseBookItem.getLang(), phraseBookItem.getId()) ? (byte)1 : (byte)2);

        // The speak button is visible if there is a recording, a TTS voice for the target
        // language, or a spoken transcription; otherwise it is gone.
        btnSpeak.setVisibility(((phraseBookItem.getIsAudio() == 1) || TTSEngine.isLangAvailable(phraseBookItem.getLang().getTarget()) || isSpeakTranscription(phraseBookItem)) ? (View.VISIBLE) : (View.GONE));
    }

    private View.OnClickListener onSpeakClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Playback errors are only printed, so a failed play leaves the screen as it is.
                play(phraseBookItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener onShowClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            getPBManager().showBookItem(phraseBookItem);
        }
    };


    /**
     * Read only in onViewCreated, so a call after the view exists does not change the shown
     * caption.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    private void setPBItem(PhraseBookItem phraseBookItem) {

        this.phraseBookItem = phraseBookItem;
    }
}
