/*
 * Unchecked exception that Translator throws for engine, file and initialization failures.
 */
package com.talsafen.translator;

public class TranslatorException extends RuntimeException {

    public TranslatorException(String msg)
    {
    	super(msg);
    }


}
