/*
 * Runs phrasebook navigation as a stack of BaseView screens inside one placeholder container.
 * showView pauses and hides the current screen and pushes it, and back discards the top screen and
 * shows the previous one. Both the current screen and the stack are written to the saved state and
 * rebuilt from it. The phrase book comes from the arguments or the installed default, and onResume
 * rebuilds the root when the default changes. Phrases play from recorded audio when available and
 * through text-to-speech otherwise.
 */
package com.talsafen.offlinelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookAudio;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.TTSEngine;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

@SuppressLint("NewApi")
public class PBBaseFragment extends BaseFragment implements IPhrasebookCallback
{

	private final String BUNDLE_CUR_VIEW = "currentView";
	private final String BUNDLE_STACK_VIEW = "viewStack";
	protected final String BUNDLE_TOP_LEVEL_SECTIONS = "topLevelSections";

	protected ViewGroup viewPlaceHolder;
	protected BaseView currentView;
	/**
	 * Screens below the current one stay in the container, hidden; currentView itself is never on
	 * this stack.
	 */
	protected Stack<BaseView> views = new Stack<BaseView>();
	private PhraseBookAudio.Player pbAudio;
	private PhraseBook curPhraseBook;
	/**
	 * Set when ShowTextActivity is launched, so the next onResume tells the current screen it is
	 * coming back.
	 */
	private boolean isStacked = false;
	protected SearchView mSearchView;

