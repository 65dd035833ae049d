/*
 * Adapts a lazily created connector to the service's translate callback. translate builds the
 * connector on first use, then sets its direction from the requested prefix and its template, and
 * runs the text. For word results it shortens the raw text for display and keeps the raw text as
 * well. The connector field is the only state, and every call on one instance shares it.
 */
package com.talsafen.services;

import android.content.Context;

import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.WordTranlationResultParser;

public abstract class ClipboardTranslator implements InterceptClipboardService.SvcTranslate {
    IPromtConnector _connector = null;

    public abstract IPromtConnector createConnector(Context ctx) throws PromtServiceException;

    @Override
    public int getActiveDirId() {
        // Before any translate or getConnector call there is no connector, so 0 is returned.
        if (_connector == null)
            return 0;

        Pair<Integer, Integer> dir = _connector.getActiveDirection();
        return Slid.MakeDirId(Slid.FromId(dir.left), Slid.FromId(dir.right));
    }

    @Override
    public ClipboardTranslateResult translate(Context ctx, String prefix, String text, String tpl) throws PromtServiceException {
        if (_connector == null)
            _connector = createConnector(ctx);
        // Direction and template are set again on every call, because the connector keeps whatever
        // the previous call left.
        _connector.setActiveDirection(Slid.GetSource(prefix).Id(), Slid.GetTarget(prefix).Id(), false);
        _connector.setActiveTpl(tpl);

        Pair<String, Boolean> res = _connector.translateText(text);

        // transforming (only) word translations to new format
        String translation = "";

        if (res.right)
            translation = WordTranlationResultParser.getShortTranslations(ctx.getResources(), res.left);
        else
            translation = res.left;

        // The prefix is read back from the connector's active direction rather than copied from
        // the argument.
        ClipboardTranslateResult result = new ClipboardTranslateResult(translation, Slid.PrefixFromDirId(getActiveDirId()), res.right, res.left);
        return result;
    }

    public IPromtConnector getConnector(Context a_context) {
        // Creation failures are printed and swallowed, so callers get null while the connector
        // cannot be built, whereas translate lets them propagate.
        try {
            if (_connector == null) {
                _connector = createConnector(a_context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _connector;
    }

}
