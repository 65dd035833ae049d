/*
 * Displays one phrasebook section as a single list, with its subsections first and its phrases
 * after them. Every position is split by the subsection count: with 3 subsections, position 5 is
 * phrase index 2. Taps on a subsection row call onClickSection, and taps on a phrase row call
 * onClickPhrase with the section name. The speak icon on a phrase row plays that phrase. The view
 * is built from a section or from a Bundle written by Save; in the Bundle case, Create reloads the
 * section by its id.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.TTSEngine;

public class SectionView extends BaseView {
    /** обработчик нажатия иконки "слушать" */
    class OnSpeakClick implements View.OnClickListener {
        /**
         * index is the adapter position, not the phrase index; onClick subtracts the subsection
         * count to get the phrase.
         */
        private int index;

        public OnSpeakClick(int index) {
            this.index = index;
        }

        public void onClick(View v) {
            try {
                // Any exception, including a bad index, is logged.
                baseActivity.play(section.getItem(index - section.getSubSectionCount()));
            } catch (Exception e) {
                Log.e("SectionView", "play failed", e);
            }
        }
    }


    /** закрытый адаптер списка данных секции */
    private class SectionContentAdapter extends BaseAdapter {
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            // Rows are subsections followed by phrases, so 2 subsections and 10 phrases give 12
            // rows.
            return section.getSubSectionCount() + section.getItemCount();
        }

        @Override
        public int getViewTypeCount() {
            // Two row types let the ListView recycle subsection and phrase rows separately, so a
            // convertView handed to getView has the layout of its own type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a subsection row and type 1 a phrase row, split at the same boundary
            // getView uses.
            return (position < section.getSubSectionCount()) ? 0 : 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is; only its texts, icon listener and visibility are
            // reset below.
            View v = convertView;
            if (position < section.getSubSectionCount()) {
                // данная строка - название подсекции
                if (v == null) {
                    v = baseActivity.getActivity().getLayoutInflater().inflate(R.layout.pb_section_line2, parent, false);
                }
                /** UI контролы */
                TextView tv = (TextView) v.findViewById(R.id.section_name);
                tv.setText(section.getSubSection(position).getName());
                tv = (TextView) v.findViewById(R.id.section_description);
                tv.setText(section.getSubSection(position).getDescription());
            } else {
                // данная строка - фраза
                if (v == null) {
                    v = baseActivity.getActivity().getLayoutInflater().inflate(R.layout.pb_phrase_line, parent, false);
                }
                PhraseBookItem phrase = section.getItem(position - section.getSubSectionCount());
                /** контролы UI */
                TextView tv = (TextView) v.findViewById(R.id.source);
                tv.setText(phrase.getPhrase());
                tv = (TextView) v.findViewById(R.id.translation);
                tv.setText(phrase.getTranslation());
                tv = (TextView) v.findViewById(R.id.transcription);
                tv.setText(phrase.getTranscription());
                // Audio presence is checked once per phrase and cached in the item: 0 becomes 1
                // when isExists finds a recording, otherwise 2.
                if (phrase.getIsAudio() == 0)
                {
                    phrase.setIsAudio(
                            (baseActivity.isExists(phrase.getLang(), phrase.getId())) ?
                            (byte) 1
                            : (byte) 2);
                }
                View formatMark = v.findViewById(R.id.layoutSpeak);
                // A new listener carries this row's current position, because a recycled row can
                // be shown at a different position later.
                formatMark.setOnClickListener(new OnSpeakClick(position));
                formatMark.setVisibility(
                        (phrase.getIsAudio() == 1 ||
                        TTSEngine.isLangAvailable(  phrase.getLang().getTarget())) ?
                                View.VISIBLE
                                : View.GONE
                );
            }
            return v;
        }
    }

    /** для возобновления внутреннего состояния */
    private Bundle bundle;
    /** ID списка элементов из XML описывающий его верстку */
    private int listID;

    /** секция которая представляется вьюхой */
    private PhraseBookSection section;

    /** UI элементы */
    private TextView tvSectionName;
    private ListView listSectionContent;

    /** просмотр секции */
    public SectionView(PhraseBookSection section) {
        this.section = section;

        // Each section view gets its own id; Save stores it and the Bundle constructor restores
        // it.
        this.listID = UniqueID.get();
    }

    @Override
    public View Create(IPhrasebookCallback baseActivity) {
        super.Create(baseActivity);

        view = View.inflate(this.baseActivity.getActivity(), R.layout.pb_section, null);

        if (bundle != null) {
            // The section is looked up again by the id that Save stored.
            section = baseActivity.getPhraseBook().getSection(bundle.getInt("sectionId"));
        }

        /** найдем имя секции в XML */
        tvSectionName = (TextView) view.findViewById(R.id.section_name);
        // Without a section, the view is returned with only the name field found: no name text, no
        // adapter and no click handling.
        if (section == null)
            return view;
        tvSectionName.setText(section.getName());

        /** список секций */
        listSectionContent = (ListView) view.findViewById(R.id.listSectionContent);

        // Android saves and restores view state by view id, so keeping listID across Save lets the
        // list's state match up again after a restore.
        listSectionContent.setId(listID);
        listSectionContent.setClickable(true);
        listSectionContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This uses the same boundary as the adapter: positions below the subsection count
                // open a subsection, and the rest are phrases offset by that count.
                if (position < section.getSubSectionCount()) {
                    /** получилось нажатие в списке секций */
                    SectionView.this.baseActivity.onClickSection(section.getSubSection(position));
                } else {
                    /** получилось нажатие в списке фраз */
                    SectionView.this.baseActivity.onClickPhrase(section.getItem(position - section.getSubSectionCount()), section.getName());
                }
            }
        });
        listSectionContent.setAdapter(new SectionContentAdapter());

        return view;
    }

    @Override
    public void Pause() {
        try {
            // Any failure while stopping is swallowed, so Pause does not pass an exception on.
            baseActivity.stop();
        } catch (Exception e) {}
    }

    @Override
    public void Save(Bundle bundle) {
        // If the section was not reloaded, the id from the restoring bundle is carried forward so
        // a later restore can look it up again; with neither, no id is written.
        if (section != null)
            bundle.putInt("sectionId", section.getId());
        else if (this.bundle != null)
            bundle.putInt("sectionId", this.bundle.getInt("sectionId"));
        bundle.putInt("listID", listID);
    }

    /** для возобновления внутреннего состояния */
    public SectionView(Bundle bundle) {
        this.bundle = bundle;

        // Only listID is read here; the section is resolved later in Create.
        this.listID = bundle.getInt("listID");
    }

}
