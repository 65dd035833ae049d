package com.talsafen.promtservicelib;

import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One section of a phrasebook: its sub-sections come first, then its phrases. Both are read from
 * the phrasebook's database the first time they are asked for. Like the PHRASE columns, the "_RU"
 * columns hold the source language and the "_EN" columns the target language; sections are shown
 * in the source language.
 */
public class PhraseBookSection {
	private Integer parentId;
	private int id;
	private String nameSource;
	private String descriptionSource;
	private String nameTarget;
	private String descriptionTarget;
	private PhraseBook book;
	private PhraseBook.Lang lang;
	private Bitmap image;

	private ArrayList<PhraseBookSection> subSections = null;
	private ArrayList<PhraseBookItem> items = null;

	/**
	 * @param parentId null for the root section
	 */
	public PhraseBookSection(Integer parentId, int id, String nameSource, String descriptionSource,
			String nameTarget, String descriptionTarget, PhraseBook book, PhraseBook.Lang lang,
			Bitmap image) {
		this.parentId = parentId;
		this.id = id;
		this.nameSource = nameSource;
		this.descriptionSource = descriptionSource;
		this.nameTarget = nameTarget;
		this.descriptionTarget = descriptionTarget;
		this.book = book;
		this.lang = lang;
		this.image = image;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return nameSource;
	}

	public String getDescription() {
		return descriptionSource;
	}

	public Bitmap getImage() {
		return image;
	}

	/**
	 * Null for the root section.
	 */
	public PhraseBookSection getParent() {
		if (parentId == null)
			return null;
		return book.getSection(parentId);
	}

	/**
	 * A section directly under the root.
	 */
	public boolean isTopLevel() {
		return parentId != null && parentId == 0;
	}

	public int getSubSectionCount() {
		return getSubSections().size();
	}

	public PhraseBookSection getSubSection(int index) {
		return getSubSections().get(index);
	}

	public int getItemCount() {
		return getItems().size();
	}

	public PhraseBookItem getItem(int index) {
		return getItems().get(index);
	}

	private ArrayList<PhraseBookSection> getSubSections() {
		if (subSections == null) {
			ArrayList<PhraseBookSection> result = new ArrayList<PhraseBookSection>();
			Cursor cursor = book.getDataBase().rawQuery(
					"SELECT _id, section_name_RU, section_description_RU, section_name_EN, section_description_EN FROM SECTION WHERE parent_id = ? ORDER BY _id;",
					new String[]{String.valueOf(id)});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(new PhraseBookSection(id, cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor.getString(4), book, lang,
						null));
				cursor.moveToNext();
			}
			cursor.close();
			subSections = result;
		}
		return subSections;
	}

	private ArrayList<PhraseBookItem> getItems() {
		if (items == null) {
			ArrayList<PhraseBookItem> result = new ArrayList<PhraseBookItem>();
			Cursor cursor = book.getDataBase().rawQuery(
					"SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR FROM PHRASE, SECTION_OF_PHRASE WHERE section_id = ? AND _id = phrase_id ORDER BY sort;",
					new String[]{String.valueOf(id)});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(new PhraseBookItem(cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor.getString(4), lang));
				cursor.moveToNext();
			}
			cursor.close();
			items = result;
		}
		return items;
	}
}
