/*
 * Shows the phrasebook search results for a pattern as a list, or a not-found label when nothing
 * matches, with an optional caption. Create inflates the layout, sends item clicks to
 * onClickPhrase and runs Search with the pattern given at construction or restored from a Bundle.
 * Search can be called again later to replace the results and the adapter. Each row fills its
 * texts, decides whether the speak icon shows, and tags the icon with its position. That tag lets
 * one shared listener find the phrase to play in arrItems.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.TTSEngine;

import java.util.ArrayList;

public class SearchPhraseView extends BaseView {

    /** закрытый адаптер фраа */
    private class PhraseListAdapter extends BaseAdapter {
        public PhraseListAdapter() {
        }

        public int getCount() {
            // arrItems is set by Search, which also attaches this adapter, so the list always has
            // the items before it asks for the count.
            return arrItems.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View v = baseActivity.getActivity().getLayoutInflater().inflate(R.layout.pb_phrase_line, parent,false);
            PhraseBookItem phrase = arrItems.get(position);

            TextView tv = (TextView) v.findViewById(R.id.source);
            tv.setText(phrase.getPhrase());
            tv = (TextView) v.findViewById(R.id.translation);
            tv.setText(phrase.getTranslation());
            tv = (TextView) v.findViewById(R.id.transcription);
            tv.setText(phrase.getTranscription());
            /** иконка произношения */
            View formatMark = v.findViewById(R.id.layoutSpeak);
            formatMark.setOnClickListener(onSpeakClick);
            // The tag ties the shared onSpeakClick listener to this row: a tag of 3 makes a click
            // play arrItems.get(3).
            formatMark.setTag(position);
            // Audio presence is looked up once per item: 0 means not yet checked and is replaced
            // by 1 when isExists finds a recording, otherwise by 2.
            if (phrase.getIsAudio() == 0)
            {
                phrase.setIsAudio(
                        (baseActivity.isExists(phrase.getLang(), phrase.getId())) ?
                        (byte) 1 :
                        (byte) 2);
            }
            // The icon is visible when a recording exists or text-to-speech covers the target
            // language, and GONE otherwise.
            formatMark.setVisibility((phrase.getIsAudio() == 1 ||
                    TTSEngine.isLangAvailable(phrase.getLang().getTarget())) ?
                    View.VISIBLE :
                    View.GONE);

            return v;
        }
    };

    /** слушатель нажатий на кнопки произношения фраз */
    private View.OnClickListener onSpeakClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // The tag is the Integer set in getView and is unboxed for the lookup; any
                // failure, including from play, is only printed.
                baseActivity.play(arrItems.get((Integer) v.getTag()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /** для возобновления внутреннего состояния */
    private Bundle bundle;

    /** строка поиска */
    private String searchPattern;

    /** выводить или нет заголовок */
    private boolean enableCaption;

    /** список найденых элементов */
    private ArrayList<PhraseBookItem> arrItems;

    /** UI элементы */
    private ListView listPhrases;
    private TextView tvCaption;
    private TextView phraseNotFound;

    /** ID контрола под вьюхой из внутреннего Layout нашей вьюхи */
     private int searchEditID;

    /** просмотр списка фраа */
    public SearchPhraseView(String searchPattern, boolean enableCaption) {
        this.searchPattern = searchPattern;
        this.enableCaption = enableCaption;
        // Save stores this id and the Bundle constructor reads it back, so the value survives a
        // restore.
        this.searchEditID = UniqueID.get();
    }

    @Override
    public View Create(IPhrasebookCallback baseActivity) {
        super.Create(baseActivity);

        view = View.inflate(this.baseActivity.getActivity(), R.layout.pb_search_phrases, null);

        /** находим все контролы */
        if (enableCaption) {
            // tvCaption is only found when captions are enabled; Search writes to it under the
            // same flag, so it stays untouched otherwise.
            tvCaption = (TextView) view.findViewById(R.id.caption);
        } else {
            view.findViewById(R.id.layoutCaption).setVisibility(View.GONE);
        }
        listPhrases = (ListView) view.findViewById(R.id.listPhrases);

        listPhrases.setClickable(true);
        listPhrases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes arrItems directly because the adapter has exactly one row per
                // found item.
                SearchPhraseView.this.baseActivity.onClickPhrase(arrItems.get(position));
            }
        });

        // Search needs listPhrases, phraseNotFound and, with captions, tvCaption, so it runs only
        // after they are all found.
        phraseNotFound = (TextView) view.findViewById(R.id.phraseNotFound);
        // производим поиск
        Search(this.searchPattern);

        return view;
    }

    @Override
    public void Pause() {
        baseActivity.stop();

    }

    @Override
    public void Save(Bundle bundle) {
        // Only the pattern is stored, not the found items; a restored view runs the search again
        // in Create.
        bundle.putString("searchPattern", searchPattern);
        bundle.putBoolean("enableCaption", enableCaption);
        bundle.putInt("searchEditID", searchEditID);
    }

    /** для возобновления внутреннего состояния */
    public SearchPhraseView(Bundle bundle) {
        this.bundle = bundle;

        // The saved state is read here at once, so Create needs no separate restore branch.
        searchPattern = bundle.getString("searchPattern");
        enableCaption = bundle.getBoolean("enableCaption");
        searchEditID = this.bundle.getInt("searchEditID");
    }

    /** производим поиск */
    public void Search(String search) {
        // находим все искомые элементы
        arrItems = baseActivity.getPhraseBook().findItems(search);

        // инициализируем адаптер списка фраа
        listPhrases.setAdapter(new PhraseListAdapter());

        // выводим заголовок результатов поиска
        if (enableCaption) {
            tvCaption.setText(baseActivity.getActivity().getString(R.string.search_result));
        }

        // Exactly one of the list and the not-found label is shown; an empty result hides the list
        // and shows the label.
        if (arrItems.size() > 0) {
            phraseNotFound.setVisibility(View.GONE);
            listPhrases.setVisibility(View.VISIBLE);
        }
        else {
            phraseNotFound.setVisibility(View.VISIBLE);
            listPhrases.setVisibility(View.GONE);
        }

        // запоминаем текущую строку поиска
        searchPattern = search;
    }



}
