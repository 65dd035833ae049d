/*
 * Builds the screen for a single phrasebook phrase. Create inflates the layout, fills the source,
 * translation and transcription fields, shows the caption block when a caption is set, and wires
 * the speak and show icons to the callback passed to Create. The view is made either from a phrase
 * and caption, or from a Bundle written earlier by Save. In the Bundle case, Create looks the
 * phrase up again by its id through the callback's phrase book. Pause stops playback through the
 * same callback.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.TTSEngine;

public class PhraseView extends BaseView {
    /** в Bundle сохраняются */
    public static final String ITEM_PHRASE_ID = "phraseId";
    public static final String ITEM_CAPTION = "caption";
    /** кнопки */
    private View.OnClickListener onSpeakClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Playback errors are only printed, so a failed play leaves the screen unchanged.
                baseActivity.play(phraseBookItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private View.OnClickListener onShowClick = new View.OnClickListener() {
        public void onClick(View v) {
            baseActivity.onClickShow(phraseBookItem);
        }
    };

    /** для возобновления внутреннего состояния */
    private Bundle bundle;
    /** представляет данную фразу */
    private PhraseBookItem phraseBookItem;
    /** заголовок */
    private String caption;

    /** UI элементы */
    private TextView tvCaption;
    private TextView tvSource;
    private TextView tvTranslation;
    private TextView tvTranscription;
    private View vLayoutCaption;


    /** просмотр фразы для заданной фразы */
    public PhraseView(PhraseBookItem phraseBookItem, String caption) {
        this.phraseBookItem = phraseBookItem;
        this.caption = caption;
    }

    @Override
    public View Create(IPhrasebookCallback baseActivity) {
        super.Create(baseActivity);

        view = View.inflate(this.baseActivity.getActivity(), R.layout.pb_phrase, null);

        // Only the Bundle constructor sets bundle, so this branch runs only on restore and
        // replaces the empty phrase and caption with the saved id and caption.
        if (bundle != null) {
            phraseBookItem = baseActivity.getPhraseBook().getItem(bundle.getInt(ITEM_PHRASE_ID));
            caption = bundle.getString(ITEM_CAPTION);
        }

        /** находим все контролы */
        vLayoutCaption = view.findViewById(R.id.layoutCaption);
        tvCaption = (TextView) view.findViewById(R.id.caption);
        tvSource = (TextView) view.findViewById(R.id.source);
        tvTranslation = (TextView) view.findViewById(R.id.translation);
        tvTranscription = (TextView) view.findViewById(R.id.transcription);

        tvSource.setText(phraseBookItem.getPhrase());
        tvTranslation.setText(phraseBookItem.getTranslation());
        tvTranscription.setText(phraseBookItem.getTranscription());
        // A null caption leaves the caption block with whatever visibility the layout gives it.
        if (caption != null) {
            vLayoutCaption.setVisibility(View.VISIBLE);
            tvCaption.setText(caption);
        }
        /** иконка произношения */
        View formatMark = view.findViewById(R.id.labelSpeak);
        formatMark.setOnClickListener(onSpeakClick);

        /** иконка вывода слов */
        View labelShow = view.findViewById(R.id.labelShow);
        labelShow.setOnClickListener(onShowClick);

        // 0 - наличие озвучки ещё не проверялось, 1 - озвучка есть, 2 - озвучки нет
        if (phraseBookItem.getIsAudio() == 0)
        {
            // The result is written back into the item, so later builds for the same item skip the
            // isExists lookup.
            phraseBookItem.setIsAudio(
                    (this.baseActivity.isExists(phraseBookItem.getLang(), phraseBookItem.getId())) ?
                    (byte) 1
                    : (byte) 2
                    );
        }
        // The speak icon shows when a recording exists (1) or text-to-speech covers the target
        // language. For example, isAudio 2 with text-to-speech unavailable hides the icon with
        // GONE, which also frees its space.
        formatMark.setVisibility((phraseBookItem.getIsAudio() == 1
                || TTSEngine.isLangAvailable( phraseBookItem.getLang().getTarget()) ) ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void Pause() {
        baseActivity.stop();

    }

    @Override
    public void Save(Bundle bundle) {
        // Only the id and caption are kept; the phrase itself is reloaded on restore, and a null
        // caption restores as no caption.
        bundle.putInt(ITEM_PHRASE_ID, phraseBookItem.getId());
        bundle.putString(ITEM_CAPTION, caption);
    }

    /** для возобновления внутреннего состояния */
    public PhraseView(Bundle bundle) {
        // Phrase and caption stay null until Create reads them from this bundle.
        this.bundle = bundle;
    }
}
