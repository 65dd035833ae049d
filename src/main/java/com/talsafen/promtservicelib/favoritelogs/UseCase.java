/*
 * Lists three kinds of change to a favorites log: upsert, delete and clear.
 */
package com.talsafen.promtservicelib.favoritelogs;

public enum UseCase
{
	upsert,
	delete,
	clear
}
