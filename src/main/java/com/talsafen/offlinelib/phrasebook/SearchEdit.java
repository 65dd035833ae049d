package com.talsafen.offlinelib.phrasebook;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.talsafen.offlinelib.R;

/**
 * строка ввода фразы для поиска
 *
 */
public class SearchEdit {

    /**
     * интерфейс обработки вызыванного поиска
     */
    public interface ISearchHandler {

        /** вызывается при поиске по заданной строке поиска */
        public void OnSearch(String search);

        /** вызывается при очистке (нажатии на крестик либо нажатии на Enter - пустая строка поиска) */
        public void OnClear();
    }

    /**
     * These fields are set in Attach, which must run before requestFocus or any event.
     */
    private EditText etPhraseToSearch;
    private ImageButton ibClrText;
    private Context baseActivity;
    private ISearchHandler onSearchHandler;
    private View view;

    /** показываем крестик очистки, пока строка не пуста */
    private TextWatcher onTextChangedHandler = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start,int before, int count) {
            // This reads the EditText itself rather than s. INVISIBLE keeps the button's space, so
            // the field width does not jump.
            ibClrText.setVisibility((etPhraseToSearch.getText().length() != 0) ? View.VISIBLE : View.INVISIBLE);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

        public void afterTextChanged(Editable s) {}
    };

    /** отслеживаем нажатие Enter */
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN acts, so one Enter press (down plus up) searches once.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etPhraseToSearch.getApplicationWindowToken(), 0);

                // по нажатии Enter производим поиск только по этому событию
                if (etPhraseToSearch.getText().toString().length() == 0) {
                    if (onSearchHandler!= null) {
                        onSearchHandler.OnClear();
                    }
                } else {
                    if (onSearchHandler != null) {
                        onSearchHandler.OnSearch(etPhraseToSearch.getText().toString());
                    }
                }
            }
            // This consumes both down and up of Enter, so the EditText never gets the key. Other
            // keys pass through.
            return (keyCode == KeyEvent.KEYCODE_ENTER);
        }
    };

    /** с иконки чистим текст */
    private View.OnClickListener onClearClick = new View.OnClickListener() {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etPhraseToSearch.getApplicationWindowToken(), 0);

            // setText fires the TextWatcher, which already hides the button. The next line sets
            // the same state directly.
            etPhraseToSearch.setText("");
            ibClrText.setVisibility(View.INVISIBLE);
            if (onSearchHandler!= null) {
                onSearchHandler.OnClear();
            }
        }
    };

    /**
     * The context is used only to get the input method service for hiding the keyboard.
     */
    public SearchEdit(Context baseActivity) {
        this.baseActivity = baseActivity;
    }

    /** прикрепление к внешней вьюхе */
    public void Attach(View attachedView) {
        /** находим контролы */
        etPhraseToSearch = (EditText) attachedView.findViewById(R.id.edPhraseToSearch);
        // отследим изменение текста для показа крестика
        etPhraseToSearch.addTextChangedListener(onTextChangedHandler);
        //отследим нажатие Enter
        etPhraseToSearch.setOnKeyListener(onKeyListener);
        // с иконки чистим текст
        ibClrText = (ImageButton) attachedView.findViewById(R.id.ibCleareText);
        // Sets the initial state for text already present, since the watcher fires only on later
        // changes.
        ibClrText.setVisibility((etPhraseToSearch.getText().length() != 0) ? View.VISIBLE : View.INVISIBLE);
        ibClrText.setOnClickListener(onClearClick);

        view = attachedView;
    }

    public View getView() {
        return view;
    }

    /** запроситьфокус на ввод фразы */
    public void requestFocus() {
        etPhraseToSearch.requestFocus();
    }

    /** установка обработчика поиска */
    public void setOnSearchHandler(ISearchHandler handler) {
        // The handler may be null. Then Enter and the clear button only hide the keyboard and
        // clear the text.
        onSearchHandler = handler;
    }
}
