/*
 * Tracks the current and previous input source in static state shared across the process. The
 * previous value lets a text step that follows voice still be reported as voice.
 */
package com.talsafen.promtservicelib.sourcelogs;

import android.util.Log;

public class SourceLogsHandler {

    private static SourceLogs sourceLog;
    private static SourceLogs prevSourceLog;

    public static SourceLogs getCorrectSourceLog(){
        return sourceLog;
    }

    /**
     * Reports VOICE rather than TEXT when TEXT directly follows VOICE. For example,
     * setSourceLog(VOICE) then setSourceLog(TEXT) gives VOICE here but TEXT from
     * getCorrectSourceLog.
     */
    public static SourceLogs getSourceLog() {
        if (prevSourceLog == SourceLogs.VOICE && sourceLog == SourceLogs.TEXT) {
            return SourceLogs.VOICE;
        } else {
            return sourceLog;
        }
    }

    /**
     * The first call seeds both fields with the same value. Later calls shift the current value
     * into the previous one. A null first argument leaves the previous value null, so the next
     * call seeds again.
     */
    public static void setSourceLog(SourceLogs previousSourceLog) {
        if (prevSourceLog == null) {
            prevSourceLog = previousSourceLog;
            sourceLog = previousSourceLog;
        } else if(prevSourceLog != null){
            prevSourceLog = getCorrectSourceLog();
            sourceLog = previousSourceLog;
            Log.i("SOURCE_LOG: current", getSourceLog().toString());
        }
    }
}
