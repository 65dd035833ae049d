/*
 * Lists the root section's subsections as the top level of the phrasebook, each row with an image,
 * a name and a description. The selected row is drawn with a separate layout. A tap records the
 * position as selected, redraws the rows and passes that subsection to onClickSection; select sets
 * the position from outside. Create loads the root section from the callback's phrase book each
 * time it runs. Only the selected position is saved to and restored from the Bundle.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookSection;

public class TopLevelSectionsView extends BaseView {

    /** закрытый адаптер вывода списка секций */
    private class SectionListAdapter extends BaseAdapter {
        public int getCount() {
            // There is one row per direct subsection of the root.
            return rootSection.getSubSectionCount();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            PhraseBookSection section = rootSection.getSubSection(position);

            // выделенная строка выводится отдельным layout
            int layoutId;
            // posSelected of -1 matches no row, so with nothing selected every row uses the plain
            // layout.
            if (position == posSelected) {
                layoutId = R.layout.pb_section_selected_line;
            } else {
                layoutId = R.layout.pb_section_line;
            }
            // Rows are inflated fresh on every call, so each row can switch between the plain and
            // selected layout without checking convertView.
            View v = baseActivity.getActivity().getLayoutInflater().inflate(layoutId, parent,false);

            ImageView iv = (ImageView) v.findViewById(R.id.section_image);
            iv.setImageResource(getListImage(section));
            TextView tv = (TextView) v.findViewById(R.id.section_name);
            tv.setText(section.getName());
            tv = (TextView) v.findViewById(R.id.section_description);
            tv.setText(section.getDescription());
            return v;
        }
    };

    /** секции верхнего семейства */
    private ListView listSections;

    /** позиция в списке секций ТОП уровня которая выделена */
    private int posSelected;

    /** корневая секция */
    private PhraseBookSection rootSection;

    public TopLevelSectionsView() {
        // -1 means no row is selected.
        posSelected = -1;
    }

    /** возвращает картинку для списка верхнего уровня секций */
   private int getListImage(PhraseBookSection section) {
       // Looks up a drawable named "t" plus the section id, for example t12 for id 12.
       // getIdentifier returns 0 when no such resource exists, and then the fixed t700 image is
       // used instead.
       int imgId = baseActivity.getActivity().getResources().getIdentifier("t" + section.getId(), "drawable", baseActivity.getActivity().getPackageName());
       if (imgId == 0) {
           return R.drawable.t700;
       } else {
           return imgId;
       }
    }

    @Override
    public View Create(IPhrasebookCallback baseActivity) {
        super.Create(baseActivity);

        // находим корневую секцию
        rootSection = this.baseActivity.getPhraseBook().getRootSection();

        // находим контролы
        view = this.baseActivity.getActivity().getLayoutInflater().inflate(R.layout.pb_top_level_sections, null);
        listSections = (ListView) view.findViewById(R.id.listSections);

        listSections.setClickable(true);
        listSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                posSelected = position;
                // invalidateViews redraws the visible rows, so the old selection loses its
                // highlight and the tapped row gets it.
                listSections.invalidateViews();
                TopLevelSectionsView.this.baseActivity.onClickSection(rootSection.getSubSection(position));
            }
        });
        listSections.setAdapter(new SectionListAdapter());
        return view;
    }

    @Override
    public void Save(Bundle bundle) {
        bundle.putInt("posSelected", posSelected);
    }

    /** установка выделенной позиции в списке */
    public void select(int posSelected) {
        this.posSelected = posSelected;

        // select may run before Create; the position is then only stored and takes effect when the
        // adapter first draws.
        if (listSections != null) {
            listSections.invalidateViews();
        }
    }

    /** для возобновления внутреннего состояния */
    public TopLevelSectionsView(Bundle bundle) {
        // Bundle.getInt returns 0 for a missing key, so a bundle without this entry selects the
        // first row.
        posSelected = bundle.getInt("posSelected");
    }

}