	/**
	 * Returns false on an empty stack or any exception so the caller can handle back itself; the
	 * removed screen is dropped, not kept.
	 */
	public boolean back()
	{
		try
		{
			if (views.empty())
				return false;
			viewPlaceHolder.removeView(currentView.getView());
			
			currentView = views.pop();

			currentView.Resume(true);
			currentView.Show();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public PhraseBook getPhraseBook()
	{
		return curPhraseBook;
	}

	protected String getPhraseBookTitle()
	{
		if (curPhraseBook != null)
			return curPhraseBook.getLang().toString();
		else
			return null;
	}

	public void onSelectPhrasebook(View v)
	{

	}

	/**
	 * Returns early when the placeholder is missing; it restores only the current screen object,
	 * without calling Create or adding it to the container.
	 */
	public void initRootView(Bundle savedInstanceState)
	{
		if (viewPlaceHolder == null)
			return;

		viewPlaceHolder.removeAllViews();
		views.clear();
		if (savedInstanceState != null)
			currentView = BaseView.restoreView(savedInstanceState
					.getBundle(BUNDLE_CUR_VIEW));
	}

	public boolean isExists(PhraseBook.Lang lang, int id)
	{
		return pbAudio.isExists(lang, id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onClickPhrase(PhraseBookItem item)
	{
		// A null replacement means the phrase is shown unchanged.
		showView(new PhraseView(item, null));
	}

	public void onClickPhrase(PhraseBookItem item, String replacement)
	{
		showView(new PhraseView(item, replacement));
	}

	public void onClickSection(PhraseBookSection section)
	{
		showView(new SectionView(section));
	}

	/**
	 * Passes the translation as the "target" extra.
	 */
	public void onClickShow(PhraseBookItem item)
	{
		Bundle bundle = new Bundle();
		bundle.putString("target", item.getTranslation());

		Intent intent = new Intent(getActivity(), ShowTextActivity.class);
		intent.putExtras(bundle);
		getContext().startActivity(intent);
		isStacked = true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.phrasebook_menu, menu);

		// The search view is set up only on API 11 and above.
		if (PMTUtils.isAPI11plus())
		{
			MenuItem searchItem = menu.findItem(R.id.action_search);
			mSearchView = (SearchView)MenuItemCompat.getActionView(searchItem);
			setupSearchView();

		}

	}

	@Override
	protected void onInitUI(Bundle savedInstanceState)
	{
		super.onInitUI(savedInstanceState);

		// Must be found before initRootView, which does nothing while the placeholder is null.
		viewPlaceHolder = (ViewGroup) findViewById(R.id.viewPlaceHolder);

		pbAudio = new PhraseBookAudio.Player(getContext(),
				new PhraseBookAudio.APKExtractor(getContext()));

		Intent args = getMyArguments(false);

		// A book chosen from these arguments is replaced by the default below whenever at least
		// one phrase book is installed.
		if (args != null
				&& args.hasExtra("pmt_source")
				&& args.hasExtra("pmt_target"))
		{
			String source = args
					.getStringExtra("pmt_source");
			String target = args
					.getStringExtra("pmt_target");
			PhraseBook.Lang lang = PhraseBook.Lang.parseLang(source, target);
			setPhraseBook(PhraseBookHelper.getPhraseBook(getContext(), lang));
		}

		if (PhraseBookHelper.getInstalledPhraseBook(getContext()).size() > 0)
		{
			this.setPhraseBook(PhraseBookHelper.getDefaultPhraseBook(
					getContext(), false));
			this.initRootView(savedInstanceState);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Needs currentView to be set, or this throws.
		currentView.Pause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		invalidateOptionsMenu();

		PhraseBook book = PhraseBookHelper.getDefaultPhraseBook(getContext(),
				false);

		// Called on the default book, so that book must be non-null; a change resets the root with
		// no saved state.
		if (!book.equals(this.curPhraseBook))
		{
			this.setPhraseBook(book);
			this.initRootView(null);
			invalidateOptionsMenu();
		}
		else
		{
			// Passes true only after ShowTextActivity was opened, then clears the flag.
			currentView.Resume(isStacked);
			isStacked = false;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle(BUNDLE_CUR_VIEW, BaseView.saveView(currentView));
		ArrayList<Bundle> b = new ArrayList<Bundle>();

		// Stack.get(0) is the bottom screen, so the list keeps the stack order from bottom to top.
		for (int i = 0; i < views.size(); i++)
			b.add(BaseView.saveView(views.get(i)));

		outState.putParcelableArrayList(BUNDLE_STACK_VIEW, b);
	}

	public boolean onSearchPhrase(String phrase)
	{
		// Returns true only when the current screen is a search screen and took the query.
		if (currentView instanceof SearchPhraseView){
			((SearchPhraseView)currentView).Search(phrase);
			return true;
		}
		return false;

	}

	public void play(PhraseBookItem item) throws IOException
	{
		// An audio flag of 1 plays the recorded clip; any other value speaks the translation in
		// the item's target language.
		if (item.getIsAudio() == 1)
			pbAudio.play(item);
		else
			TTSEngine.speakText(null, item.getTranslation(), item.getLang().getTarget(),null, null);
	}

	public void restoreViewStack(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			ArrayList<Bundle> bundles = savedInstanceState
					.getParcelableArrayList(BUNDLE_STACK_VIEW);

			// Pushing in saved order restores the same top screen; each screen is created and
			// hidden before it is added, and the saved list and every restored screen must be
			// non-null.
			for (int i = 0; i < bundles.size(); i++)
			{
				BaseView v;
				v = BaseView.restoreView(bundles.get(i));
				v.Create(this);
				v.Hide();
				viewPlaceHolder.addView(v.getView());
				views.push(v);
			}
		}
	}

	public void setPhraseBook(PhraseBook phraseBook)
	{
		curPhraseBook = phraseBook;
	}

	public void setupSearchView()
	{
		if (mSearchView == null)
		{
			return;
		}

		mSearchView.setIconifiedByDefault(true);

		mSearchView.setQueryHint(getString(R.string.phrase_to_search_hint));

	}

	/**
	 * The previous screen stays in the container, hidden, so back can show it again; the new
	 * screen's Create result is what gets added.
	 */
	protected void showView(BaseView v)
	{
		if (currentView != null)
		{
			currentView.Pause();
			currentView.Hide();
			views.push(currentView);
		}
		currentView = v;
		viewPlaceHolder.addView(currentView.Create(this));
	}


	@Override
	public void stop()
	{
		// Stops both the recorded-audio player and text-to-speech.
		pbAudio.stop();
		TTSEngine.speakStop();
	}

}
